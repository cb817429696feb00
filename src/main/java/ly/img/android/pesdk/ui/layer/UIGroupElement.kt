package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import androidx.annotation.MainThread
import ly.img.android.pesdk.utils.TransformedVector

/**
 * This view is used to group a list of touchable UI elements and their operations.
 */
@MainThread
abstract class UIGroupElement : TouchableUIElement() {
    /**
     * Order matters: this is the draw order, and ties in touch distance go to the earliest
     * element.
     */
    val elements = ArrayList<TouchableUIElement>()

    /**
     * Adds the receiver to b and returns it unchanged, so an element can be created, registered
     * and assigned in one expression.
     */
    fun <A, B : MutableCollection<A>> A.alsoAddTo(b: B): A {
        b.add(this)
        return this
    }

    fun <A : Collection<C>, B : MutableCollection<C>, C> A.alsoAddTo(b: B): A {
        b.addAll(this)
        return this
    }

    /**
     * Only the map's values are added; its keys are dropped.
     */
    fun <A : Map<*, C>, B : MutableCollection<C>, C> A.alsoAddTo(b: B): A {
        b.addAll(this.values)
        return this
    }

    /**
     * Returns the element with respects to the touch position, given as an `[x, y]` array in
     * screen pixels.
     */
    fun getTouchedElement(screenPos: FloatArray): TouchableUIElement? {
        return getTouchedElement(screenPos[0], screenPos[1])
    }

    /**
     * Returns the element with respects to the touch position.  The position should be relative to
     * the screen, not to the layer itself.
     *
     * @param screenPosX Touch event position x on the screen in pixel
     * @param screenPosY Touch event position y on the screen in pixel
     * @return returns the clicked layer or null
     */
    fun getTouchedElement(screenPosX: Float, screenPosY: Float): TouchableUIElement? {
        // The screen position is set as the destination so the vector yields the matching local
        // position.
        val vector = obtainLocalToWorldTransformedVector()
        vector.setDestinationPosition(screenPosX, screenPosY)
        val element = getTouchedElement(vector)
        // The result is taken before recycling; the vector must not be used after this call.
        vector.recycle()
        return element
    }

    /**
     * Returns the element with respects to the transformed touch position.
     *
     * @param vectorPos The transformed touch position
     * @return returns the clicked layer or null
     */
    fun getTouchedElement(
        vectorPos: TransformedVector
    ): TouchableUIElement? = elements.minByOrNull { it.getTouchDistanceInPixel(vectorPos) }
        ?.takeIf { it.isTouchInsideTolerance(vectorPos) }

    override fun isTouchInsideTolerance(vectorPos: TransformedVector): Boolean {
        // True when any child can respond, even if the nearest child cannot.
        return elements.any { it.canRespondToTouchAt(vectorPos) }
    }

    override fun getTouchDistance(vectorPos: TransformedVector): Float {
        // With no elements the distance stays Float.MAX_VALUE.
        return elements.fold(Float.MAX_VALUE) { min, element ->
            minOf(min, element.getTouchDistanceInPixel(vectorPos))
        }
    }

    override fun setSize(width: Float, height: Float) {
        super.setSize(width, height)
        // onSize gets world units, so both a resize and a world change re-run it.
        onSize(worldWidth, worldHeight)
    }

    override fun onDirtyWorld() {
        super.onDirtyWorld()
        onSize(worldWidth, worldHeight)
    }

    /**
     * Gets called when this view gets resized
     * @param width  new width of world
     * @param height new height of world
     */
    protected abstract fun onSize(width: Float, height: Float)

    override fun onDraw(canvas: Canvas) {
        // Later elements are drawn over earlier ones.
        for (element in elements) {
            element.draw(canvas)
        }
    }

    override fun makeContrastTo(contrastReferanceColor: Int) {
        super.makeContrastTo(contrastReferanceColor)
        for (it in elements) {
            it.makeContrastTo(contrastReferanceColor)
        }
    }

    override fun resetContrast() {
        super.resetContrast()
        for (it in elements) {
            it.resetContrast()
        }
    }

    init {
        // Centres the pivot, so transforms act around the group's middle.
        relativePivot[0] = 0.5f
        relativePivot[1] = 0.5f
    }

    companion object {
        private var UNIQ_ID = 0

        @JvmStatic
        fun generateID(): Int {
            // IDs run 0, 1, 2 across all groups; the counter is never reset.
            return UNIQ_ID++
        }
    }
}
