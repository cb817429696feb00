/*
 * Decodes test images through ImageSource and its decoders with Robolectric's native graphics, so
 * bitmaps hold real pixels. The tests either write a small red and blue image to the cache folder
 * with imageFile or use framework resources. They then check the reported size and format and the
 * pixels of the decoded bitmaps: requested sizes keep the aspect ratio, vector resources draw at
 * the asked size or as a sampled region, EXIF rotation applies to size, pixels and regions, and
 * the native decoder picks a power of two sample size. Two tests cover failing resources: a
 * missing one must not leave its decoder locked, and a non-image one yields the broken file icon.
 */
package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.system.NativeSupportedDecoder
import ly.img.android.pesdk.backend.decoder.vector.XmlDrawableDecoder
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageSourceTest {
  private val context = RuntimeEnvironment.getApplication()

  @Before
  fun setUp() {
    // Each test calls ImageSource.create after this, which needs the app context set.
    IMGLY.setAppContext(context)
  }

  /** Writes a 64x32 image, red on the left half and blue on the right, with an optional EXIF orientation. */
  private fun imageFile(format: Bitmap.CompressFormat, orientation: Int? = null): Uri {
    val bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
      drawColor(Color.BLUE)
      drawRect(0f, 0f, 32f, 32f, Paint().apply { color = Color.RED })
    }
    // The file is named after the format, so the PNG and JPEG images are kept apart and each call
    // overwrites the last image of its format.
    val file = File(context.cacheDir, "image.${format.name}")
    file.outputStream().use { bitmap.compress(format, 100, it) }
    // The EXIF tag is written into the already compressed file, and only when an orientation is
    // given.
    if (orientation != null) {
      ExifInterface(file.path).apply {
        setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
        saveAttributes()
      }
    }
    return Uri.fromFile(file)
  }

  /**
   * Thresholds instead of exact colours, since JPEG compression shifts the values.
   */
  private fun isRed(pixel: Int) = Color.red(pixel) > 200 && Color.blue(pixel) < 60
  private fun isBlue(pixel: Int) = Color.blue(pixel) > 200 && Color.red(pixel) < 60

  @Test
  fun decodesAnImageAtTheRequestedSize() {
    val source = ImageSource.create(imageFile(Bitmap.CompressFormat.PNG))
    assertTrue(source.isSupportedImage())
    assertEquals(ImageSize(64, 32), source.size)
    assertEquals(ImageFileFormat.PNG, source.imageFormat)

    // 64x32 fitted into 16x16 keeps the 2:1 ratio, so 16x8.
    val bitmap = source.getBitmap(16, 16)!!
    assertEquals(listOf(16, 8), listOf(bitmap.width, bitmap.height))
    // The halves meet at x = 8, so x 2 is red and x 13 is blue.
    assertTrue(isRed(bitmap.getPixel(2, 4)) && isBlue(bitmap.getPixel(13, 4)))
  }

  @Test
  fun drawsAVectorResourceAtTheAskedSize() {
    val source = ImageSource.create(android.R.drawable.ic_info)
    assertTrue(source.isSupportedImage())
    assertEquals(ImageFileFormat.PNG, source.imageFormat)

    val bitmap = source.getBitmap(96, 96)!!
    assertEquals(listOf(96, 96), listOf(bitmap.width, bitmap.height))
    // The circle of the icon covers the middle.
    assertTrue(Color.alpha(bitmap.getPixel(48, 20)) > 0)
  }

  @Test
  fun drawsARegionOfAVectorAtTheSampleSize() {
    val source = ImageSource.create(android.R.drawable.ic_info)
    val size = source.size
    val half = source.getBitmap(size.width / 2, size.height / 2)!!
    // The bottom right quarter at half resolution is the bottom right quarter of the half sized drawing.
    val quarter = source.getBitmap(MultiRect.obtain(size.width / 2, size.height / 2, size.width, size.height), 2)!!
    // Crops the bottom right quarter out of the half sized drawing; sameAs then needs equal size
    // and equal pixels.
    val expected = Bitmap.createBitmap(half, half.width / 2, half.height / 2, half.width / 2, half.height / 2)
    assertTrue(quarter.sameAs(expected))
  }

  @Test
  fun aMissingVectorResourceFailsWithoutLockingItsDecoder() {
    val decoder = XmlDrawableDecoder(context.resources, 0x7f7f7f7f)
    // Each call runs on a thread of its own, so a lock left held by the first one keeps the second waiting.
    repeat(2) {
      // runCatching swallows the expected failure, so only a blocked call can fail the test: get
      // throws a TimeoutException after 10 seconds.
      val call = FutureTask { runCatching { decoder.drawable } }
      Thread(call).start()
      call.get(10, TimeUnit.SECONDS)
    }
  }

  @Test
  fun aBrokenResourceShowsTheBrokenFileIcon() {
    // A layout resource, which no image decoder reads.
    val source = ImageSource.create(android.R.layout.simple_list_item_1)
    val bitmap = source.getBitmap(32, 32)!!
    assertEquals(Color.rgb(0xC6, 0x28, 0x28), bitmap.getPixel(16, 16))
  }

  @Test
  fun exifRotationTurnsSizeAndPixelsUpright() {
    val source = ImageSource.create(imageFile(Bitmap.CompressFormat.JPEG, ExifInterface.ORIENTATION_ROTATE_90))
    assertEquals(ImageFileFormat.JPEG, source.imageFormat)
    // A 90 degree turn swaps the stored 64x32 into 32x64.
    assertEquals(ImageSize(32, 64), source.size)

    // The red left half of the stored image is the top half of the upright one.
    val bitmap = source.getBitmap(32, 64)!!
    assertEquals(listOf(32, 64), listOf(bitmap.width, bitmap.height))
    assertTrue(isRed(bitmap.getPixel(16, 8)) && isBlue(bitmap.getPixel(16, 56)))

    // Regions are asked for in upright pixels too.
    val bottom = source.getBitmap(MultiRect.obtain(0f, 40f, 32f, 64f), 2)!!
    // Rows 40 to 64 are 24 tall and 32 wide; sample 2 halves them to 12 and 16.
    assertEquals(listOf(16, 12), listOf(bottom.width, bottom.height))
    assertTrue(isBlue(bottom.getPixel(8, 6)))
  }

  @Test
  fun decodesWithThePowerOfTwoBelowTheExactSampleAndScalesTheRest() {
    // Records each sample size the base class passes to decodeAsBitmap, then decodes as usual.
    val decoder = object : NativeSupportedDecoder(context.resources, imageFile(Bitmap.CompressFormat.PNG)) {
      val sampleSizes = ArrayList<Int>()
      override fun decodeAsBitmap(slice: MultiRect?, sampleSize: Int): Bitmap? {
        sampleSizes += sampleSize
        return super.decodeAsBitmap(slice, sampleSize)
      }
    }
    // Fitting 64x32 into 20x20 is a sample of 3.2, covering it is 1.6.
    val fit = decoder.getBitmap(20, 20, true, null)!!
    val cover = decoder.getBitmap(20, 20, false, null)!!
    assertEquals(listOf(2, 1), decoder.sampleSizes)
    // Fitting decodes at sample 2, the power of two below 3.2, giving 32x16, then scales that to
    // 20x10. Covering decodes at sample 1, below 1.6, giving the full 64x32, then scales it to
    // 40x20.
    assertEquals(listOf(20, 10, 40, 20), listOf(fit.width, fit.height, cover.width, cover.height))
  }
}
