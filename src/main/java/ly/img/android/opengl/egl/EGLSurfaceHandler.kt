package ly.img.android.opengl.egl

import android.opengl.EGL14
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Makes the window of a view the target of the GL render thread: a [TextureView] once its surface
 * texture is available, or a [SurfaceView] while its surface exists. Without a window, the thread's
 * pbuffer stays current.
 */
class EGLSurfaceHandler {

  /**
   * The view whose window gets the EGL surface.
   */
  var uiSurface: View? = null
    set(value) {
      (field as? SurfaceView)?.holder?.removeCallback(holderCallback)
      // The callback moves to the new holder, so a replaced SurfaceView no longer changes the
      // flags.
      field = value
      (value as? SurfaceView)?.holder?.addCallback(holderCallback)
    }

  @Volatile
  private var hasHolderSurface = false
  @Volatile
  private var holderSurfaceGeneration = 0
  private var window: Any? = null
  private var windowGeneration = 0
  private var eglSurface: EGLSurface? = EGL14.EGL_NO_SURFACE
  private var eglThread: GLThread? = null

  private val holderCallback = object : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
      // Lets enable see a new surface on the same view, which needs a new EGL surface.
      holderSurfaceGeneration++
      hasHolderSurface = true
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
      hasHolderSurface = false
      // The window goes away when this returns, so its EGL surface is released first.
      val thread = eglThread ?: return
      // A thread that is not alive cannot run the event, so nothing is awaited.
      if (thread.isAlive) {
        val released = CountDownLatch(1)
        thread.queueEvent(Runnable {
          releaseSurface()
          released.countDown()
        })
        // Waits at most a second on this thread; after that the callback returns whether the
        // surface was released or not.
        released.await(RELEASE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
      }
    }
  }

  /**
   * Makes the view's window current on this GL thread and sets the viewport to the view's size.
   *
   * @return false if there is no window to draw into.
   */
  fun enable(): Boolean {
    // Only a GLThread has the display, config and context this needs.
    val thread = Thread.currentThread() as? GLThread ?: return false
    val view = uiSurface
    val newWindow: Any? = when (view) {
      is TextureView -> if (view.isAvailable) view.surfaceTexture else null
      is SurfaceView -> if (hasHolderSurface) view else null
      else -> null
    }
    if (newWindow == null) {
      // No window: the old surface is dropped too, not kept for a window that may be gone.
      releaseSurface()
      return false
    }
    if (thread !== eglThread) {
      // The surface of another context died with it.
      eglSurface = EGL14.EGL_NO_SURFACE
      eglThread = thread
    }
    // A new surface when the window object changed, the holder surface was made anew, or none
    // exists.
    if (newWindow !== window || windowGeneration != holderSurfaceGeneration || eglSurface == EGL14.EGL_NO_SURFACE) {
      releaseSurface()
      // Creation can fail and give EGL_NO_SURFACE; the check below then returns false.
      eglSurface = EGL14.eglCreateWindowSurface(
        thread.eglDisplay, thread.eglConfig, newWindow, intArrayOf(EGL14.EGL_NONE), 0
      )
      window = newWindow
      windowGeneration = holderSurfaceGeneration
    }
    if (eglSurface == EGL14.EGL_NO_SURFACE ||
      !EGL14.eglMakeCurrent(thread.eglDisplay, eglSurface, eglSurface, thread.eglContext)
    ) {
      return false
    }
    // view is not null here, since newWindow came from it.
    GLES20.glViewport(0, 0, view!!.width, view.height)
    return true
  }

  /**
   * Shows what was drawn since [enable]. A lost context is built anew on the thread.
   */
  fun swapBuffers(): Boolean {
    val thread = eglThread ?: return false
    val swapped = EGL14.eglSwapBuffers(thread.eglDisplay, eglSurface)
    // Only context loss rebuilds the context; other failures just return false.
    if (!swapped && EGL14.eglGetError() == EGL14.EGL_CONTEXT_LOST) {
      eglSurface = EGL14.EGL_NO_SURFACE
      thread.rebuildContext()
    }
    return swapped
  }

  /**
   * Makes the thread's pbuffer current again; the context stays alive.
   */
  fun disable() {
    eglThread?.makePbufferCurrent()
  }

  private fun releaseSurface() {
    val thread = eglThread
    if (thread != null && eglSurface != EGL14.EGL_NO_SURFACE) {
      // The pbuffer is made current first, so the surface is not current when destroyed.
      thread.makePbufferCurrent()
      EGL14.eglDestroySurface(thread.eglDisplay, eglSurface)
    }
    eglSurface = EGL14.EGL_NO_SURFACE
    window = null
  }

  private companion object {
    const val RELEASE_TIMEOUT_MS = 1000L
  }
}
