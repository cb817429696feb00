package ly.img.android.opengl.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import ly.img.android.opengl.canvas.GlObject

/**
 * The GL render thread: it owns an EGL context, kept current on a 1x1 pbuffer so GL works without a
 * window, and runs the queued events in order.
 */
class GLThread : Thread("GLThread") {
  /**
   * Unbounded and thread-safe, so events may be queued from any thread. The loop blocks on it
   * while it is empty.
   */
  private val eventQueue = LinkedBlockingQueue<Runnable>()

  @Volatile
  var isTerminating = false
    private set

  // Nullable: EGL14's EGL_NO_* constants are set by its native class init, which a host may lack.
  var eglDisplay: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    private set
  var eglConfig: EGLConfig? = null
    private set
  var eglContext: EGLContext? = EGL14.EGL_NO_CONTEXT
    private set
  private var pbufferSurface: EGLSurface? = EGL14.EGL_NO_SURFACE

  /**
   * Queues [event] to run on this thread after the events queued before it.
   */
  fun queueEvent(event: Runnable) {
    eventQueue.add(event)
  }

  /**
   * Ends the thread once the events queued so far have run, then releases the EGL context. Returns at once.
   */
  fun terminate() {
    isTerminating = true
    // The stop runs as an event, so everything queued before it still runs. `running` is then only
    // written on this thread.
    queueEvent { running = false }
  }

  private var running = true

  /**
   * The render thread before this one; its context is released before this one is made, so the
   * GL objects never belong to two contexts at once.
   */
  private var previousThread: GLThread? = lastThread.also { lastThread = this }

  override fun run() {
    // Waits until the previous thread has left its loop and released its context in its finally
    // block.
    previousThread?.join()
    // Drops the reference so the finished thread is not kept alive.
    previousThread = null
    initEGL()
    try {
      while (running) {
        try {
          eventQueue.take().run()
        } catch (e: Exception) {
          // A failing event is logged and the loop goes on. An Error still ends the thread.
          Log.e("GLThread", "GL event failed", e)
        }
      }
    } finally {
      // Runs however the loop ends, so the next thread starts only after this context is released.
      releaseEGL()
    }
  }

  private fun initEGL() {
    val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    val version = IntArray(2)
    EGL14.eglInitialize(display, version, 0, version, 1)
    // EGL_RECORDABLE_ANDROID asks for a config whose surfaces can feed a video encoder.
    val attributes = intArrayOf(
      EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
      EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
    )
    val configs = arrayOfNulls<EGLConfig>(1)
    val count = IntArray(1)
    // Takes at most one config, the first match.
    EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)
    val config = configs[0]
    val context = EGL14.eglCreateContext(
      display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
    )
    // A 1x1 pbuffer is enough to make the context current without a window.
    val surface = EGL14.eglCreatePbufferSurface(display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
    EGL14.eglMakeCurrent(display, surface, surface, context)
    eglDisplay = display
    eglConfig = config
    eglContext = context
    pbufferSurface = surface
  }

  /**
   * Makes the pbuffer current again, e.g. after drawing into a window.
   */
  fun makePbufferCurrent() {
    EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext)
  }

  /**
   * Builds the context anew after it was lost; the GL objects drop their stale names.
   */
  fun rebuildContext() {
    destroyContext()
    initEGL()
    // The old names belong to the lost context, so the objects forget them instead of deleting
    // them. Each one is created again on its next use.
    GlObject.reboundAll()
  }

  private fun destroyContext() {
    // Unbinds first, because EGL defers destroying a surface or context while it is current.
    EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
    EGL14.eglDestroySurface(eglDisplay, pbufferSurface)
    EGL14.eglDestroyContext(eglDisplay, eglContext)
  }

  private fun releaseEGL() {
    val display = eglDisplay
    // The objects free their names while the context is still current.
    GlObject.releaseAll()
    destroyContext()
    // Terminated last, after the objects and the context are gone.
    EGL14.eglTerminate(display)
    eglContext = EGL14.EGL_NO_CONTEXT
    eglDisplay = EGL14.EGL_NO_DISPLAY
  }

  private companion object {
    /**
     * An Android EGL extension attribute that EGL14 does not define.
     */
    const val EGL_RECORDABLE_ANDROID = 0x3142

    /**
     * Written by each new GLThread as it is constructed, possibly on another thread than the one
     * that reads it next.
     */
    @Volatile
    var lastThread: GLThread? = null
  }
}
