/*
 * Applies a crop mask to the source image: when the aspect config asks for a masked crop, the
 * transform is not being edited, and the request is a preview or the config exports the mask, the
 * source is drawn through a crop-mask shader into a framebuffer. Otherwise the source texture is
 * passed through unchanged. The mask's centre and radius come from the fit rectangle for the
 * requested transformation. The shader program and framebuffer are field delegates created through
 * SetupInit, so every masked call returns the same framebuffer object.
 */
package ly.img.android.pesdk.backend.operator.rox

import androidx.annotation.AnyThread
import kotlin.math.min
import ly.img.android.opengl.programs.GlProgramCropMask
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

class RoxCropMaskOperation : RoxGlOperation() {

    override val estimatedMemoryConsumptionFactor: Float = 1f

    private val cropMaskProgram by SetupInit { GlProgramCropMask() }

    private val transformSettings by stateHandlerResolve<TransformSettings>()

    private val showState by stateHandlerResolve<EditorShowState>()

    @AnyThread
    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    private val frameBufferTexture by SetupInit { GlFrameBufferTexture() }

    /**
     * Does this operation.
     */
    override fun doOperation(requested: Requested): GlTexture? {
        val sourceRequest = Request.generateSourceRequest(requested)
        val sourceTexture = requestSourceAsTexture(sourceRequest)
        // The source request is used only to fetch the texture, so it is recycled right away.
        sourceRequest.recycle()

        val aspectConfig = transformSettings.aspectConfig
        // In preview mode the mask shows whenever the crop is masked; on export it applies only if
        // shouldExportCropMask() is true.
        val cropMaskEnabled = aspectConfig.isMaskedCrop &&
                (aspectConfig.shouldExportCropMask() || requested.isPreviewMode) &&
                !transformSettings.isInEditMode;
        if (!cropMaskEnabled) {
            return sourceTexture
        }
        val fitRect = transformSettings.obtainFitRect(requested.transformation)
        val openGlImageRect = MultiRect.obtain(showState.imageRectF)

        val centerX = fitRect.centerX();
        val centerY = fitRect.centerY();

        val width = fitRect.width
        val height = fitRect.height

        // The radius is half the shorter side minus half a pixel, e.g. an 800x600 fit rect gives
        // 600 / 2 - 0.5 = 299.5.
        val radius = min(width, height) / 2f - .5f;
        val feather = 1f;

        // The framebuffer is resized to the source texture before drawing, so the output matches
        // the input size.
        frameBufferTexture.changeSize(sourceTexture)

        val program = cropMaskProgram
        frameBufferTexture.record(true) {
            // This is set before use(), so the program matches whether the source is an external
            // texture.
            program.setUseDynamicInput(sourceTexture.isExternalTexture)
            frameBufferTexture.record(true) {
                with(program) {
                    use()
                    setChunkWorldCords(requested.region, openGlImageRect, frameBufferTexture.width, frameBufferTexture.height)
                    setUniformBgColor(transformSettings.cropMaskColor)
                    setUniformTexSize(frameBufferTexture.width, frameBufferTexture.height)
                    setUniformSize(radius)
                    setUniformGradientSize(feather)
                    setUniformStartPosition(centerX, centerY)
                    setUniformImage(sourceTexture)
                    blitToViewPort()
                }
            }
        }

        openGlImageRect.recycle()

        // The base class writes this texture into the result and marks the result complete unless
        // a source answer was incomplete.
        return frameBufferTexture
    }
}
