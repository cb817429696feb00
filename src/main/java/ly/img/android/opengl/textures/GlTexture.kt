package ly.img.android.opengl.textures

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlObject

/**
 * A texture in the current GL context. Its name is created lazily on first use and freed on
 * [onRelease]; the next use creates it again.
 */
abstract class GlTexture : GlObject() {

  /**
   * The size of the texture in pixels.
   */
  @Volatile
  var width: Int = 0
    /**
     * Volatile, since GlSurfaceTexture.setSize may write it from another thread.
     */
    protected set

  @Volatile
  var height: Int = 0
    protected set

  /**
   * True if sampling needs `samplerExternalOES`.
   */
  open val isExternalTexture: Boolean = false

  protected open val textureTarget: Int
    get() = GLES20.GL_TEXTURE_2D

  /**
   * The GL name of the texture, or [NO_TEXTURE].
   */
  protected var textureHandle = NO_TEXTURE
    private set

  private var minFilter = GLES20.GL_LINEAR
  private var magFilter = GLES20.GL_LINEAR
  /**
   * Clamp is the default because ES 2.0 requires it for non-power-of-two textures.
   */
  private var wrap = GLES20.GL_CLAMP_TO_EDGE

  fun isAttached(): Boolean = textureHandle != NO_TEXTURE

  /**
   * Sets the filter (e.g. GL_LINEAR, GL_NEAREST) and the wrap mode.
   */
  @JvmOverloads
  fun setBehave(filter: Int, wrap: Int = GLES20.GL_CLAMP_TO_EDGE) {
    minFilter = filter
    magFilter = filter
    this.wrap = wrap
    // While unattached, the values are applied on attach.
    if (isAttached()) {
      GLES20.glBindTexture(textureTarget, textureHandle)
      applyBehave()
    }
  }

  private fun applyBehave() {
    GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, minFilter)
    GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, magFilter)
    GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, wrap)
    GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, wrap)
  }

  /**
   * Creates the texture name in the current context if there is none yet, and returns it.
   */
  protected fun attach(): Int {
    if (!isAttached()) {
      val handles = IntArray(1)
      GLES20.glGenTextures(1, handles, 0)
      textureHandle = handles[0]
      // Bound before onAttach so that subclasses upload to this name.
      GLES20.glBindTexture(textureTarget, textureHandle)
      applyBehave()
      onAttach(textureHandle)
    }
    return textureHandle
  }

  /**
   * Called right after the texture name [handle] was created and bound in the current context.
   */
  open fun onAttach(handle: Int) {
  }

  /**
   * Binds the texture to texture unit [slot] and points the sampler uniform at it.
   */
  open fun bindTexture(uniformLocation: Int, slot: Int) {
    val handle = attach()
    // The unit is selected before the bind, so the texture lands on [slot].
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + slot)
    GLES20.glBindTexture(textureTarget, handle)
    GLES20.glUniform1i(uniformLocation, slot)
  }

  override fun onRelease() {
    if (isAttached()) {
      GLES20.glDeleteTextures(1, intArrayOf(textureHandle), 0)
    }
    textureHandle = NO_TEXTURE
  }

  override fun onRebound() {
    super.onRebound()
    // The name of a lost context is forgotten, not deleted; attach() creates a new one.
    textureHandle = NO_TEXTURE
  }

  companion object {
    /**
     * glGenTextures never returns 0.
     */
    const val NO_TEXTURE = 0
  }
}
