package ly.img.android.pesdk.backend.operator.preview

import androidx.annotation.WorkerThread
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.utils.CallSet

/**
 * One step of the [GlOperator] chain: it renders the texture of the step before into its own
 * result, for a stage of the size it was given.
 */
abstract class GlOperation : GlObject(), StateHandlerBindable {
  override lateinit var stateHandler: StateHandler

  protected var stageWidth = 0
    private set
  protected var stageHeight = 0
    private set

  private var callback: Callback? = null

  /**
   * Only stores the size; a render that runs before the first call sees a stage of 0 x 0.
   */
  fun setSize(width: Int, height: Int) {
    stageWidth = width
    stageHeight = height
  }

  fun setCallback(callback: Callback?) {
    this.callback = callback
  }

  /**
   * Renders [texture] and returns the result for the next operation.
   */
  @WorkerThread
  abstract fun render(texture: GlTexture?): GlTexture?

  /**
   * Tells the operator that the result of this operation has to be rendered again.
   */
  protected open fun flagAsDirty() {
    // Without a callback, the dirty flag is dropped and nothing is told to render this result
    // again.
    callback?.onDirtyFlag(this)
  }

  interface Callback {
    fun onDirtyFlag(operation: GlOperation)
  }
}

/**
 * The last operation of a chain, which can draw its result to the screen.
 */
abstract class GlScreenOperation : GlOperation() {
  /**
   * The one-argument render below passes true, so a chain calling GlOperation.render on this
   * operation always draws to the screen.
   */
  @WorkerThread
  abstract fun render(texture: GlTexture?, renderToScreen: Boolean): GlTexture?

  @WorkerThread
  override fun render(texture: GlTexture?): GlTexture? = render(texture, true)
}

/**
 * The operations of a [GlOperator], in render order.
 */
class GlOperatorClosure : CallSet<GlOperation>()
