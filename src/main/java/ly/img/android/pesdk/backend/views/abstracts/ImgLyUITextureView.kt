/*
 * Base texture view whose GL drawing runs on a render thread taken from ThreadUtils. render()
 * queues drawRunnable, and two atomic flags merge repeated requests. The runnable enables the EGL
 * surface, runs any pending setup (SetupInit blocks, then glSetup), calls onDrawGl and swaps
 * buffers. If the render thread has died, a new one is fetched and all setup is marked pending
 * again. Attaching to the window triggers a first render and registers the view as a settings
 * listener, and detaching unregisters it.
 */
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KProperty
import ly.img.android.opengl.egl.EGLSurfaceHandler
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.utils.ThreadUtils

abstract class ImgLyUITextureView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr), StateHandlerContext {

  /**
   * The StateHandler found in the view context, or a new one in edit mode.
   */
  override val stateHandler = if (isInEditMode) {
    StateHandler(context)
  } else {
    try {
      StateHandler.findInViewContext(context)
    } catch (ex: StateHandler.StateHandlerNotFoundException) {
      // Outside edit mode the view cannot work without a StateHandler from its context, so
      // construction fails.
      throw RuntimeException("This view need an ImgLyActivity")
    }
  }

  /**
   * Flag which indicates whether the view is attached to window or not.
   */
  var isAttached = false
  /**
   * The current Ui density
   */
  protected var uiDensity: Float = 0F
  /**
   * The showState of the current Editor
   * @see [EditorShowState]
   */
  protected var showState: EditorShowState
  /**
   * Flag which indicates whether the GL context needs to be setup or not.
   */
  private var needSetup = false
  /**
   * Flag which indicates whether needs init the GroundBlocks or not.
   * @see SetupInit
   */
  private var needBlocksInit = false
  /**
   * The current GL Thread
   * @see [GLThread]
   */
  private var currentThread: GLThread? = null
  /**
   * The EglSurfaceHandler helps to manage the EGL context and the drawing onto the surface.
   * @see [EGLSurfaceHandler]
   */
  private val eglSurfaceHandler = EGLSurfaceHandler()
  /**
   * Set when a draw is queued and cleared when drawRunnable starts. A render() call made while it
   * is set only marks renderInQueue.
   */
  private val renderRequested = AtomicBoolean(false)
  /**
   * Records a request that arrived while a draw was pending, so one more frame follows a
   * successful draw.
   */
  private val renderInQueue = AtomicBoolean(false)
  /**
   * Filled by each SetupInit constructor and initialized on the GL thread before glSetup.
   */
  private val setupBlocks = ArrayList<SetupInit<*>>()


  init {
    this.uiDensity = resources.displayMetrics.density
    this.showState = stateHandler.getStateModel(EditorShowState::class.java)
    needSetup = true
    this.needBlocksInit = true

    eglSurfaceHandler.uiSurface = this
  }

  private fun getThread(): GLThread {
    val old = currentThread
    val newThread = if (old != null && old.isAlive) {
      old
    } else {
      null
    }
    // A new thread has none of the earlier setup, so both flags are reset to rerun the blocks and
    // glSetup there.
    return newThread ?: let {
      needBlocksInit = true
      needSetup = true
      ThreadUtils.getGlRender().also {
        currentThread = it
      }
    }
  }

  @WorkerThread
  private fun doSetup(): Boolean {
    // Once setup has succeeded this returns true. Until then, glSetup is retried on every draw,
    // while blocks run only when needBlocksInit is set.
    return if (!needSetup) {
      true
    } else {
      if (needBlocksInit) {
        needBlocksInit = false
        setupBlocks.forEach { it.init() }
      }

      val success = glSetup()
      needSetup = !success
      success
    }
  }

  @AnyThread
  fun render() {
    // For example, the first call sees false and queues drawRunnable. A second call before that
    // draw starts sees true and only sets renderInQueue.
    val old = renderRequested.getAndSet(true)
    if (old) {
      renderInQueue.set(true)
    } else {
      val thread = getThread()
      thread.queueEvent(drawRunnable)
    }
  }

  private val drawRunnable: Runnable = Runnable {
    // Clearing the flag first means render() calls made during this draw queue a new event.
    if (renderRequested.compareAndSet(true, false)) {
      if (eglSurfaceHandler.enable()) {
        val isSetupDone = doSetup()
        // Setup failed, so another draw is queued to retry it.
        if (!isSetupDone) {
          render()
        } else {
          onDrawGl()
          eglSurfaceHandler.swapBuffers()
          eglSurfaceHandler.disable()
          if (renderInQueue.compareAndSet(true, false)) {
            render()
          }

        }
      } else {
        // The surface could not be enabled. The draw is retried only while the view is attached,
        // and otherwise the request is dropped.
        if (isAttached) {
          render()
        }
      }
    }
  }

  protected fun finalize() {
    eglSurfaceHandler.uiSurface = null
  }

  @WorkerThread
  abstract fun glSetup(): Boolean

  @WorkerThread
  abstract fun onDrawGl()

  /**
   * @param initializer Initializes the value of the property
   */
  protected inner class SetupInit<T : Any>(initializer: () -> T) {
    internal var initializer: () -> T = initializer

    private var _value: Any? = UNINITIALIZED_VALUE

    init {
      // Registering here lets doSetup initialize this value before glSetup, and again after a
      // thread change.
      setupBlocks.add(this)
    }

    val value: T
      get() {
        @Suppress("UNCHECKED_CAST")
        return _value as T
      }

    override fun toString(): String = value.toString()

    /**
     * Initializes the value by calling [initializer].
     */
    fun init() {
      _value = initializer()
    }


    // Allows use as a property delegate with by, which returns the value computed during setup.
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
      return value
    }
  }

  @CallSuper
  protected open fun onAttachedToUI(stateHandler: StateHandler?) {
    render()
  }

  @CallSuper
  protected open fun onDetachedFromUI(stateHandler: StateHandler) {
  }

  @CallSuper
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    // Runs before isAttached is set, and its render() only queues work on the GL thread.
    onAttachedToUI(stateHandler)

    isAttached = true
    stateHandler.registerSettingsEventListener(this)
  }

  @CallSuper
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()

    isAttached = false
    stateHandler.unregisterSettingsEventListener(this)

    onDetachedFromUI(stateHandler)
  }

  internal fun onEditorResume() {
    post(Runnable {
      // Clearing both flags lets render() queue a fresh draw even if an earlier request is still
      // marked pending.
      renderRequested.set(false)
      renderInQueue.set(false)
      render()
    })
  }


  object UNINITIALIZED_VALUE

  companion object {
    private const val TAG = "ImgLyUITextureView"
  }

}
