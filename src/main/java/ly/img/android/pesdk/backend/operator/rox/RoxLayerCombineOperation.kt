/*
 * Renders one requested region of the editor output. It requests the matching chunk of the source
 * image and draws it into one of two frame buffer textures, optionally over a transparency grid
 * and clipped to the crop. It then draws each entry of the layer list on top, in list order. A
 * backdrop layer that needs the pixels drawn so far makes the operation stop recording, hand that
 * buffer to the layer and continue in the other one, so the final buffer index decides which
 * texture is returned.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20

import androidx.annotation.AnyThread

import ly.img.android.R
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.layer.base.GlBackdropLayer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Renderer Operation that renders the layer list.
 * This is a non cachable operation. Result of this is a GlTexture with the requested size.
 *
 */
class RoxLayerCombineOperation : RoxGlOperation() {
    init {
        canCache = false
    }

    override val estimatedMemoryConsumptionFactor: Float
        get() = 1f

    // region properties
    private val showState: EditorShowState by lazy { getStateModel(EditorShowState::class) }
    private val listSettings: LayerListSettings by lazy { getStateModel(LayerListSettings::class) }
    private val transformSettings: TransformSettings by lazy { getStateModel(TransformSettings::class) }

    /**
     * Index of the buffer currently being recorded. It is not reset per call, so a render starts
     * in whichever buffer the previous one ended in.
     */
    private var currentBufferIndex = 0
    /**
     * Two buffers let one be handed out as a finished backdrop while drawing continues in the
     * other.
     */
    private val bufferTexture by SetupInit { listOf(GlFrameBufferTexture(), GlFrameBufferTexture()) }
    private val shapeDrawProgram by SetupInit { GlProgramShapeDraw() }
    private val glScissor by SetupInit { GlClearScissor() }
    private val imageShape by SetupInit { GlRect() }
    private val stageShape by SetupInit { GlRect() }
    private val transparentIdentityTexture by SetupInit { GlImageTexture(R.drawable.pesdk_transparent_pattern_identity) }
    // endregion

    private fun getBackdrop(layer: GlBackdropLayer): GlFrameBufferTexture? {
        // Layers that need no backdrop get null and leave the active buffer untouched.
        return if (layer.needBackdrop()) {
            getAndSwapBackdrop()
        } else {
            null
        }
    }

    /**
     * Returns the buffer holding everything drawn so far and switches recording to the other
     * buffer at the same size. With two buffers the index alternates 0 to 1 to 0.
     */
    private fun getAndSwapBackdrop(): GlFrameBufferTexture {
        val last = bufferTexture[currentBufferIndex].also {
            // stop recording
            it.stopRecord()
        }
        currentBufferIndex = (currentBufferIndex + 1) % bufferTexture.size
        bufferTexture[currentBufferIndex].also {
            // resize & start recording
            it.changeSize(last)
            it.startRecord()
        }
        return last
    }

    override fun doOperation(requested: Requested): GlTexture? {
        val imageTransformation = transformSettings.obtainImageTransformation()

        val isPreview = requested.isPreviewMode
        // Outside preview mode all three flags are false, so the full image rect is drawn with no
        // scissor and no grid, and no layers are skipped.
        val useCrop = isPreview && !showState.hasCanvasMode(16)
        val useOnlyAcceptedImage = isPreview && showState.hasCanvasMode(32)
        val hasTransparencySupport = isPreview && showState.imageHasTransparencySupport()

        val recycler = RecyclerMark.obtain()

        val invertedTransformation = imageTransformation.obtainInvertedIn(recycler)

        val cropRect: MultiRect
        val rotationExtendedCropRect: MultiRect

        if (useCrop) {
            cropRect = transformSettings.getCropRect(MultiRect.obtainIn(recycler))
            // A copy of the crop rect, mapped back through the inverted transformation so it can
            // bound the region in source image space.
            rotationExtendedCropRect = MultiRect.obtainIn(recycler, cropRect)
                .mapRectWith(invertedTransformation)
        } else {
            cropRect = showState.imageRectF
            rotationExtendedCropRect = showState.imageRectF
        }

        // The requested region is taken into source image space, cut to the crop and rounded
        // outward, so only the source pixels that can reach this region are requested.
        val imageChunkRect = MultiRect.obtainIn(recycler, requested.region).also {
            it.mapRectWith(invertedTransformation)
            it.intersect(rotationExtendedCropRect)
            it.roundOut()
        }

        // request the source image chunk
        val request = Request.generateSourceRequest(requested)
        request.region = imageChunkRect
        val image = requestSourceAsTexture(request)

        // The request is recycled once the texture has been obtained. imageChunkRect stays valid
        // until the recycler is freed after it is last used in setShape.
        request.recycle()
        if (useCrop) {
            // The scissor is only configured here. It is enabled just around each draw that must
            // stay inside the crop.
            glScissor.set(cropRect, requested.region)
        }

        val bufferTexture = bufferTexture[currentBufferIndex]
        bufferTexture.changeSize(requested.width, requested.height)
        // All drawing below, including the backdrop swaps, goes into whichever buffer is active.
        bufferTexture.startRecord(true)

        if (hasTransparencySupport) {
            // Draw the transparent grid pattern, only if the image supports transparency
            if (useCrop) {
                glScissor.enable()
            }

            stageShape.drawWith(shapeDrawProgram) {
                it.setUniformImage(transparentIdentityTexture)
            }

            if (useCrop) {
                glScissor.disable()
            }
        }

        if (useCrop) {
            glScissor.enable()
        }

        GLES20.glEnable(GLES20.GL_BLEND)
        // Premultiplied alpha blending, so the image is drawn over the grid and the layers over the
        // image in list order.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // Draw the image
        imageShape.setShape(imageChunkRect, imageTransformation, requested.region)
        imageShape.drawWith(shapeDrawProgram) {
            it.setUniformImage(image)
        }

        if (useCrop) {
            glScissor.disable()
        }

        // Frees the crop rects, the chunk rect and the inverted transformation. This must stay
        // after the image draw, which still reads imageChunkRect.
        recycler.recycle()
        // draw the other layers
        // Set to false by a layer's draw result or by any exception, so later layers are skipped
        // and the result is flagged incomplete.
        var layersComplete = true
        // The read lock keeps the list stable while it is iterated. It is released in the finally
        // block even if a layer throws.
        listSettings.acquireLayerReadLock()
        try {
            val layerSettingsList = listSettings.layerSettingsList
            var index = 0
            try {
                val layerRequest = Request.generateSourceRequest(requested)
                layerRequest.transformation = imageTransformation
                while (index < layerSettingsList.size) {
                    val layerSettings = layerSettingsList[index++]
                    if (layersComplete) {
                        val layer = layerSettings.layer
                        // Crop-relative layers are skipped while only the accepted image is shown,
                        // and this counts as success.
                        layersComplete = if (layer.isRelativeToCrop && useOnlyAcceptedImage) {
                            true
                        } else if (layer is GlLayer) {
                            layer.glDrawLayer(layerRequest)
                        } else if (layer is GlBackdropLayer) {
                            layer.glDrawLayer(layerRequest, getBackdrop(layer))
                        } else {
                            true
                        }
                    }

                    // Blending is restored after every entry, including skipped ones, so a layer
                    // that changed it cannot affect the next one.
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
                }
            } catch (e: Exception) {
                // An exception leaves the loop, so the remaining layers are not drawn.
                layersComplete = false
            }
        } finally {
            listSettings.releaseLayerReadLock()
        }

        // Recycled only after the loop, because layerRequest holds this transformation.
        imageTransformation.recycle()

        if (!layersComplete) {
            flagAsIncomplete()
        }

        // backdrop layers may have swapped the active buffer
        return this.bufferTexture[currentBufferIndex].also { it.stopRecord() }
    }

    /**
     * Only delegates to the base class; the annotation allows calls from any thread.
     */
    @AnyThread
    override fun flagAsDirty() {
        super.flagAsDirty()
    }
}
