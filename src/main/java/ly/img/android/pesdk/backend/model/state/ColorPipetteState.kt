package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.core.graphics.ColorUtils
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.ColorPipetteUILayer
import ly.img.android.pesdk.backend.layer.base.LayerI

/**
 * The colour pipette: while it is the active tool, the preview reads the pixels around its position, and the
 * colour under it is picked.
 */
class ColorPipetteState : AbsUILayerState {

  /**
   * The position on the preview, in pixels from its top left.
   */
  @Volatile
  var positionX = 0f
    private set

  @Volatile
  var positionY = 0f
    private set

  /**
   * The colour picked at the position.
   */
  @Volatile
  var color = Color.TRANSPARENT
    private set

  /**
   * The colour under the pipette, easing from frame to frame toward the pixel at its centre.
   */
  @Volatile
  var smoothColor = Color.TRANSPARENT
    private set

  /**
   * Set by each move and cleared by the first read, so several moves before the next frame pick
   * the colour only once.
   */
  private val colorDirty = AtomicBoolean(false)
  @Volatile
  private var previewCenter = Color.TRANSPARENT

  constructor() : super()

  private constructor(parcel: Parcel) : super(parcel)

  override fun createLayer(): LayerI = ColorPipetteUILayer(settingsHandler)

  override fun getLayerToolId(): String? = null

  override fun isSingleton() = true

  /**
   * Moves the pipette; the colour at the new position is picked on the next preview frame.
   */
  fun setPosition(x: Float, y: Float) {
    positionX = x
    positionY = y
    colorDirty.set(true)
    // Dispatched after the dirty flag is set, so listeners reacting to POSITION find the pick
    // already pending.
    dispatchEvent(Event.POSITION)
  }

  /**
   * @return true once after each move, when the colour is to be picked
   */
  fun getAndRemoveColorDirtyFlag() = colorDirty.getAndSet(false)

  /**
   * Takes the ARGB pixels around the position, [width] x [height] with the position at the centre.
   */
  fun setPreview(argb: IntArray, width: Int, height: Int) {
    // argb must hold the pixels row by row, width per row. For a 5 x 3 preview the centre is index
    // 1 * 5 + 2 = 7.
    previewCenter = argb[(height / 2) * width + width / 2]
  }

  /**
   * Picks the colour at the centre of the preview.
   */
  fun takeColorFromPreview() {
    color = previewCenter
    // A pick snaps the smooth colour to it rather than easing from the old colour.
    smoothColor = color
    dispatchEvent(Event.COLOR)
    dispatchEvent(Event.SMOOTH_COLOR)
  }

  /**
   * Eases the smooth colour a quarter of the way toward the centre of the preview.
   */
  fun updateSmoothColor() {
    // Read once, so the comparison and the blend use the same pixel even if setPreview runs in
    // between.
    val target = previewCenter
    if (smoothColor != target) {
      // Per channel, a quarter of the remaining distance is covered on each call, e.g. red 0
      // toward 200 becomes 50.
      smoothColor = ColorUtils.blendARGB(smoothColor, target, 0.25f)
      dispatchEvent(Event.SMOOTH_COLOR)
    }
  }

  @ImglyEvents
  object Event {
    private const val CLASS = "ColorPipetteState"
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
    const val POSITION = "$CLASS.POSITION"
    const val COLOR = "$CLASS.COLOR"
    const val SMOOTH_COLOR = "$CLASS.SMOOTH_COLOR"
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<ColorPipetteState> {
      override fun createFromParcel(source: Parcel) = ColorPipetteState(source)
      override fun newArray(size: Int) = arrayOfNulls<ColorPipetteState>(size)
    }
  }
}
