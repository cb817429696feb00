package ly.img.android.pesdk.backend.layer.base

import androidx.annotation.WorkerThread

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Base class for layer related to the screen and the size of the portView. To support
 * size change information ang natural size, see [GlLayerBase]
 *
 */
abstract class GlLayer(
        stateHandler: StateHandler
) : GlLayerBase(stateHandler) {
    private var needBlocksInit = true
    protected var needSetup = true
    /**
     * Kept only so that its callbacks reset the init and setup flags when the GL context is lost
     * or rebound.
     */
    private var glContextDestroyDetectionDummy: GlObject? = null

    val isSetupDone: Boolean
        get() = !needSetup
    var isIncomplete: Boolean = false
        private set

    /**
     * Drops the reference to the detection object when this layer is finalized.
     */
    protected fun finalize() {
        glContextDestroyDetectionDummy = null
    }

    override fun onActivated() {
        super.onActivated()
        // Activation and deactivation both change what is shown, so a redraw is requested either
        // way.
        render()
    }

    override fun onDeactivated() {
        super.onDeactivated()
        render()
    }

    /**
     * This Function will be call in the GlThread when the Gl Context loses it data
     */
    open fun onRebound() {
    }

    /**
     * This call can be used to tell the caller that this layer is
     * not completely drawn and needs to be redrawn.
     */
    fun flagAsIncomplete() {
        this.isIncomplete = true
    }

    /**
     * This Function will be call in the GlThread after the Gl Context is set up and active.
     */
    @WorkerThread
    protected open fun afterGlSetupDone() {}

    /**
     * Do not override this Function
     */
    @WorkerThread
    fun glDrawLayer(requested: Requested): Boolean {
        isIncomplete = false
        // Runs on the first draw and again after a context loss; the setup blocks are initialized
        // before glSetup so that glSetup can read their values.
        if (needBlocksInit) {
            needBlocksInit = false
            needSetup = true
            glContextDestroyDetectionDummy = object : GlObject() {
                override fun onRelease() {
                    this@GlLayer.needBlocksInit = true
                    this@GlLayer.needSetup = true
                }

                override fun onRebound() {
                    super.onRebound()
                    this@GlLayer.needBlocksInit = true
                    this@GlLayer.needSetup = true
                    // The flags are reset before the subclass hook runs, so the hook sees the
                    // layer as needing setup.
                    this@GlLayer.onRebound()
                }
            }
            for (b in setupBlocks) {
                b.init()
            }
        }

        if (needSetup) {
            // A failed setup keeps needSetup true, so it is retried on the next draw;
            // afterGlSetupDone runs only after a setup that succeeds.
            needSetup = !glSetup()
            if (!needSetup) {
                afterGlSetupDone()
            }
        }
        if (!needSetup) {
            onDrawLayer(requested)

            // False if onDrawLayer flagged this pass as incomplete, or if setup has not succeeded
            // yet.
            return !isIncomplete;
        } else {
            return false
        }
    }

    /**
     * This is the draw Function.
     */
    @WorkerThread
    protected abstract fun onDrawLayer(requested: Requested)

}
