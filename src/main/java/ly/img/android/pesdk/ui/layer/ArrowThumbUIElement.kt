/*
 * Draws a touchable thumb from a drawable resource, sized to the bitmap's pixel size and anchored
 * at its centre or bottom centre according to THUMB_ALIGNMENT. The bitmap is decoded once at
 * construction and reused by every onDraw. Hit-testing runs in local coordinates: getTouchDistance
 * moves the touch into this element's local space and returns its distance from the local origin.
 * The vector and rect it uses come from pools and are recycled before returning.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.MainThread
import kotlin.jvm.JvmField
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

/**
 * Arrow Thumb UI element
 *
 */
@MainThread
class ArrowThumbUIElement(type: THUMB_ALIGNMENT, @DrawableRes paddingThumpRes: Int) : TouchableUIElement() {
    companion object {
        @JvmField
        @ColorInt
        var MAIN_COLOR = Color.WHITE
    }

    /**
     * Read on each access, so changing MAIN_COLOR also affects existing thumbs.
     */
    override val mainColor: Int get() = MAIN_COLOR

    private val paddingThumpBitmap: Bitmap = BitmapFactoryUtils.decodeResource(PESDK.getAppResource(), paddingThumpRes)

    val type: THUMB_ALIGNMENT

    init {
        this.type = type

        when (type) {
            THUMB_ALIGNMENT.CENTER -> {
                this.relativePivot[0] = 0.5f
                this.relativePivot[1] = 0.5f
            }
            THUMB_ALIGNMENT.BOTTOM -> {
                this.relativePivot[0] = 0.5f
                this.relativePivot[1] = 1.0f
            }
        }

        width = paddingThumpBitmap.width.toFloat()
        height = paddingThumpBitmap.height.toFloat()
        touchable = true
    }

    override fun getTouchDistance(vectorPos: TransformedVector): Float {
        val localPos = TransformedVector.obtain()
        localPos.updateTransformation(this.localTransformation)
        localPos.setDestinationPosition(vectorPos.sourcePositionX, vectorPos.sourcePositionY)
        // Example: a touch that maps to local (3, 4) gives a distance of 5.
        return VectorUtils.distance(0f, 0f, localPos.sourcePositionX, localPos.sourcePositionY).also {
            localPos.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // A null source rect uses the whole bitmap, and the destination is the bitmap's own
        // bounds, so it is drawn at its pixel size in local space.
        MultiRect.obtain(0, 0, paddingThumpBitmap.width, paddingThumpBitmap.height).also {
            canvas.drawBitmap(paddingThumpBitmap, null, it, this.paint)
            it.recycle()
        }
    }

    /**
     * Where the Thumb should be placed relative to its pivot.
     */
    enum class THUMB_ALIGNMENT {
        CENTER, BOTTOM
    }
}
