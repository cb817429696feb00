package ly.img.android.opengl.canvas

import android.graphics.RectF
import android.opengl.GLES20
import kotlin.math.roundToInt

/**
 * Restricts drawing to a crop rect: the rect is given relative to the world region the current
 * target covers, and turned into a scissor box of the viewport that is current on [enable].
 */
class GlClearScissor {
  private val cropRect = RectF()
  private val region = RectF()

  fun set(cropRect: RectF, region: RectF) {
    this.cropRect.set(cropRect)
    this.region.set(region)
  }

  fun enable() {
    val viewport = IntArray(4)
    GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
    // Viewport pixels per world unit; a region of zero width or height gives an infinite scale.
    val scaleX = viewport[2] / region.width()
    val scaleY = viewport[3] / region.height()
    val x = viewport[0] + ((cropRect.left - region.left) * scaleX).roundToInt()
    // GL's scissor y counts from the bottom, so the gap below the crop sets it; e.g. region bottom
    // 100, crop bottom 80, scale 2 gives 40.
    val y = viewport[1] + ((region.bottom - cropRect.bottom) * scaleY).roundToInt()
    val w = (cropRect.width() * scaleX).roundToInt()
    val h = (cropRect.height() * scaleY).roundToInt()
    GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
    GLES20.glScissor(x, y, w, h)
  }

  fun disable() {
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
  }

  companion object {
    /**
     * Clears the whole current viewport with the given colour.
     */
    @JvmStatic
    fun viewPortClear(r: Float, g: Float, b: Float, a: Float) {
      // An enabled scissor box would clip glClear, so it is turned off first.
      GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
      GLES20.glClearColor(r, g, b, a)
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }
  }
}
