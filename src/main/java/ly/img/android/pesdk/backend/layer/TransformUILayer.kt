package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Rect
import androidx.core.content.res.ResourcesCompat
import ly.img.android.PESDK
import ly.img.android.R
import ly.img.android.pesdk.backend.layer.base.UILayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.layer.BoundingBoxUIElement
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * The overlay of the transform tool: while the layer is active, a bounding box with corner handles shows the crop
 * on the preview.
 */
class TransformUILayer(stateHandler: StateHandler) : UILayer(stateHandler) {
  private val transformSettings = stateHandler.getStateModel(TransformSettings::class.java)
  private val cropBox = BoundingBoxUIElement()

  /**
   * Public, so the generated event accessor of this package can deliver the transformation.
   */
  public override fun onTransformationUpdated(event: EditorShowState) {
    super.onTransformationUpdated(event)
  }

  override fun onDrawUI(canvas: Canvas) {
    // Nothing is drawn while the layer is disabled, so a stale crop box never shows.
    if (!isEnabled) return
    // The box lives in image coordinates; its world is the screen, so its handles keep their size in pixels.
    val cropRect = transformSettings.getImageRect(MultiRect.obtain())
    cropBox.worldTransformation = transformation
    cropBox.setPos(cropRect.centerX(), cropRect.centerY())
    cropBox.setSize(cropRect.width(), cropRect.height())
    // The box has already copied the centre and size, so the pooled rect can go back before the
    // draw.
    cropRect.recycle()
    cropBox.draw(canvas)
  }

  override fun setImageRect(source: Rect) {
  }

  override fun isRelativeToCrop() = false

  override fun doRespondOnClick(event: TransformedMotionEvent) = false

  /**
   * EDGE_THICKNESS and LINE_COLOR are mutable static fields. LINE_COLOR is read once, with the
   * theme of the app context, when this companion is first initialised; later theme changes do not
   * reach it.
   */
  companion object {
    /**
     * The thickness of the lines and handles of the transform UI, in dp.
     */
    @JvmField
    var EDGE_THICKNESS = 2f

    /**
     * The colour of the lines of the transform UI.
     */
    @JvmField
    var LINE_COLOR: Int = ResourcesCompat.getColor(
      PESDK.getAppResource(), R.color.imgly_sprite_handle_line_color, PESDK.getAppContext().theme
    )
  }
}
