/*
 * Holds how the edited image is presented on screen and broadcasts each change as an Event string
 * through dispatchEvent. It tracks the stage rectangle, the visible part of the stage above an
 * optional bottom cut, the canvas transformation that maps crop coordinates to the screen, and
 * lifecycle flags. Fitting starts from a crop rect from TransformSettings and the selected layer's
 * scale-down factor. fitImageToStage turns these into a scale and a pair of center points, then
 * either sets the transformation at once or animates toward it. When an animation finishes without
 * being canceled, the animation listener applies the exact target through setTransformation.
 * invalidateImageRect runs on a worker thread and posts the refit to the main thread, and
 * canvasTransformation is created only when one of the obtain methods first needs it.
 */
package ly.img.android.pesdk.backend.model.state

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Rect
import androidx.annotation.MainThread
import androidx.annotation.Size
import androidx.annotation.WorkerThread
import java.lang.ref.WeakReference
import kotlin.math.min
import ly.img.android.R
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.constant.CanvasMode
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.views.GlGround
import ly.img.android.pesdk.backend.views.UIOverlayDrawer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.ThreadUtils.MainThreadRunnable

/**
 * Saves the showing state of the active image e.g. the pose of the image on the screen.<br/>
 * Saves everything what you need to map positions in the canvas coordinate system to
 * outer space coordinate system.<br/>
 *
 *
 * You can get a transformation matrix that transforms an image coordinate to an outer coordinate
 * with the method {@link #obtainWorldTransformation()}!<br/>
 *
 *
 * You can register your own UIOverlayDrawback objects.
 * See {@link #enableUiDrawback(UIOverlayDrawer)} and {@link #disableUiDrawback(UIOverlayDrawer)}.
 *
 * @see ImglyState
 */

class EditorShowState() : ImglyState() {

    /**
     * Resolved through getStateModel on first use and reused afterwards;
     * fitImageToStage(animated), getRotation and both obtain methods read it.
     */
    private val transformSettings: TransformSettings by lazy {
        getStateModel(TransformSettings::class.java)
    }
    /**
     * Only the imageRect getter reads this; invalidateImageRect takes its LoadState as a parameter
     * instead.
     */
    private val loadState: LoadState by lazy {
        getStateModel(LoadState::class.java)
    }

    /**
     * Cleared by notifyOnResume.
     */
    var isPausedForPermissionRequest = false

    /**
     * The enabled [CanvasMode]s mask.
     *
     * @return The enabled [CanvasMode]s
     * @see CanvasMode
     */
    @CanvasMode.Value
    var canvasMode: Int = DEFAULT_CANVAS_MODE
        set(@CanvasMode.Value value) {
            // Every assignment dispatches CANVAS_MODE, even when the value is unchanged.
            field = value
            dispatchEvent(Event.CANVAS_MODE)
        }

    /**
     * Reports no special Parcelable content flags.
     */
    override fun describeContents(): Int {
        return 0
    }

    @ImglyEvents
    object Event {
        /**
         * Each event name carries this prefix, so CHANGE_SIZE becomes
         * "EditorShowState.CHANGE_SIZE".
         */
        private const val CLASS = "EditorShowState"
        const val CHANGE_SIZE = "$CLASS.CHANGE_SIZE"

        const val IMAGE_RECT = "$CLASS.IMAGE_RECT"
        const val EDIT_MODE = "$CLASS.EDIT_MODE"
        const val IS_READY = "$CLASS.IS_READY"
        const val CANVAS_MODE = "$CLASS.CANVAS_MODE"

        const val STAGE_OVERLAP = "$CLASS.STAGE_OVERLAP"
        const val PREVIEW_IS_READY = "$CLASS.PREVIEW_IS_READY"
        const val TRANSFORMATION = "$CLASS.TRANSFORMATION"
        const val UI_OVERLAY_INVALID = "$CLASS.UI_OVERLAY_INVALID"

        const val LAYER_DOUBLE_TAPPED = "$CLASS.LAYER_DOUBLE_TAPPED"
        const val CANCELED_LAYER_EVENT = "$CLASS.CANCELED_LAYER_EVENT"
        const val PREVIEW_DIRTY = "$CLASS.PREVIEW_DIRTY"
        const val PREVIEW_RENDERED = "$CLASS.PREVIEW_RENDERED"
        const val LAYER_TOUCH_START = "$CLASS.LAYER_TOUCH_START"
        const val LAYER_TOUCH_END = "$CLASS.LAYER_TOUCH_END"

        const val SHUTDOWN = "$CLASS.SHUTDOWN"
        const val PAUSE = "$CLASS.PAUSE"
        const val RESUME = "$CLASS.RESUME"

    }

    /**
     * enableUiDrawback keeps this list free of duplicates and keeps insertion order.
     */
    val uiOverlayDrawers = arrayListOf<UIOverlayDrawer>()
    /**
     * Starts as a 1x1 placeholder until invalidateImageRect replaces it with the source bounds.
     */
    var imageRect: Rect = Rect(0, 0, 1, 1)
        private set
        get() {
            // While the width is still 1 or less, a read from a non-UI thread fills the rect from
            // the source size, so a 4000x3000 source gives Rect(0, 0, 4000, 3000); a read on the
            // UI thread returns the placeholder unchanged.
            if (field.width() <= 1 && !ThreadUtils.thisIsUiThread()) {
                field = Rect(0, 0, loadState.getSourceSize().width, loadState.getSourceSize().height)
            }
            return field
        }

    /**
     * Float counterpart of imageRect, updated in place by invalidateImageRect.
     */
    val imageRectF = MultiRect.permanent(0f, 0f, 1f, 1f)

    var isReady = false
        private set

    /**
     * Set by the first glPreviewRendered and never reset in this class.
     */
    private var isPreviewReady = false

    /**
     * Null until an obtain method creates it; during an animation each frame replaces it with the
     * animated value.
     */
    private var canvasTransformation: Transformation? = null
    /**
     * One animator is reused across animateTransformation calls, and setTransformation cancels it
     * so that a direct set wins over a running animation.
     */
    private var transformationAnimation: ValueAnimator? = null
    fun callPreviewDirty() {
        dispatchEvent(Event.PREVIEW_DIRTY)
    }

    /**
     * Set by finishNow and never cleared in this class.
     */
    var isFinishingNow = false
        private set

    fun finishNow() {
        isFinishingNow = true
    }

    fun notifyOnPause() {
        // PAUSE is dispatched while isForeground is still true, and RESUME is dispatched before it
        // becomes true.
        dispatchEvent(Event.PAUSE)
        isForeground = false
    }

    fun notifyOnResume() {
        dispatchEvent(Event.RESUME)
        isForeground = true
        isPausedForPermissionRequest = false
    }

    fun notifyOnShutdown() {
        dispatchEvent(Event.SHUTDOWN)
    }

    /**
     * Full stage bounds, which may have a nonzero origin; getStageWidth, getStageHeight and
     * getVisibleStage derive from it.
     */
    val realStageRect = Rect()
    /**
     * Stores the bounds as left, top, right and bottom, so (10, 20, 300, 400) becomes Rect(10, 20,
     * 310, 420), then dispatches CHANGE_SIZE.
     */
    fun setPreviewSize(
        left: Int,
        top: Int,
        width: Int,
        height: Int
    ): EditorShowState {
        realStageRect.set(left, top, left + width, top + height)
        dispatchEvent(Event.CHANGE_SIZE)
        return this
    }


    fun notifyCanceledLayerEvent() {
        dispatchEvent(Event.CANCELED_LAYER_EVENT)
    }

    fun notifyLayerDoubleTapped() {
        dispatchEvent(Event.LAYER_DOUBLE_TAPPED)
    }

    @WorkerThread
    fun glPreviewRendered() {
        // PREVIEW_IS_READY fires only for the first rendered frame, while PREVIEW_RENDERED fires
        // for every frame.
        if (!isPreviewReady) {
            isPreviewReady = true
            dispatchEvent(Event.PREVIEW_IS_READY)
        }
        dispatchEvent(Event.PREVIEW_RENDERED)
    }

    /**
     * Copies the stage, lowers its bottom to stageBottomCut when the cut is positive, and then
     * moves the rect to the origin. For example, stage (0, 100, 1080, 1900) with a cut of 1500
     * becomes (0, 100, 1080, 1500) and then (0, 0, 1080, 1400).
     */
    fun getVisibleStage(rect: MultiRect): MultiRect {
        rect.set(realStageRect)
        if (stageBottomCut > 0) rect.setBottom(min(realStageRect.bottom, stageBottomCut).toFloat())
        rect.offsetTo(0f, 0f)
        return rect
    }

    private val visibleStage = Rect()
    /**
     * Integer version of the same steps; because of the min, a positive cut below the stage bottom
     * trims the rect, and one at or beyond it changes nothing.
     */
    fun getVisibleStage(rect: Rect): Rect {
        rect.set(realStageRect)
        if (stageBottomCut > 0) rect.bottom = min(realStageRect.bottom, stageBottomCut)
        rect.offsetTo(0, 0)
        return rect
    }

    /**
     * Backed by the single visibleStage field, so each read overwrites the previous result.
     */
    private val visibleStageRect: Rect
        get() = getVisibleStage(visibleStage)

    fun notifyLayerTouchStart() {
        dispatchEvent(Event.LAYER_TOUCH_START)
    }

    fun notifyLayerTouchEnd() {
        dispatchEvent(Event.LAYER_TOUCH_END)
    }

    @MainThread
    fun onImageRotationChanged(transformSettings: TransformSettings?) {
        // The non-null assertion throws for a null argument; the fit is never animated, and the
        // obtained crop rect is recycled afterwards.
        val cropRect = transformSettings!!.obtainCropRect()
        fitImageToStage(cropRect, getLayerDownScaleFactor(), false)
        cropRect.recycle()
    }

    fun getLayerDownScaleFactor(): Float {
        // Falls back to 1 when no layer is selected.
        return getStateModel(LayerListSettings::class.java).selected?.scaleDownFactor ?: 1f
    }

    /**
     * Animation frames do not update this; it changes only through setTransformation, which
     * includes the listener's final call.
     */
    var scale: Float = 1f
        private set

    @MainThread
    fun setTransformation(
        scale: Float,
        sourcePoint: FloatArray?,
        destinationPoint: FloatArray?
    ) {
        // Canceling marks the listener as canceled, so a pending animation end does not overwrite
        // this new value.
        transformationAnimation?.cancel()

        this.scale = scale
        // If no canvas transformation exists yet, only scale and the event are updated.
        canvasTransformation?.setTo(scale, 0f, false, sourcePoint, destinationPoint)
        dispatchEvent(Event.TRANSFORMATION)
    }

    /**
     * Transform to fit the image within the available view bounds
     * @see MultiRect
     */
    @MainThread
    fun fitImageToStage(animated: Boolean) {
        // The pooled rect is filled by getCropRect and recycled after fitting.
        val rect = MultiRect.obtain()
        val cropRect: MultiRect = transformSettings.getCropRect(rect)

        fitImageToStage(cropRect, getLayerDownScaleFactor(), animated)

        cropRect.recycle()
    }


    /**
     * Transform to fit the image within the available view bounds
     * @see MultiRect
     */
    @MainThread
    fun fitImageToStage(
        cropRect: MultiRect,
        downScale: Float,
        animated: Boolean
    ) {
        // The scale fits the down-scaled crop inside the visible stage. For example, a 1080x1400
        // stage with a 2000x1000 crop and downScale 1 gives scaleX 0.54 and scaleY 1.4, so the
        // scale is 0.54 and the width fits exactly.
        val scaledCropRectWidth = cropRect.width() * downScale
        val scaleX: Float = visibleStageRect.width() / scaledCropRectWidth
        val scaledCropRectHeight = cropRect.height() * downScale
        val scaleY: Float = visibleStageRect.height() / scaledCropRectHeight
        val scale: Float = min(scaleX, scaleY).butMin(0.0001f)
        // The crop center is mapped onto the center of the visible stage; these arrays are shared
        // fields that are overwritten on every call.
        onImageCenterPos[0] = cropRect.centerX()
        onImageCenterPos[1] = cropRect.centerY()
        onScreenCenterPos[0] = visibleStageRect.centerX().toFloat()
        onScreenCenterPos[1] = visibleStageRect.centerY().toFloat()
        if (animated) {
            // Waits 200 ms, then animates for 500 ms.
            animateTransformation(200, 500, scale, onImageCenterPos, onScreenCenterPos)
        } else {
            setTransformation(scale, onImageCenterPos, onScreenCenterPos)
        }
    }

    fun hasCanvasMode(@CanvasMode.Value canvasMode: Int): Boolean {
        // True only when every bit of the argument is set; for example, mode 15 with query 6 gives
        // 15 and 6 = 6, so true, and a query of 0 is always true.
        return this.canvasMode and canvasMode == canvasMode
    }

    fun setCanvasMode(@CanvasMode.Value vararg canvasMode: Int) {
        // ORs all values into one mask, giving 0 with no arguments; the assignment goes through
        // the setter, which dispatches CANVAS_MODE.
        val bitMask = canvasMode.fold(0) { acc, i -> acc or i }
        this.canvasMode = bitMask
    }

    private val onImageCenterPos = FloatArray(2)
    private val onScreenCenterPos = FloatArray(2)
    @MainThread
    fun fitImageToStage(cropRect: MultiRect, animated: Boolean) {
        fitImageToStage(cropRect, getLayerDownScaleFactor(), animated)
    }

    /**
     * invalidateImageRect sets this to whether the source format is PNG.
     */
    private var imageHasTransparency: Boolean = false

    /**
     * Loads RoxOperation classes listed in the imgly_operator_stack array resource.
     */
    fun getRoxOperationClasses(): Array<Class<out RoxOperation>> {
        return ResourceUtils.recursiveClassArrayLoad(
            R.array.imgly_operator_stack,
            RoxOperation::class.java
        )
    }


    @MainThread
    fun animateTransformation(
        delay: Int,
        time: Int,
        scale: Float,
        @Size(2) sourcePos: FloatArray,
        @Size(2) destinationPos: FloatArray
    ) {
        // Canceling first sets the listener's flag, so the end handler of the previous run is
        // skipped.
        transformationAnimation?.cancel()
        val animator: ValueAnimator
        val startTransform = Transformation.obtain(canvasTransformation)
        val destinationTransform = Transformation.obtain()
        destinationTransform.setTo(scale, 0f, false, sourcePos, destinationPos)
        // The first call builds the animator, whose update listener replaces canvasTransformation
        // with each animated value; later calls only swap the start and end values.
        if (transformationAnimation == null) {
            animator = ObjectAnimator.ofObject(
                Transformation.EVALUATOR,
                startTransform, destinationTransform
            )
            animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    setCanvasTransformation(animation.animatedValue as Transformation)
                }
            })
            animator.addListener(animationListener)
            transformationAnimation = animator

        } else {
            animator = this.transformationAnimation!!
            animator.setObjectValues(startTransform, destinationTransform)
        }

        // The flag is reset because the cancel above set it. The target values are copied into the
        // listener because callers such as fitImageToStage reuse their arrays, and onAnimationEnd
        // needs the exact target.
        animationListener.isCanceled = false
        animationListener.scale = scale
        sourcePos.copyInto(animationListener.sourcePos)
        destinationPos.copyInto(animationListener.destinationPos)

        animator.apply {
            startDelay = delay.toLong()
            duration = time.toLong()
            start()
        }
    }

    /**
     * dest must not be null because of the non-null assertion.
     */
    fun getCropRegion(dest: MultiRect?): MultiRect {
        return getStateModel(TransformSettings::class.java).getCropRect(dest!!)
    }

    fun getVisibleImageRegion(
        transformation: Transformation?,
        dest: MultiRect?
    ): MultiRect {
        return getStateModel(TransformSettings::class.java).getFitRect(dest!!, transformation!!)
    }

    /**
     * The caller owns the returned MultiRect, and the temporary world transformation is recycled
     * in finally even if getFitRect throws.
     */
    fun obtainVisibleImageRegion(): MultiRect {
        val worldTransformation: Transformation = obtainWorldTransformation()
        try {
            return getStateModel(TransformSettings::class.java).getFitRect(
                MultiRect.obtain(), worldTransformation
            )
        } finally {
            worldTransformation.recycle()
        }
    }

    fun getRotation(): Float {
        return transformSettings.rotation
    }

    /**
     * Get the transformation to transform the canvas size to the current view transformation
     */
    fun obtainWorldTransformation(): Transformation {
        // On first access a reset permanent transformation is created and fitted to the stage
        // through onImageRotationChanged before it is used.
        if (canvasTransformation == null) {
            val transformation = Transformation.permanent()
            transformation.reset()
            canvasTransformation = transformation
            onImageRotationChanged(transformSettings)
        }

        // The image transformation is applied first and the canvas transformation after it through
        // postConcat.
        val transformation = transformSettings.obtainImageTransformation()
        transformation.postConcat(canvasTransformation)
        return transformation
    }

    /**
     * Get the transformation to transform the canvas size to the current view transformation
     */
    fun obtainCanvasTransformation(): Transformation {
        // Uses the same lazy creation but without an explicit reset, and returns an obtained
        // Transformation rather than the stored field.
        if (canvasTransformation == null) {
            canvasTransformation = Transformation.permanent()
            onImageRotationChanged(transformSettings)
        }
        return Transformation.obtain(canvasTransformation)
    }

    /**
     * Used only by animation frames; it stores the animated value directly and leaves scale
     * untouched.
     */
    private fun setCanvasTransformation(canvasTransformation: Transformation) {
        this.canvasTransformation = canvasTransformation
        dispatchEvent(Event.TRANSFORMATION)
    }

    fun enableUiDrawback(uiOverlayDrawer: UIOverlayDrawer) {
        // Removing before adding means a drawer is never listed twice and a re-enabled drawer
        // moves to the end.
        uiOverlayDrawers.remove(uiOverlayDrawer)
        uiOverlayDrawers.add(uiOverlayDrawer)
    }

    fun disableUiDrawback(uiOverlayDrawer: UIOverlayDrawer) {
        uiOverlayDrawers.remove(uiOverlayDrawer)
    }

    fun getStageHeight() = realStageRect.height()

    fun callReady() {
        isReady = true
        dispatchEvent(Event.IS_READY)
    }

    fun imageHasTransparencySupport(): Boolean {
        return imageHasTransparency
    }

    fun triggerUiOverlayRedraw() {
        dispatchEvent(Event.UI_OVERLAY_INVALID)
    }

    /**
     * True only after both callReady and the first glPreviewRendered.
     */
    fun isPreviewReady(): Boolean {
        return isReady && isPreviewReady
    }

    fun getStageWidth(): Int {
        return realStageRect.width()
    }

    /**
     * The weak reference does not keep the GlGround alive, so the getter returns null once the
     * object is collected or if it was never set.
     */
    private var currentPreviewDisplayRef = WeakReference<GlGround>(null)
    var currentPreviewDisplay: GlGround?
        get() = currentPreviewDisplayRef.get()
        set(value) {
            currentPreviewDisplayRef = WeakReference(value)
        }

    var isForeground = false

    private inner class TransformationAnimatorListener : Animator.AnimatorListener {

        var isCanceled = false
        var scale = 0f

        @Size(2)
        var sourcePos: FloatArray = floatArrayOf(0f, 0f)

        @Size(2)
        var destinationPos: FloatArray = floatArrayOf(0f, 0f)

        override fun onAnimationStart(animation: Animator) {
            isCanceled = false
        }

        /**
         * Applies the exact target through setTransformation, which also records scale and
         * dispatches TRANSFORMATION; this is skipped after a cancel.
         */
        override fun onAnimationEnd(animation: Animator) {
            if (!isCanceled) {
                setTransformation(scale, sourcePos, destinationPos)
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            isCanceled = true
        }

        override fun onAnimationRepeat(animation: Animator) {
        }
    }

    private val animationListener = TransformationAnimatorListener()


    @WorkerThread
    fun invalidateImageRect(loadState: LoadState) {
        // Does nothing while the source size is zero or the stage has no area, so setPreviewSize
        // must have given the stage a size first.
        if (!loadState.getSourceSize().isZero &&
            realStageRect.width() > 0 &&
            realStageRect.height() > 0
        ) {
            imageHasTransparency = loadState.imageSource?.imageFormat == ImageFileFormat.PNG
            imageRect = Rect(0, 0, loadState.getSourceSize().width, loadState.getSourceSize().height)
            imageRectF.set(imageRect)
            dispatchEvent(Event.IMAGE_RECT)
            // The refit is posted to the main thread because fitImageToStage is marked
            // @MainThread; the crop region is recycled after use.
            ThreadUtils.runOnMainThread(object : MainThreadRunnable() {
                override fun run() {
                    val cropRegion = getCropRegion(MultiRect.obtain())
                    fitImageToStage(cropRegion, false)
                    cropRegion.recycle()
                }
            })
        }
    }

    /**
     * Performs the same non-animated refit as the end of invalidateImageRect, posted through
     * runOnMainThread.
     */
    fun invalidateCrop() {
        ThreadUtils.runOnMainThread(object : MainThreadRunnable() {
            override fun run() {
                val cropRegion = getCropRegion(MultiRect.obtain())
                fitImageToStage(cropRegion, false)
                cropRegion.recycle()
            }
        })

    }

    companion object {
        @JvmField
        @CanvasMode.Value
        var DEFAULT_CANVAS_MODE = 15
    }

    /**
     * -1, or any value of 0 or less, means no cut; every assignment dispatches STAGE_OVERLAP.
     */
    var stageBottomCut: Int = -1
        set(value) {
            field = value
            dispatchEvent(Event.STAGE_OVERLAP)
        }


}
