package ly.img.android.opengl

import android.opengl.GLES20
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import ly.img.android.opengl.canvas.GlObject
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20

/**
 * Test stand-in for the GPU's state: Robolectric's GLES20 shadow extended to keep the bound frame
 * buffer and the viewport, to note draws and deleted names, and to read back pixels whose grey
 * is their GL row.
 */
@Implements(GLES20::class)
class GlStateShadow : ShadowGLES20() {
  /**
   * GLES20 calls are static, so the recorded state lives here and is shared by every thread.
   * Writers take the companion's lock, and setUp() must call reset() so nothing carries over
   * between tests.
   */
  companion object {
    /**
     * Written on the render thread and read by test code, and glBindFramebuffer writes it without
     * the lock.
     */
    @Volatile @JvmStatic var frameBuffer = 0
    @JvmStatic val viewport = IntArray(4)
    /** The frame buffer and viewport of each draw call. */
    @JvmStatic val draws = ArrayList<IntArray>()
    /**
     * Holds strings such as "texture 5" and "frame buffer 3", so both kinds of name fit one set.
     * Only the name at offset is noted.
     */
    @JvmStatic val deleted = HashSet<String>()
    /** The texture attached to each frame buffer. */
    @JvmStatic val attachments = HashMap<Int, Int>()

    @JvmStatic fun reset() = synchronized(this) {
      frameBuffer = 0
      viewport.fill(0)
      draws.clear()
      deleted.clear()
      attachments.clear()
    }

    @Implementation @JvmStatic
    fun glBindFramebuffer(target: Int, framebuffer: Int) {
      frameBuffer = framebuffer
    }

    @Implementation @JvmStatic
    fun glViewport(x: Int, y: Int, width: Int, height: Int) = synchronized(this) {
      viewport[0] = x; viewport[1] = y; viewport[2] = width; viewport[3] = height
    }

    /**
     * Keyed by the frame buffer bound at the time of the call, so the bind must come before the
     * attach for a lookup by frame buffer to find the texture.
     */
    @Implementation @JvmStatic
    fun glFramebufferTexture2D(target: Int, attachment: Int, textarget: Int, texture: Int, level: Int) =
      synchronized(this) { attachments[frameBuffer] = texture }

    @Implementation @JvmStatic
    fun glGetIntegerv(pname: Int, params: IntArray, offset: Int) = synchronized(this) {
      when (pname) {
        GLES20.GL_FRAMEBUFFER_BINDING -> params[offset] = frameBuffer
        // Other pnames leave params untouched.
        GLES20.GL_VIEWPORT -> viewport.copyInto(params, offset)
      }
    }

    @Implementation @JvmStatic
    fun glDrawArrays(mode: Int, first: Int, count: Int) = synchronized(this) {
      // Each entry is [frame buffer, x, y, width, height], e.g. [7, 0, 0, 64, 32] for a 64x32
      // texture's frame buffer.
      draws.add(intArrayOf(frameBuffer) + viewport)
    }

    @Implementation @JvmStatic
    fun glDeleteTextures(n: Int, textures: IntArray, offset: Int) = synchronized(this) {
      deleted.add("texture ${textures[offset]}")
    }

    @Implementation @JvmStatic
    fun glDeleteFramebuffers(n: Int, framebuffers: IntArray, offset: Int) = synchronized(this) {
      deleted.add("frame buffer ${framebuffers[offset]}")
    }

    @Implementation @JvmStatic
    fun glReadPixels(x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: Buffer) {
      // Writes 4 bytes per pixel, RGBA, row after row from the buffer's position. The buffer must
      // be a ByteBuffer with room for width * height * 4 bytes.
      val bytes = pixels as ByteBuffer
      for (row in 0 until height) for (column in 0 until width) {
        // The grey of a pixel is its GL row, cut to a byte. Reading 2 rows from y = 5 gives grey
        // 5, then 6. Alpha -1 is 0xFF, fully opaque.
        val grey = (y + row).toByte()
        bytes.put(byteArrayOf(grey, grey, grey, -1))
      }
    }
  }
}

/** Runs [block] on the GL render thread with a context current, waits for it and rethrows what it threw. */
fun onGlThread(timeoutSeconds: Long = 5, block: () -> Unit) {
  val done = CountDownLatch(1)
  var failure: Throwable? = null
  GlObject.runWithGlContext {
    try {
      block()
    } catch (e: Throwable) {
      // Caught here so an assertion that fails on the render thread can be rethrown on the test
      // thread.
      failure = e
    } finally {
      // In finally so a throwing block still releases the waiting test instead of running into the
      // timeout.
      done.countDown()
    }
  }
  // The await also makes the write to failure visible on this thread.
  assertTrue(done.await(timeoutSeconds, TimeUnit.SECONDS))
  failure?.let { throw it }
}
