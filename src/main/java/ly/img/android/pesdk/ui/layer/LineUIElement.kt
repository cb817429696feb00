package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint

import androidx.annotation.MainThread
import androidx.core.content.res.ResourcesCompat

import kotlin.math.abs

import ly.img.android.PESDK
import ly.img.android.R
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

/**
 * Short line to display e.q. an transparent area in an image
 * The Line is generated from (0|0) to (width|0).
 * By default the line is displayed as is. By setting the PivotPoint you can modify the
 * draw behaviour of the line.
 *
 * @param color of the line
 * @param thicknessInDp the thicknes of the line
 */
@MainThread
class LineUIElement(
  var color: Int = ResourcesCompat.getColor(
    PESDK.getAppResource(),
    R.color.imgly_sprite_handle_line_color,
    PESDK.getAppContext().theme
  ),
  thicknessInDp: Float = TransformUILayer.EDGE_THICKNESS
) : TouchableUIElement() {
  enum class ThicknessDirection {
    TOP, CENTER, BOTTOM
  }

  override val mainColor: Int
    get() = color

  /**
   * By changing this value, the element length is changing. Also the slope of the line will be
   * updated
   */
  public override var width: Float
    get() = super.width
    set(value) {
      super.width = value
    }

  /**
   * Define the line position.
   * Basically the left point of the line will be x|y point.
   * The rotation will be calculated.
   *
   * @param type can redefines where the line origin will be relative to the thickness line
   */
  fun setPos(
    startX: Float,
    startY: Float,
    endX: Float,
    endY: Float,
    type: ThicknessDirection
  ) {
    x = startX
    // Shifts the start point by the part of the thickness that lies above the line, matching the
    // pivot chosen below.
    y = startY + when (type) {
      ThicknessDirection.TOP -> 0F
      ThicknessDirection.CENTER -> height / 2F
      ThicknessDirection.BOTTOM -> height
    }

    relativePivot[1] = when (type) {
      ThicknessDirection.TOP -> 0F
      ThicknessDirection.CENTER -> 0.5F
      ThicknessDirection.BOTTOM -> 1F
    }

    // Length and angle both come from the two points; the extra 180 degrees flips the angle that
    // getAngle returns so the line runs from start towards end.
    width = VectorUtils.distance(startX, startY, endX, endY)
    rotation = VectorUtils.getAngle(startX, startY, endX, endY) + 180f
  }

  override fun getTouchDistance(vectorPos: TransformedVector): Float {
    val localPos = TransformedVector.obtain()
    localPos.updateTransformation(localTransformation)

    localPos.setDestinationPosition(vectorPos.sourcePositionX, vectorPos.sourcePositionY)

    // Just decide if you touch the line center (or its extension)
    val tetheringOffset = TouchableUIElement.TOUCH_TOLERANCE_IN_DP * uiDensity
    // For lines shorter than the touch tolerance, each end is extended by the shortfall, e.g.
    // tolerance 30 px and width 10 px extends by 20 px; longer lines get no extension.
    val xThreshold = (tetheringOffset - width).butMin(0f)
    val minX = -xThreshold
    val maxX = width + xThreshold

    // Inside the x span the result is how far the touch lies outside the stroke band, and zero
    // anywhere within it; outside the span it is never hit.
    val distance = if (localPos.sourcePositionX in minX..maxX) {
      (abs(height / 2F - localPos.sourcePositionY) - height / 2F).butMin(0F)
    } else {
      Float.MAX_VALUE
    }
    localPos.recycle()
    return distance
  }

  /**
   * @{inheritDoc}
   */
  override fun onDraw(canvas: Canvas) {
    // Reapplied on every draw because color is a public var and can change after construction.
    paint.color = color
    canvas.drawLine(0F, 0F, width, 0F, paint)
  }

  init {
    relativePivot[0] = 0f
    relativePivot[1] = 0f
    height = thicknessInDp * uiDensity
    paint.color = color
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = thicknessInDp * uiDensity
  }
}
