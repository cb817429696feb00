/*
 * Draws a stroked rectangle that is centred on its pivot and uses TransformUILayer's line colour
 * and edge thickness. Hit testing is all-or-nothing: a touch inside an unrotated box around (x, y)
 * scores 0.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint

import androidx.annotation.MainThread

import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector

/**
 * This Class draw a rectangle on screen and can be touched
 *
 */
@MainThread
class RectUIElement : TouchableUIElement() {

  override val mainColor: Int
    get() = paint.color

  /**
   * The box reaches a full width and height on each side of (x, y), and each size is first run
   * through butMin with the scaled touch tolerance. Rotation is not applied, and the pooled rect
   * is recycled before the result is returned.
   */
  override fun getTouchDistance(vectorPos: TransformedVector): Float {
    return MultiRect.obtain(
        x - width.butMin(TouchableUIElement.TOUCH_TOLERANCE_IN_DP * uiDensity),
        y - height.butMin(TouchableUIElement.TOUCH_TOLERANCE_IN_DP * uiDensity),
        x + width.butMin(TouchableUIElement.TOUCH_TOLERANCE_IN_DP * uiDensity),
        y + height.butMin(TouchableUIElement.TOUCH_TOLERANCE_IN_DP * uiDensity)
    ).let {
      val isInside = it.contains(vectorPos.sourcePositionX, vectorPos.sourcePositionY)
      it.recycle()
      if (isInside) 0F else Float.MAX_VALUE
    }
  }

  /**
   * @{inheritDoc}
   */
  override fun onDraw(canvas: Canvas) {
    canvas.drawRect(0F, 0F, width, height, paint)
  }

  init {
    // A centred pivot makes (x, y) the rectangle's middle, which matches the box used in
    // getTouchDistance.
    relativePivot[0] = 0.5f
    relativePivot[1] = 0.5f
    paint.color = TransformUILayer.LINE_COLOR
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = uiDensity * TransformUILayer.EDGE_THICKNESS
  }
}
