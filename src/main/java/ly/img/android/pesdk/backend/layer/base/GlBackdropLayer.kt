package ly.img.android.pesdk.backend.layer.base

import android.opengl.GLES20

import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Base layer that draws the backdrop texture before its own content.
 */
abstract class GlBackdropLayer(
    stateHandler: StateHandler
) : GlLayerBase(stateHandler) {
    private var needBlocksInit: Boolean = true
    private var needSetup = true
    private var fullStage: GlShape? = null
    private var shapeDraw: GlProgramShapeDraw? = null
    /**
     * Kept only so that its onRelease and onRebound callbacks reset the init and setup flags when
     * the GL context is lost or rebound; nothing draws with it.
     */
    private var glContextDestroyDetectionDummy: GlObject? = null
    var isIncomplete: Boolean = false
        private set

    /**
     * Setup function where all variables are defined which bind to a OpenGl Context.
     *
     * @return true if no error occurred off false
     */
    @CallSuper
    override fun glSetup(): Boolean {
        // Both objects bind to the current GL context, so they are recreated on every setup pass
        // instead of once in the constructor.
        fullStage = GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, true)
        shapeDraw = GlProgramShapeDraw()
        return true
    }

    /**
     * This call can be used to tell the caller that this layer is
     * not completely drawn and needs to be redrawn.
     */
    fun flagAsIncomplete() {
        this.isIncomplete = true
    }

    /**
     * @return true if this layer needs a backdrop
     */
    abstract fun needBackdrop(): Boolean

    /**
     * Do not override this Function
     */
    @WorkerThread
    fun glDrawLayer(requested: Requested, backgroundTexture: GlTexture?): Boolean {
        // Reset on every draw, so a flag raised by onDrawLayer only affects the result of this
        // pass.
        isIncomplete = false
        // Runs on the first draw and again after the context is released or rebound; the setup
        // blocks are initialized before glSetup so that glSetup can read their values.
        if (needBlocksInit) {
            needBlocksInit = false
            needSetup = true
            glContextDestroyDetectionDummy = object : GlObject() {
                override fun onRelease() {
                    this@GlBackdropLayer.needBlocksInit = true
                    this@GlBackdropLayer.needSetup = true
                }

                override fun onRebound() {
                    super.onRebound()
                    this@GlBackdropLayer.needBlocksInit = true
                    this@GlBackdropLayer.needSetup = true
                }
            }
            for (b in setupBlocks) {
                b.init()
            }
        }

        if (needSetup) {
            // A failed setup leaves needSetup true, so the next draw tries again and this one
            // returns false without drawing.
            needSetup = !glSetup()
        }
        if (!needSetup) {
            // Canvas mode 16 enables drawing of the backdrop texture
            if (showState.hasCanvasMode(16) && backgroundTexture != null) {
                fullStage!!.enable(shapeDraw!!)
                shapeDraw!!.setUniformImage(backgroundTexture)
                // Four vertices as a triangle strip cover the whole viewport shape.
                GLES20.glDrawArrays(
                    GLES20.GL_TRIANGLE_STRIP,
                    0,
                    4
                )
                fullStage!!.disable()
            }

            onDrawLayer(requested, backgroundTexture)

            // False when onDrawLayer called flagAsIncomplete, which tells the caller to redraw.
            return !isIncomplete
        } else {
            return false
        }
    }

    /**
     * This is the draw Function.
     *
     * @param backgroundTexture the backdrop texture, may be null
     */
    protected abstract fun onDrawLayer(requested: Requested, backgroundTexture: GlTexture?)
}
