package ly.img.android.pesdk.backend.layer.base

import android.content.res.Resources

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread

import java.util.ArrayList

import kotlin.reflect.KProperty

import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * Base class for layers that draw with OpenGL.
 *
 */
@Suppress("PropertyName", "MemberVisibilityCanBePrivate")
abstract class GlLayerBase(stateHandler: StateHandler) : LayerBase(stateHandler) {
    protected var imageToScreenUITransformation: Transformation = showState.obtainWorldTransformation()
    /**
     * Evaluated once, on first access; a null preview display at that point marks this layer as
     * headless for its whole lifetime.
     */
    private val isHeadlessRendererLazy: Lazy<Boolean> = lazy {
        showState.currentPreviewDisplay == null
    }

    protected val isHeadlessRenderer: Boolean by isHeadlessRendererLazy

    @Volatile
    private var renderIdle = true

    @Volatile
    private var queueUpInvalidate = false
    /**
     * Runs on the main thread after a render request has been posted. It opens the gate again and
     * replays one render if more requests arrived while the gate was closed.
     */
    private val postIdle = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            renderIdle = true
            if (queueUpInvalidate) {
                queueUpInvalidate = false
                render()
            }
        }
    }
    val resources: Resources get() = PESDK.getAppResource()

    protected val setupBlocks: MutableList<SetupInit<*>> = ArrayList()

    /**
     * Setup function where all variables are defined which bind to a OpenGl Context.
     *
     * @return true if no error occurred off false
     */
    @WorkerThread
    abstract fun glSetup(): Boolean

    @AnyThread
    open fun render() {
        // Throttles redraws to at most one per main thread round trip; further calls made
        // meanwhile collapse into a single queued render. The gate check and set are not atomic,
        // so two threads racing here can both pass.
        if (renderIdle) {
            renderIdle = false
            if (willDrawUi) {
                postInvalidateUi()
            }
            showState.callPreviewDirty()
            ThreadUtils.postToMainThread(postIdle)
        } else {
            queueUpInvalidate = true
        }
    }

    /**
     * This Function keeps the [imageToScreenUITransformation] up to date with
     * the world transformation of the show state.
     * It´s general used to display some objects in the screen (UI) space.
     *
     * @param showState The current show state
     */
    @MainThread
    open fun onWorldTransformationChanged(showState: EditorShowState) {
        // The obtained transformation is copied into the existing field and then recycled, so the
        // field object is reused rather than replaced.
        val worldTransformation = showState.obtainWorldTransformation()
        imageToScreenUITransformation.set(worldTransformation)
        worldTransformation.recycle()
    }

    /**
     * Motion events are ignored by default.
     */
    @MainThread
    override fun onMotionEvent(event: TransformedMotionEvent) {

    }

    /**
     * Override this Function for responding on a click Event.
     *
     * @param event The TransformedMotionEvent that´s related to this Tap.
     */
    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        return false
    }

    /**
     * Marker value meaning that a SetupInit has not run its initializer yet.
     */
    object UNINITIALIZED_VALUE

    /**
     * Each instance registers itself in setupBlocks, and the initializer runs again on every GL
     * re-initialization. Reading value before init returns the marker cast to T, which fails when
     * used as T.
     */
    protected inner class SetupInit<T : Any>(internal var initializer: () -> T) {

        private var _value: Any? = UNINITIALIZED_VALUE

        val value: T
            @Suppress("UNCHECKED_CAST")
            get() = _value as T

        init {
            // setupBlocks is a plain ArrayList, so registration is not synchronized against a draw
            // iterating it.
            setupBlocks.add(this)
        }

        fun init() {
            _value = initializer()
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

        override fun toString(): String = value.toString()
    }
}
