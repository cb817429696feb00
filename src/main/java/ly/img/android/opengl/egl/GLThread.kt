package ly.img.android.opengl.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue

/**
 * The GL render thread: it owns an EGL context, kept current on a 1x1 pbuffer so GL works without a
 * window, and runs the queued events in order.
 */
class GLThread : Thread("GLThread") {
  private val eventQueue = LinkedBlockingQueue<Runnable>()

  @Volatile
  var isTerminating = false
    private set

  var eglDisplay: EGLDisplay? = null
    private set
  var eglConfig: EGLConfig? = null
    private set
  var eglContext: EGLContext? = null
    private set
  private var pbufferSurface: EGLSurface? = null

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
    queueEvent { running = false }
  }

  private var running = true

  override fun run() {
    initEGL()
    try {
      while (running) {
        try {
          eventQueue.take().run()
        } catch (e: Exception) {
          Log.e("GLThread", "GL event failed", e)
        }
      }
    } finally {
      releaseEGL()
    }
  }

  private fun initEGL() {
    val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    val version = IntArray(2)
    EGL14.eglInitialize(display, version, 0, version, 1)
    val attributes = intArrayOf(
      EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
      EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
    )
    val configs = arrayOfNulls<EGLConfig>(1)
    val count = IntArray(1)
    EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)
    val config = configs[0]
    val context = EGL14.eglCreateContext(
      display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
    )
    val surface = EGL14.eglCreatePbufferSurface(display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
    EGL14.eglMakeCurrent(display, surface, surface, context)
    eglDisplay = display
    eglConfig = config
    eglContext = context
    pbufferSurface = surface
  }

  private fun releaseEGL() {
    val display = eglDisplay
    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
    EGL14.eglDestroySurface(display, pbufferSurface)
    EGL14.eglDestroyContext(display, eglContext)
    EGL14.eglTerminate(display)
    eglContext = null
    eglDisplay = null
  }

  private companion object {
    const val EGL_RECORDABLE_ANDROID = 0x3142
  }
}
