/*
 * Checks CanvasDecoder, which is given a CanvasDecoderDrawable class and turns its drawing into
 * bitmaps. It uses two 100x50 drawings under Robolectric's native graphics. One test checks
 * fitting into and covering 20x20 bounds. The other draws the green right half of Flag, once as a
 * sampled region and once as the part of a drawing shown on screen.
 */
package ly.img.android.pesdk.backend.decoder.vector

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CanvasDecoderTest {

  class Banner : CanvasDecoderDrawable {
    override val size = ImageSize(100, 50)

    override fun draw(canvas: Canvas) = canvas.drawColor(Color.GREEN)
  }

  /** Red on the left half, green on the right. */
  class Flag : CanvasDecoderDrawable {
    override val size = ImageSize(100, 50)

    override fun draw(canvas: Canvas) {
      canvas.drawRect(0f, 0f, 50f, 50f, Paint().apply { color = Color.RED })
      canvas.drawRect(50f, 0f, 100f, 50f, Paint().apply { color = Color.GREEN })
    }
  }

  @Test
  fun drawsItsDrawingToFitIntoOrToCoverTheBounds() {
    val context = RuntimeEnvironment.getApplication()
    IMGLY.setAppContext(context)
    val decoder = CanvasDecoder(context, Banner::class.java)
    // 100x50 fitted into 20x20 is 20x10; covering 20x20 gives 40x20.
    val fit = decoder.getBitmap(20, 20, true, null)!!
    val cover = decoder.getBitmap(20, 20, false, null)!!
    assertEquals(listOf(20, 10, 40, 20), listOf(fit.width, fit.height, cover.width, cover.height))
    assertEquals(Color.GREEN, fit.getPixel(10, 5))
  }

  @Test
  fun drawsTheRightHalfAsARegionOrAsTheShownPart() {
    val context = RuntimeEnvironment.getApplication()
    IMGLY.setAppContext(context)
    val decoder = CanvasDecoder(context, Flag::class.java)
    // The right half at half resolution, and the right half of the drawing shown 50x25 on the screen.
    val sampled = decoder.getBitmap(MultiRect.obtain(50, 0, 100, 50), 2)!!
    // The first rect is 50x25, half the drawing's size, and the second is its right half, 25x25.
    val shown = decoder.getBitmap(RectF(10f, 5f, 60f, 30f), RectF(35f, 5f, 60f, 30f))!!
    for (bitmap in listOf(sampled, shown)) {
      assertEquals(listOf(25, 25), listOf(bitmap.width, bitmap.height))
      // Pixels near both edges are green, so none of the red half leaks in.
      assertEquals(listOf(Color.GREEN, Color.GREEN), listOf(bitmap.getPixel(1, 12), bitmap.getPixel(23, 12)))
    }
  }
}
