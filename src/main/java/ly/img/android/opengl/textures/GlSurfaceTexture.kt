package ly.img.android.opengl.textures

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean

/**
 * An external (OES) texture fed through a [Surface], e.g. by a video decoder on another thread.
 * New frames are latched on the GL thread when the texture is bound after [invalidateSurface].
 */
open class GlSurfaceTexture(width: Int, height: Int) : GlTexture() {

  init {
    this.width = width
    this.height = height
  }

  override val isExternalTexture: Boolean = true

  override val textureTarget: Int
    get() = GLES11Ext.GL_TEXTURE_EXTERNAL_OES

  @Volatile
  var surfaceTexture: SurfaceTexture? = null
    private set

  /**
   * The surface to draw into; null until the texture is attached in a GL context.
   */
  @Volatile
  var surface: Surface? = null
    private set

  /**
   * Set on the producer's thread and cleared on the GL thread. compareAndSet latches each
   * invalidation once.
   */
  private val isSurfaceDirty = AtomicBoolean(false)

  override fun onAttach(handle: Int) {
    super.onAttach(handle)
    // The SurfaceTexture is tied to the GL name in the current context, so the surface exists only
    // after attach.
    surfaceTexture = SurfaceTexture(handle).also {
      it.setDefaultBufferSize(width, height)
      surface = Surface(it)
    }
  }

  /**
   * Sets the size of the frames; callable from any thread.
   */
  @Synchronized
  fun setSize(width: Int, height: Int) {
    this.width = width
    this.height = height
    // Applies to the buffers the producer dequeues from now on.
    surfaceTexture?.setDefaultBufferSize(width, height)
  }

  /**
   * Marks that a new frame was drawn to the surface; it is latched on the next bind.
   */
  fun invalidateSurface() {
    isSurfaceDirty.set(true)
  }

  override fun bindTexture(uniformLocation: Int, slot: Int) {
    super.bindTexture(uniformLocation, slot)
    if (isSurfaceDirty.compareAndSet(true, false)) {
      // Runs on the GL thread with the context current and the texture bound. Only the newest
      // queued frame is latched.
      surfaceTexture?.updateTexImage()
    }
  }

  override fun onRelease() {
    releaseSurface()
    super.onRelease()
  }

  override fun onRebound() {
    // The old SurfaceTexture belongs to the lost context. A new surface is made on the next
    // attach, so producers must fetch it again.
    releaseSurface()
    super.onRebound()
  }

  /**
   * Synchronized with setSize, so the buffer size is not set on a released texture.
   */
  @Synchronized
  private fun releaseSurface() {
    surface?.release()
    surface = null
    surfaceTexture?.release()
    surfaceTexture = null
  }
}
