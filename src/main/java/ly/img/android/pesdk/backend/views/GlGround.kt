/*
 * Shows the editor preview in a GL surface view and turns touches into canvas pan, zoom, click
 * selection or layer input. glSetup builds a RoxOperator from the show state's preview operations
 * and the export stack. Each frame, onDrawGl clears to the background colour and onDrawLayer
 * renders either the preview chain or the export chain. The main thread writes
 * uiSafeTransformation from the show state, and each GL frame copies it into glSafeTransformation.
 * renderOffscreen passes a request to the GL thread through volatile companion fields and polls
 * until the bitmap arrives.
 */
package ly.img.android.pesdk.backend.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.opengl.GLES20
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import ly.img.android.R
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUISurfaceView
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

//TODO: move all methods here depending with GL on GlHandler
open class GlGround @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ImgLyUISurfaceView(context, attrs, defStyleAttr),
        RoxOperator.Callback {

    // ENGINE STUFF:
    private val editorSaveState: EditorSaveState by stateHandlerResolve<EditorSaveState>()
    /**
     * Each loop over layerSettingsList in this class holds the layer read lock and releases it in
     * a finally block.
     */
    private val layerListSettings: LayerListSettings by stateHandlerResolve<LayerListSettings>()
    private val transformSettings: TransformSettings by stateHandlerResolve<TransformSettings>()
    /**
     * RGBA components, handed in this order to viewPortClear. Opaque black until attach or
     * onSetBackgroundColor replaces it.
     */
    private var backgroundColor: FloatArray = floatArrayOf(0f, 0f, 0f, 1f)

    /**
     * Float.MIN_VALUE marks "not yet set", so onSizeChanged records only the first ratio. For
     * example, 1080x1920 gives 0.5625 and later sizes leave it unchanged.
     */
    private var stageRatio: Float = Float.MIN_VALUE
    /**
     * Set by startExport and cleared by the first frame that finds the save state out of export
     * mode.
     */
    private var whileDrawExport = false

    override val allowBackgroundRender: Boolean
        get() = whileDrawExport


    // ZOOM STUFF:

    private var zoomScale = 1f
    /**
     * Shift of the visible centre from the stage centre, in screen pixels, bounded during pan and
     * zoom.
     */
    private var zoomOffsetX = 0f
    private var zoomOffsetY = 0f

    /**
     * Snapshot taken at a gesture checkpoint; later moves are applied to these values, not to the
     * running ones.
     */
    private var startZoomScale = 0f
    private var startZoomOffsetX = 0f
    private var startZoomOffsetY = 0f

    /**
     * Reused on every move event so no arrays are allocated per event.
     */
    private val onImageCenterPos = FloatArray(2)
    private val onScreenCenterPos = FloatArray(2)


    init {
        setId(R.id.glGroundView)
    }

    /**
     * Null until glSetup succeeds; the ?. calls make earlier frames only clear the background.
     */
    protected var roxOperator: RoxOperator? = null

    @MainThread
    override fun invalidate() {
        super.invalidate()
    }

    @Suppress("DEPRECATION")
    @Deprecated(message = "Use render() instead", replaceWith = ReplaceWith("render()", imports = arrayOf("ly.img.android.pesdk.backend.views.abstracts.ImgLyUISurfaceView")))
    override fun postInvalidate() {
        super.postInvalidate()
    }

    /**
     * Takes the colour from the given settings and requests a frame so the new colour shows.
     */
    internal fun onSetBackgroundColor(layerListSettings: LayerListSettings) {
        backgroundColor = layerListSettings.backgroundColor
        notifyRender()
    }

    @WorkerThread
    override fun onDrawGl() {
        // Puts fixed GL state back to known values at the start of each frame, before the
        // operators draw.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_DITHER)
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_SAMPLE_COVERAGE)
        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL)

        GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST)
        GlClearScissor.viewPortClear(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3])

        onDrawLayer()
    }

    @WorkerThread
    override fun glSetup(): Boolean {
        // Returns false while the view has no size or the image rect is at most 1 wide;
        // roxOperator then stays null.
        if (stage.width() <= 0 || stage.height() <= 0 ||
                showState.imageRect.width() <= 1) {
            return false
        }

        val operator = RoxOperator(stateHandler)
        // Preview operations come from the show state; export operations come from the resource
        // array.
        operator.setOperations(*showState.getRoxOperationClasses())
        operator.setExportOperations(*ResourceUtils.recursiveClassArrayLoad(R.array.imgly_operator_export_stack, RoxOperation::class))
        // The operator reports dirty results through onResultDirty, which requests a new frame.
        operator.setCallback(this)
        roxOperator = operator
        return true
    }

    open fun startExport() {
        whileDrawExport = true
        // The export chain runs from the next frame on, so the first one is requested here.
        notifyRender()
    }

    @WorkerThread
    open fun onDrawLayer() {
        // Copying once per frame keeps this frame on one transformation even if the main thread
        // changes uiSafeTransformation meanwhile.
        glSafeTransformation.set(uiSafeTransformation)
        if (whileDrawExport && !editorSaveState.isInExportMode) {
            whileDrawExport = false
        }

        if (whileDrawExport) {
            // Export frames call render(false); preview frames call render(true) and then report
            // the preview as rendered.
            roxOperator?.render(false)
        } else {
            roxOperator?.render(true)

            showState.glPreviewRendered()

            // Set from another thread by renderOffscreen, which polls for offscreenTestDrawResult.
            if (needTestDraw) {
                offscreenTestDrawResult = renderOffscreenFromGlMainThread()
            }
        }
    }


    @MainThread
    open fun onTransformationChanges(showState: EditorShowState) {
        // The obtained transformation is copied into the long-lived field and then returned to its
        // pool.
        val worldTransformation = showState.obtainWorldTransformation()
        uiSafeTransformation.set(worldTransformation)
        worldTransformation.recycle()
        notifyRender()
    }

    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        // Registers this view as the preview; onDetachedFromUI clears it again after detaching the
        // layers.
        showState.currentPreviewDisplay = this
        val worldTransformation = showState.obtainWorldTransformation()
        uiSafeTransformation.set(worldTransformation)
        worldTransformation.recycle()
        backgroundColor = stateHandler.getSettingsModel(LayerListSettings::class.java).backgroundColor
        layerListSettings.acquireLayerReadLock()
        try {
            for (layerSetting in layerListSettings.layerSettingsList) {
                layerSetting.layer.onAttached()
            }
        } finally {
            layerListSettings.releaseLayerReadLock()
        }


        // A second pass also gives the stage size to every layer whose onAttached returns true.
        onAttachLayer()

        notifyRender()
    }

    internal fun onAttachLayer() {
        // Does nothing before attach. stage stays 0x0 until onSizeChanged has run.
        if (isAttached) {
            layerListSettings.acquireLayerReadLock()
            try {
                for (layerSetting in layerListSettings.layerSettingsList) {
                    val layer = layerSetting.layer
                    if (layer.onAttached()) {
                        layer.onSizeChanged(stage.width(), stage.height())
                    }
                }
            } finally {
                layerListSettings.releaseLayerReadLock()
            }
        }
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)


        layerListSettings.acquireLayerReadLock()
        try {
            for (layerSetting in layerListSettings.layerSettingsList) {
                layerSetting.layer.onDetached()
            }
        } finally {
            layerListSettings.releaseLayerReadLock()
        }


        showState.currentPreviewDisplay = null
    }

    // Touch event stuff

    private var isInPanAction: Boolean = false
    /**
     * Pan and zoom flags from the previous event, so the gesture can be tracked when the pointer
     * count changes.
     */
    private var isInZoomAction: Boolean = false

    /**
     * True once the active layer has had events. If the touch then becomes a click, pan or zoom,
     * the layer is sent a cancel first.
     */
    private var layerHasReceivedMotionEvent: Boolean = false

    @MainThread
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Maps screen coordinates into image space with the inverse preview transformation. The
        // inverse is recycled once the event exists; the event is recycled in finally.
        val invertedTransformation = uiSafeTransformation.obtainInverted()
        val transformedMotionEvent = TransformedMotionEvent.obtain(event, invertedTransformation)
        invertedTransformation.recycle()
        try {
            return onTouchEvent(transformedMotionEvent)
        } finally {
            transformedMotionEvent.recycle()
        }

    }

    @MainThread
    open fun onTouchEvent(event: TransformedMotionEvent): Boolean {

        // Canvas mode flags: 1 = pan, 2 = zoom, 4 = click, 8 = double tap
        val isPanAction = showState.hasCanvasMode(1) && event.pointerCount == 1
        // Pan needs exactly one pointer and zoom exactly two, so a three-finger touch is neither.
        val isZoomAction = showState.hasCanvasMode(2) && event.pointerCount == 2
        val isClickAction = showState.hasCanvasMode(4) && event.hasClicked()
        val isDoubleTapAction = showState.hasCanvasMode(8) && event.hasDoubleTapped()

        // If a pan or zoom stops matching, the rest of the touch is swallowed until release. For
        // example, with only zoom mode on, lifting one of two fingers leaves one pointer that
        // never reaches a layer.
        if ((isInZoomAction || isInPanAction) && !isZoomAction && !isPanAction) {
            if (event.isRelease) {
                if (layerHasReceivedMotionEvent) {
                    layerHasReceivedMotionEvent = false
                    showState.notifyCanceledLayerEvent()
                }
                showState.notifyLayerTouchEnd()
                isInPanAction = false
                isInZoomAction = false
            }
            return true
        }

        isInPanAction = isPanAction
        isInZoomAction = isZoomAction

        // A double tap takes priority over a click.
        if (isDoubleTapAction) {
            showState.notifyLayerDoubleTapped()
        } else if (isClickAction) {
            if (layerHasReceivedMotionEvent) {
                layerHasReceivedMotionEvent = false
                showState.notifyCanceledLayerEvent()
            }
            var newSelection: AbsLayerSettings? = null
            layerListSettings.acquireLayerReadLock()
            try {
                val list = layerListSettings.layerSettingsList
                // Walks from the last layer to the first, and the first one that responds is
                // selected. If none responds, null is passed, which clears the selection.
                var i = list.size - 1
                while (i >= 0) {
                    val layerSettings = list[i]

                    if (layerSettings.layer.doRespondOnClick(event)) {
                        newSelection = layerSettings
                        break
                    }
                    i--
                }
            } finally {
                layerListSettings.releaseLayerReadLock()
            }
            layerListSettings.setSelected(newSelection)
        } else if (isPanAction || isZoomAction) {

            if (layerHasReceivedMotionEvent) {
                layerHasReceivedMotionEvent = false
                showState.notifyCanceledLayerEvent()
            }

            // At a checkpoint the current zoom becomes the base; later events scale and shift
            // relative to it.
            if (event.isCheckpoint) {
                startZoomOffsetX = zoomOffsetX
                startZoomOffsetY = zoomOffsetY
                startZoomScale = zoomScale
            } else {
                val diff = event.obtainTransformDifference()
                val screenDiff = event.screenEvent.obtainTransformDifference()

                val rect = MultiRect.obtain()
                val visibleStage = showState.getVisibleStage(rect)

                val cropRect = transformSettings.obtainCropRect()

                val minimum = 0.001f
                // ratio is the scale that fits the crop into the visible stage. Visible 1000x800
                // and crop 2000x1000 give ratioX 0.5 and ratioY 0.8, so ratio is 0.5, never below
                // 0.001.
                val ratioX = visibleStage.width() / cropRect.width()
                val ratioY = visibleStage.height() / cropRect.height()
                val ratio = Math.max(minimum, Math.min(ratioX, ratioY))
                // zoomScale 1 means the crop fits. A base of 2 with a pinch scale of 1.5 gives 3,
                // clamped to 1..MAX_ZOOM.
                zoomScale = MathUtils.clamp(startZoomScale * screenDiff.scale, 1f, MAX_ZOOM)
                // Screen pixels per image pixel; in the example, 3 * 0.5 = 1.5.
                val calculatedScale = zoomScale * ratio

                // Offsets may reach half the overflow. Width 2000 * 1.5 = 3000 against 1000 allows
                // ±1000; height (1500 - 800) / 2 allows ±350. Offsets are 0 when the image is not
                // larger than the stage.
                val maxOffsetX = ((cropRect.width() * calculatedScale - visibleStage.width()) / 2f).butMin(0f)
                val maxOffsetY = ((cropRect.height() * calculatedScale - visibleStage.height()) / 2f).butMin(0f)

                // A positive xDiff lowers the offset, which moves the screen centre right by the
                // same amount, so the image follows the finger.
                zoomOffsetX = MathUtils.clamp(startZoomOffsetX - screenDiff.xDiff, -maxOffsetX, maxOffsetX)
                zoomOffsetY = MathUtils.clamp(startZoomOffsetY - screenDiff.yDiff, -maxOffsetY, maxOffsetY)

                // The crop centre is placed at the offset screen centre at the computed scale.
                onImageCenterPos[0] = cropRect.centerX()
                onImageCenterPos[1] = cropRect.centerY()
                onScreenCenterPos[0] = visibleStage.centerX() - zoomOffsetX
                onScreenCenterPos[1] = visibleStage.centerY() - zoomOffsetY


                showState.setTransformation(calculatedScale, onImageCenterPos, onScreenCenterPos)

                diff.recycle()
                cropRect.recycle()
                visibleStage.recycle()
            }


        } else {
            // Other touches go to the active layer, wrapped in touch-start and touch-end
            // notifications.
            if (event.isCheckpoint) {
                showState.notifyLayerTouchStart()
            }

            val active = layerListSettings.active
            active?.let {
                layerHasReceivedMotionEvent = true
                it.layer.onMotionEvent(event)
            }

            if (event.isRelease) {
                showState.notifyLayerTouchEnd()
            }
        }


        // A release resets all gesture state, whichever branch ran.
        if (event.isRelease) {
            layerHasReceivedMotionEvent = false
            isInPanAction = false
            isInZoomAction = false
        }

        // Every event is consumed.
        return true
    }

    @MainThread
    protected fun updateStageOverlap() {
        // Below 1.01 the preview counts as not zoomed, and the image is fitted to the stage again.
        if (showState.scale < 1.01f) {
            showState.fitImageToStage(true)
        }
    }

    /**
     * uiSafeTransformation is written on the main thread and glSafeTransformation on the GL
     * thread; stage is always (0, 0, width, height).
     */
    protected var uiSafeTransformation: Transformation = Transformation.permanent()
    protected var glSafeTransformation: Transformation = Transformation.permanent()
    protected var stage = Rect()

    override fun onSizeChanged(width: Int, height: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(width, height, oldw, oldh)
        stageRatio = if (stageRatio == Float.MIN_VALUE) width.toFloat() / height else stageRatio
        stage.set(0, 0, width, height)
        // The stage is this view; once it has a size, the editor is ready to load and fit its source.
        showState.setPreviewSize(0, 0, width, height)
        // The ready call happens only once, after the preview first gets a size.
        if (!showState.isReady) showState.callReady()

        layerListSettings.acquireLayerReadLock()
        try {
            for (layerSetting in layerListSettings.layerSettingsList) {
                // Layers learn the new stage size whenever the view is resized.
                layerSetting?.layer?.onSizeChanged(stage.width(), stage.height())
            }
        } finally {
            layerListSettings.releaseLayerReadLock()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw those guys which draw directly on the canvas.
        val overlayDrawers = showState.uiOverlayDrawers
        // Overlay drawers paint on the view canvas after the base class has drawn.
        for (i in overlayDrawers.indices) {
            val uiOverlayDrawer = overlayDrawers[i]
            uiOverlayDrawer.onDrawUI(canvas)
        }
    }

    @AnyThread
    open fun previewForceRendering() {
        notifyRender()
    }

    /**
     * Renders the preview into a framebuffer the size of the view. Exceptions are printed, and
     * recording is always stopped.
     */
    @WorkerThread
    open fun renderOffscreenFromGlMainThread(): Bitmap {

        val glFrameBufferTexture = GlFrameBufferTexture()
        glFrameBufferTexture.setBehave(GLES20.GL_LINEAR)
        glFrameBufferTexture.changeSize(width, height)
        try {
            glFrameBufferTexture.startRecord(true, 0)

            roxOperator?.render(true)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            glFrameBufferTexture.stopRecord()
        }

        val recycleDummy = MultiRect.obtain()
        val multiRect = showState.getVisibleImageRegion(glSafeTransformation, recycleDummy)
        val rect = multiRect.obtainRounded()


        val x = rect.left
        // GL framebuffer rows start at the bottom, so y is flipped. With stage height 1920 and
        // rect bottom 1500, y is 420.
        val y = stage.height() - rect.bottom
        val w = rect.width()
        val h = rect.height()

        recycleDummy.recycle()
        RectRecycler.recycle(rect)

        // With cropping, only the visible image region is copied; otherwise the whole framebuffer
        // is.
        return if (cropTestDraw) {
            glFrameBufferTexture.copyToBitmap(x, y, w, h)
        } else {
            glFrameBufferTexture.copyToBitmap()
        }
    }

    /**
     * Synchronized, so only one request runs at a time. It waits for any pending request, sets the
     * flags, asks for a frame, then polls every 1 ms until onDrawLayer stores the result.
     */
    @Synchronized
    @WorkerThread
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    open fun renderOffscreen(cropToFit: Boolean): Bitmap {
        while (needTestDraw) {
            try {
                Thread.sleep(1)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
        offscreenTestDrawResult = null
        needTestDraw = true
        cropTestDraw = cropToFit
        notifyRender()

        while (offscreenTestDrawResult == null) {
            try {
                Thread.sleep(1)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }

        val drawResult = offscreenTestDrawResult!!

        // The caller gets its own mutable ARGB_8888 copy; the shared field is then cleared for the
        // next request.
        val result = drawResult.copy(Bitmap.Config.ARGB_8888, true)

        offscreenTestDrawResult = null
        needTestDraw = false
        return result
    }

    /**
     * Any two instances of the same class are equal; hashCode uses the class hash to match.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && javaClass == other.javaClass
    }

    @AnyThread
    override fun onResultDirty() {
        notifyRender()
    }

    @AnyThread
    open fun notifyRender() {
        render(false)
    }

    @AnyThread
    override fun render(force: Boolean) {
        // Frames are dropped while detached, except in export mode, so an export keeps rendering
        // without the UI.
        if (isAttached || editorSaveState.isInExportMode) {
            super.render(force)
        }
    }

    /**
     * Forwards editor pause and resume to the base view's pause and resume handling.
     */
    protected fun onEditorPause() {
        onPauseEvent()
    }

    protected fun onEditorResume() {
        onResumeEvent()
    }

    override fun hashCode(): Int = javaClass.hashCode()

    companion object {

        // Upper bound for zoomScale. It is a mutable companion value, so it applies to every
        // instance.
        var MAX_ZOOM = 30f

        // TEST Snippet
        @Volatile
        private var needTestDraw = false

        @Volatile
        private var cropTestDraw = false

        @Volatile
        private var offscreenTestDrawResult: Bitmap? = null
    }

}
