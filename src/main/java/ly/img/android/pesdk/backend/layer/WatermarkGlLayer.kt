package ly.img.android.pesdk.backend.layer

import android.graphics.Rect
import kotlin.math.min
import ly.img.android.R
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * The last layer while the product is unlicensed: it draws the watermark image into the bottom right corner of the
 * crop, in the preview and in the export.
 */
class WatermarkGlLayer(stateHandler: StateHandler) : GlLayer(stateHandler) {

  private val transformSettings by stateHandlerResolve<TransformSettings>()

  private val watermarkTexture by SetupInit { GlImageTexture(R.drawable.imgly_watermark) }
  private val watermarkShape by SetupInit { GlRect() }
  private val shapeDrawProgram by SetupInit { GlProgramShapeDraw() }

  /**
   * Everything this layer needs is created lazily by SetupInit, so there is nothing that can fail
   * here.
   */
  override fun glSetup() = true

  override fun onDrawLayer(requested: Requested) {
    val cropRect = transformSettings.getImageRect(MultiRect.obtain())
    // The watermark keeps its aspect and takes a quarter of the crop's shorter edge, with that margin to the corner.
    val width = min(cropRect.width, cropRect.height) / 4f
    // Crop 4000x3000 with a 200x100 texture gives width 750, height 375 and margin 187.5. The
    // watermark then lies at (3062.5, 2437.5, 3812.5, 2812.5).
    val height = width * watermarkTexture.height / watermarkTexture.width
    val margin = width / 4f
    val watermarkRect = MultiRect.obtain(
      cropRect.right - margin - width,
      cropRect.bottom - margin - height,
      cropRect.right - margin,
      cropRect.bottom - margin
    )
    // The requested transformation and region map the image rect for whichever target is drawing,
    // preview or export.
    watermarkShape.setShape(watermarkRect, requested.transformation, requested.region)
    watermarkShape.drawWith(shapeDrawProgram) {
      it.setUniformImage(watermarkTexture)
    }
    // Both rects are pooled, and both go back only after the draw has used them.
    watermarkRect.recycle()
    cropRect.recycle()
  }

  override fun setImageRect(source: Rect) {}

  override fun isRelativeToCrop() = true
}
