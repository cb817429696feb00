/*
 * Draws one L-shaped corner marker: a stroked path down the left side and along the top, fixed in
 * size by the companion dp values. Each Type turns the same shape by a quarter turn. Touch
 * distance is measured from the corner point where the two strokes meet.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import androidx.annotation.MainThread
import androidx.core.content.res.ResourcesCompat

import ly.img.android.IMGLY
import ly.img.android.R
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

/**
 * A UI element that holds one edge line of the rotation element.
 *
 */
@MainThread
class EdgeUIElement(val type: Type): TouchableUIElement() {

  enum class Type {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
  }

  /**
   * Built once in init from the sizes at that moment, so later edits to EDGE_WIDTH_IN_DP or
   * EDGE_HEIGHT_IN_DP change width and height but not the drawn shape.
   */
  private val path = Path()

  /**
   * Computed on every read from the companion dp value times uiDensity; both setters always throw.
   */
  override var width: Float
    get() = EDGE_WIDTH_IN_DP * uiDensity
    set(value) {
      // We don't support this function here see EdgeUIElement#EDGE_WIDTH_IN_DP
      throw RuntimeException("Set width is not supported," +
          " change EdgeUIElement.EDGE_WIDTH_IN_DP instead." )
    }
  override var height: Float
    get() = EDGE_HEIGHT_IN_DP * uiDensity
    set(value) {
      // We don't support this function here see EdgeUIElement#EDGE_HEIGHT_IN_DP
      throw RuntimeException("Set height is not supported," +
          " change EdgeUIElement.EDGE_HEIGHT_IN_DP instead." )
    }

  override val mainColor: Int
    get() = paint.color

  /**
   * The stored field only adds to the type's base turn, so TOP_RIGHT with a stored 10 reads as
   * 100.
   */
  override var rotation: Float = 0f
    get() {
      return when (type) {
        Type.TOP_LEFT ->  0
        Type.TOP_RIGHT ->  90
        Type.BOTTOM_RIGHT -> 180
        Type.BOTTOM_LEFT -> 270
      } + field
    }
    set

  /**
   * Passes the touch point through localTransformation and returns its distance from the local
   * origin (0, 0), which is the corner vertex.
   */
  override fun getTouchDistance(vectorPos: TransformedVector): Float {
    val localPos = TransformedVector.obtain()
    localPos.updateTransformation(localTransformation)
    localPos.setDestinationPosition(vectorPos.sourcePositionX, vectorPos.sourcePositionY)
    val distance = VectorUtils.distance(0F, 0F, localPos.sourcePositionX, localPos.sourcePositionY)
    // The pooled vector goes back only after its coordinates have been read.
    localPos.recycle()
    return distance
  }

  /**
   * @{inheritDoc}
   */
  override fun onDraw(canvas: Canvas) {
    canvas.drawPath(path, paint)
  }

  init {
    touchable = true
    paint.apply {
      color = EDGE_COLOR
      style = Paint.Style.STROKE
      strokeWidth = uiDensity * TransformUILayer.EDGE_THICKNESS
    }
    // The path runs from (0, height) up to (0, 0), then right to (width, 0), which forms the
    // unrotated top-left corner.
    path.apply {
      moveTo(0F, height)
      lineTo(0F, 0F)
      lineTo(width, 0F)
    }
  }

  companion object {

    @JvmField var EDGE_WIDTH_IN_DP: Float = 14F
    @JvmField var EDGE_HEIGHT_IN_DP: Float = 14F
    /**
     * Resolved once, when the companion is first loaded, so the app resources and theme must
     * already be available.
     */
    @JvmField var EDGE_COLOR: Int = ResourcesCompat.getColor(
        IMGLY.getAppResource(), R.color.imgly_sprite_handle_thumb_color, IMGLY.getAppContext().theme
    )
  }
}
