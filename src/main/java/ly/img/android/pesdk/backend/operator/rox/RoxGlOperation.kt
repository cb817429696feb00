package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.operator.rox.models.RequestI
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.models.ResultI
import ly.img.android.pesdk.backend.operator.rox.models.SourceResultI

/**
 * With this Operation derivative, you can implement your own Backend Rendering Operation.
 *
 * Implement [doOperation] and return the rendered texture, which is then
 * written into the [ResultI].
 */
abstract class RoxGlOperation : RoxOperation() {
    /**
     * Is set to true on [requestSourceAnswer]
     * if the [SourceResultI] is incomplete, or by [flagAsIncomplete].
     */
    var isIncomplete: Boolean = false
        private set

    /**
     * Flag this operation as incomplete
     */
    fun flagAsIncomplete() {
        isIncomplete = true
    }

    /**
     * Start the GL Operation initialization
     */
    override fun setup() {
        glSetup()
    }

    /**
     * Initializes the operation, called from [setup].
     */
    protected open fun glSetup(): Boolean {
        return true
    }

    override fun requestSourceAsTextureOrNull(requestI: RequestI): GlTexture? {
        return super.requestSourceAsTextureOrNull(requestI)
    }

    override fun requestSourceAnswer(requestI: RequestI): SourceResultI {
        val sourceResult = super.requestSourceAnswer(requestI)
        if (!sourceResult.isComplete) {
            // Once set, the flag stays true until the next run, so one incomplete source marks the
            // whole result incomplete.
            isIncomplete = true
        }
        return sourceResult
    }

    override fun doOperation(requested: Requested, result: ResultI) {
        // Reset before each run so a previous incomplete source does not carry over.
        isIncomplete = false
        // A null texture leaves the existing result in place; completeness is still set.
        doOperation(requested)?.let { result.setResult(it) }
        // Read after rendering, since source requests or flagAsIncomplete during the run can set
        // the flag.
        result.isComplete = !isIncomplete
    }

    /**
     * Does this operation.
     */
    protected abstract fun doOperation(requested: Requested): GlTexture?

    // -------------------------------------------------------------------------------
    // ---------------------------------- Object -------------------------------------
    // -------------------------------------------------------------------------------
    override fun toString(): String {
        return "RoxGlOperation{" + "id=" + javaClass.name + '}'
    }
}
