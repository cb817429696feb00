package ly.img.android.pesdk.backend.decoder.vector

import android.graphics.Canvas
import ly.img.android.pesdk.backend.model.ImageSize

/**
 * A drawing that [CanvasDecoder] renders: it knows its size and draws itself onto a canvas of that size.
 */
interface CanvasDecoderDrawable {
  /**
   * The size of the drawing.
   */
  val size: ImageSize

  /**
   * The canvas passed in matches [size], so drawing can use its units directly.
   */
  fun draw(canvas: Canvas)
}
