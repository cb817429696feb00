package ly.img.android.opengl.egl

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * A [SurfaceView] of the editor that draws with GL on the shared render thread: each [render]
 * request makes its window current, runs the setup until it succeeds, draws with [onDrawGl] and
 * shows the frame. Drawing stops while the editor is paused, unless [allowBackgroundRender].
 */
abstract class GLSurfaceView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr), StateHandlerContext {

  /**
   * The StateHandler found in the view context, or a new one in edit mode.
   */
  override val stateHandler: StateHandler = if (isInEditMode) {
    // In edit mode there is no editor activity to search, so a new StateHandler is made.
    StateHandler(context)
  } else {
    try {
      StateHandler.findInViewContext(context)
    } catch (ex: StateHandler.StateHandlerNotFoundException) {
      throw RuntimeException("This view need an ImgLyActivity")
    }
  }

  protected val showState: EditorShowState = stateHandler.getStateModel(EditorShowState::class.java)

  protected var uiDensity: Float = resources.displayMetrics.density

  /**
   * Flag which indicates whether the view is attached to window or not.
   */
  var isAttached = false
    private set

  /**
   * If true, frames are drawn while paused or without a window too (into the render thread's
   * pbuffer), e.g. while an export renders through this view.
   */
  open val allowBackgroundRender: Boolean
    get() = false

  @Volatile
  private var isPaused = false
  private var needSetup = true
  private var currentThread: GLThread? = null
  private val eglSurfaceHandler = EGLSurfaceHandler().also { it.uiSurface = this }
  private val renderRequested = AtomicBoolean(false)
  private val renderInQueue = AtomicBoolean(false)

  @WorkerThread
  abstract fun glSetup(): Boolean

  @WorkerThread
  abstract fun onDrawGl()

  private fun getThread(): GLThread {
    val old = currentThread
    // A terminating or dead thread is replaced, not reused.
    return if (old != null && old.isAlive && !old.isTerminating) {
      old
    } else {
      // A new render thread has a new context, so the setup runs again.
      needSetup = true
      ThreadUtils.getGlRender().also { currentThread = it }
    }
  }

  /**
   * Requests a frame. At most one draw is queued, plus one follow-up for requests made meanwhile;
   * [force] drops the pending state and queues a draw now.
   */
  @AnyThread
  open fun render(force: Boolean) {
    if (force) {
      // Clears pending flags, which can stay set after draws skipped while paused.
      renderRequested.set(false)
      renderInQueue.set(false)
    }
    // The first request queues the draw; requests before it runs only set renderInQueue.
    if (renderRequested.getAndSet(true)) {
      renderInQueue.set(true)
    } else {
      getThread().queueEvent(drawRunnable)
    }
  }

  private val drawRunnable = Runnable {
    // The request is cleared before drawing, so a request made during the draw queues a new one.
    if (renderRequested.compareAndSet(true, false)) {
      // While paused, enable is not called and the window is not touched.
      val hasWindow = !isPaused && eglSurfaceHandler.enable()
      if (hasWindow || allowBackgroundRender) {
        if (needSetup) {
          // A false result keeps needSetup set, so the setup runs again.
          needSetup = !glSetup()
        }
        if (needSetup) {
          eglSurfaceHandler.disable()
          // Setup is retried with the next draw.
          render(false)
        } else {
          onDrawGl()
          if (hasWindow) {
            eglSurfaceHandler.swapBuffers()
          }
          eglSurfaceHandler.disable()
          // Requests made while the draw was queued give exactly one more frame.
          if (renderInQueue.compareAndSet(true, false)) {
            render(false)
          }
        }
      }
    }
  }

  @CallSuper
  protected open fun onAttachedToUI(stateHandler: StateHandler) {
  }

  @CallSuper
  protected open fun onDetachedFromUI(stateHandler: StateHandler) {
  }

  @CallSuper
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    isAttached = true
    onAttachedToUI(stateHandler)
    // Registered after onAttachedToUI and unregistered before onDetachedFromUI, in mirror order.
    stateHandler.registerSettingsEventListener(this)
  }

  @CallSuper
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    isAttached = false
    stateHandler.unregisterSettingsEventListener(this)
    onDetachedFromUI(stateHandler)
  }

  /**
   * Called on [EditorShowState.PAUSE]: frames are no longer drawn, unless [allowBackgroundRender].
   */
  protected open fun onPauseEvent() {
    isPaused = true
  }

  /**
   * Called on [EditorShowState.RESUME]: drawing goes on with a new frame.
   */
  protected open fun onResumeEvent() {
    isPaused = false
    // Forced, since a draw skipped while paused may have left the flags set.
    render(true)
  }
}
