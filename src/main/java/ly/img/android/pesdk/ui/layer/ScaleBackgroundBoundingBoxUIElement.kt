package ly.img.android.pesdk.ui.layer

import androidx.annotation.MainThread

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.max

import ly.img.android.pesdk.kotlin_extension.alsoAddTo
import ly.img.android.pesdk.kotlin_extension.butMin

/**
 * Draw a BoundingBoxUIElement with two arrow thumps
 * @see ArrowThumbUIElement
 *
 */
@MainThread
class ScaleBackgroundBoundingBoxUIElement(thumpDrawable: Int) : BoundingBoxUIElement() {
  /**
   * Set this true if the scale background should be visible and adjust editable.
   */
  var enableBackgroundAdjustThumbs: Boolean = false
    set(value) {
      // The thumbs are toggled only when the value really changes.
      if (field != value) {
        arrowThumbs.forEach {
          it.visible = value
          it.touchable = value
        }
      }
      field = value
    }

  protected val arrowThumbs = List(2) {
    ArrowThumbUIElement(ArrowThumbUIElement.THUMB_ALIGNMENT.CENTER, thumpDrawable)
        .apply {
          width = LINE_LENGTH_IN_DP * uiDensity
          touchable = enableBackgroundAdjustThumbs
          visible = enableBackgroundAdjustThumbs
        }
  }.alsoAddTo(elements)


  /**
   * Set this to the relative size to the bigger value of width and height that should
   * be used as a offset for the Arrows.
   */
  var relativeBackgroundSize = 0.1F

  protected var actualWidth = 0F
  protected var actualHeight = 0F

  override fun setSize(width: Float, height: Float) {
    actualWidth = width
    actualHeight = height
    super.setSize(width, height)
  }

  override fun onSize(width: Float, height: Float) {
    super.onSize(width, height)

    // The arrow offset scales with the larger side of the requested size, never dropping below
    // minHeight, e.g. 400 by 200 at 0.1 gives 40.
    val size = max(actualWidth, actualHeight) * relativeBackgroundSize
    val backgroundSize = size.butMin(minHeight)

    arrowThumbs[0].also {
      it.x = width / 2F
      it.y = 0F - backgroundSize
    }

    arrowThumbs[1].also {
      it.x = width / 2F
      it.y = height + backgroundSize
      // The lower arrow is turned half a turn so it points away from the box.
      it.rotation = 180F
    }
  }

  companion object {
    @JvmStatic val ELEMENT_ADJUST_BACKGROUND: Int = UIGroupElement.generateID()
    @JvmField var LINE_LENGTH_IN_DP = 28f
  }

  init {
    // Raises the minimum height by one arrow length so the arrows keep room even when the box is
    // small.
    minHeight += LINE_LENGTH_IN_DP * uiDensity
    arrowThumbs[0].id = ELEMENT_ADJUST_BACKGROUND
    arrowThumbs[1].id = ELEMENT_ADJUST_BACKGROUND
    relativeBackgroundSize = 0.1F
  }
}
