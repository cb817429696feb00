package ly.img.android.opengl

import android.graphics.Color
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A buffer of [width] x [height] RGBA pixels as GL reads them, bottom row first.
 */
class GlRawBitmap(val width: Int, val height: Int) {
  /**
   * 4 bytes per pixel, e.g. 100 x 50 gives 20000 bytes.
   */
  val buffer: ByteBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())

  /**
   * Writes the pixels as ARGB colours into [argb], top row first.
   */
  fun copyToBitmapBuffer(argb: IntArray) {
    for (row in 0 until height) {
      // Output row 0 reads the last source row; e.g. height 3: row 0 reads source row 2.
      val source = (height - 1 - row) * width * 4
      for (column in 0 until width) {
        val i = source + column * 4
        // Source bytes are R, G, B, A; Color.argb takes alpha first. argb needs width x height
        // entries.
        argb[row * width + column] = Color.argb(
          buffer.get(i + 3).toInt() and 0xFF,
          buffer.get(i).toInt() and 0xFF,
          buffer.get(i + 1).toInt() and 0xFF,
          buffer.get(i + 2).toInt() and 0xFF
        )
      }
    }
  }
}
