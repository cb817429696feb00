package ly.img.android.pesdk.backend.decoder.vector

import android.graphics.Canvas
import android.graphics.Color
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize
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

  @Test
  fun drawsItsDrawingToFitIntoOrToCoverTheBounds() {
    val context = RuntimeEnvironment.getApplication()
    IMGLY.setAppContext(context)
    val decoder = CanvasDecoder(context, Banner::class.java)
    val fit = decoder.getBitmap(20, 20, true, null)!!
    val cover = decoder.getBitmap(20, 20, false, null)!!
    assertEquals(listOf(20, 10, 40, 20), listOf(fit.width, fit.height, cover.width, cover.height))
    assertEquals(Color.GREEN, fit.getPixel(10, 5))
  }
}
