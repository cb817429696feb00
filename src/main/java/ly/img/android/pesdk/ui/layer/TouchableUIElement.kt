/*
 * Hit-tests a UI element against screen points. Each screen-coordinate overload obtains a
 * TransformedVector, sets the point as its destination, delegates to the TransformedVector
 * overload and recycles the vector. The subclass's getTouchDistance result is mapped through
 * invertedLocalTransformation to pixels and compared with a dp tolerance scaled by uiDensity.
 */
package ly.img.android.pesdk.ui.layer

import androidx.annotation.MainThread
import ly.img.android.pesdk.utils.TransformedVector

@MainThread
abstract class TouchableUIElement: UIElement() {
    var id = -1
    var touchable = false

    /**
     * Reads only indices 0 and 1, so the array needs at least two elements.
     */
    fun canRespondToTouchAt(screenPos: FloatArray): Boolean {
        return canRespondToTouchAt(screenPos[0], screenPos[1])
    }

    fun canRespondToTouchAt(screenPosX: Float, screenPosY: Float): Boolean {
        val worldToLocal = obtainLocalToWorldTransformedVector()
        worldToLocal.setDestinationPosition(screenPosX, screenPosY)
        val ret = canRespondToTouchAt(worldToLocal)
        // The result is captured before the vector is recycled.
        worldToLocal.recycle()
        return ret
    }

    internal open fun canRespondToTouchAt(vectorPos: TransformedVector): Boolean {
        return touchable && isTouchInsideTolerance(vectorPos)
    }

    fun getTouchDistanceInPixel(screenPos: FloatArray): Float {
        return getTouchDistanceInPixel(screenPos[0], screenPos[1])
    }

    fun getTouchDistanceInPixel(screenPosX: Float, screenPosY: Float): Float {
        val worldToLocal = obtainLocalToWorldTransformedVector()
        worldToLocal.setDestinationPosition(screenPosX, screenPosY)
        val ret = getTouchDistanceInPixel(worldToLocal)
        worldToLocal.recycle()
        return ret
    }

    fun isTouchInsideTolerance(screenPos: FloatArray): Boolean {
        return isTouchInsideTolerance(screenPos[0], screenPos[1])
    }

    open fun isTouchInsideTolerance(screenPosX: Float, screenPosY: Float): Boolean {
        val worldToLocal = obtainLocalToWorldTransformedVector()
        worldToLocal.setDestinationPosition(screenPosX, screenPosY)
        val ret = isTouchInsideTolerance(worldToLocal)
        worldToLocal.recycle()
        return ret
    }

    internal open fun getTouchDistanceInPixel(vectorPos: TransformedVector): Float {
        // Returning Float.MAX_VALUE makes a non-touchable element the farthest candidate and, at
        // normal tolerance, fails the hit test.
        return if (touchable) {
            invertedLocalTransformation.mapRadius(getTouchDistance(vectorPos))
        } else {
            Float.MAX_VALUE
        }
    }

    internal open fun isTouchInsideTolerance(vectorPos: TransformedVector): Boolean {
        // Example: 20 dp at uiDensity 2 gives 40 px, so 35 px hits, 45 px misses, and exactly 40
        // px hits.
        return TOUCH_TOLERANCE_IN_DP * uiDensity >= getTouchDistanceInPixel(vectorPos)
    }

    internal abstract fun getTouchDistance(vectorPos: TransformedVector): Float

    companion object {
        /**
         * Maximum touch distance in dp that still counts as a hit.
         */
        @JvmField
        var TOUCH_TOLERANCE_IN_DP = 20f
    }
}
