package ly.img.android.pesdk.backend.operator.rox.saver

import android.os.SystemClock
import kotlin.reflect.KProperty
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.models.Request

internal abstract class AbstractRoxSaver(private var saveOperation: RoxSaveOperation) : StateHandlerBindable {

    override var stateHandler: StateHandler = saveOperation.stateHandler

    var lowPriority: Boolean = false

    var isStarted = false
        private set
    @Volatile
    var isFinished = false
        private set

    private var iterationStep = 0

    private var previewTexture: GlTexture? = null

    fun updatePreviewTexture(glTexture: GlTexture) {
        previewTexture = glTexture
    }

    abstract fun startExport()
    abstract fun startChunkBench()

    /**
     * Returns the state of the export after processing this chunk
     */
    protected abstract fun processChunk(iterationStep: Int): ProcessResult

    abstract fun interruptChunkBench()

    abstract fun finishingExport()

    /**
     * This method is used to load a texture with the given part of the imageSource
     */
    fun requestTile(area: MultiRect, sampling: Float = 1f): GlTexture? {
        return RecyclerMark.obtain().let { pool ->
            val request = Request.obtainIn(pool).also { req ->
                req.setRegion(area)
                req.setIsPreviewMode(false)
                req.setSourceSampling(sampling)
            }
            // The pool, and the request inside it, is released right after the call, so the
            // request must not be kept.
            saveOperation.requestSourceAsTextureIfDone(request).also { pool.recycle() }
        }
    }

    /**
     * Not thread safe
     */
    fun doAChunkOfWork(): GlTexture? {
        // Initialisation runs once, on the first call: all SetupInit values are computed before
        // startExport, so startExport can already read them.
        if (!isStarted) {
            isStarted = true
            //TODO: how do we make sure that this iterationStep is reset if the operation will be reused?
            iterationStep = 0
            setupBlocks.forEach { it.init() }
            startExport()
        }

        startChunkBench()

        // At 10 fps this gives each call a 100 ms budget before control returns to the caller.
        val targetInterruptEnd = SystemClock.uptimeMillis() + 1000 / TARGET_PREVIEW_FPS

        // Runs at least one chunk per call. A low-priority saver stops after that one chunk, so it
        // never holds the thread for the full budget.
        do {
            val processRes = processChunk(iterationStep)

            when (processRes) {
                ProcessResult.DONE -> isFinished = true
                // The step advances only on PROCESSING; INIT_PHASE repeats the same step on the
                // next pass.
                ProcessResult.PROCESSING -> iterationStep++
                ProcessResult.INIT_PHASE -> isFinished = false
            }
        } while (!isFinished && !lowPriority && targetInterruptEnd >= SystemClock.uptimeMillis())

        interruptChunkBench()

        // finishingExport runs only in the call that saw DONE.
        if (isFinished) {
            finishingExport()
        }

        // Hands out the latest preview at most once; later calls return null until a new one is
        // set.
        return previewTexture.also {
            previewTexture = null
        }
    }


    object UNINITIALIZED_VALUE
    protected inner class SetupInit<T : Any>(internal var initializer: () -> T) {
        /**
         * Reading value before init() fails with a cast error, because the placeholder is not a T.
         */
        private var _value: Any? = UNINITIALIZED_VALUE

        init {
            setupBlocks.add(this)
        }

        @Suppress("UNCHECKED_CAST")
        val value: T
            get() = _value as T

        override fun toString(): String = value.toString()

        fun init() {
            _value = initializer()
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>) = value
    }

    /**
     * SetupInit instances register themselves here during construction.
     */
    private val setupBlocks = mutableListOf<SetupInit<*>>()

    protected enum class ProcessResult {
        INIT_PHASE, PROCESSING, DONE
    }

    companion object {
        /**
         * Target frame rate of the preview window while saving.
         * It regulates how many ms the saver is allowed to work without giving the ui thread time.
         */
        private const val TARGET_PREVIEW_FPS = 10
    }
}
