/*
 * Reads a five-frame clip through VideoSource. MediaExtractorShadow serves one video track and
 * ShadowMediaCodec copies each sample through unchanged, so every decoded buffer can be matched to
 * its sample. setUp clears the shadow's tracks and registers the track again before each test. The
 * tests check the metadata taken from the track format, the frames and times that pullNextRawData
 * yields one call at a time, also across swapBrokenDecoder, and a thumbnail served as an
 * ImageSource.
 */
package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaExtractorShadow::class])
class VideoSourceTest {
  private val uri = Uri.parse("file:///video.mp4")
  /**
   * Frame f holds bytes f*8 to f*8+7, so every frame's content differs and names its index.
   */
  private val frames = List(5) { frame -> ByteArray(8) { (frame * 8 + it).toByte() } }

  @Before
  fun setUp() {
    IMGLY.setAppContext(RuntimeEnvironment.getApplication())
    MediaExtractorShadow.reset()
    val format = MediaFormat.createVideoFormat("video/avc", 64, 48).apply {
      setInteger(MediaFormat.KEY_FRAME_RATE, 25)
      setInteger(VideoSource.KEY_ROTATION, 90)
      // 2_000_000 µs, which durationInNanoseconds reports as 2_000_000_000.
      setLong(MediaFormat.KEY_DURATION, 2_000_000)
    }
    // Five samples at 0, 40_000, 80_000, 120_000 and 160_000 µs.
    MediaExtractorShadow.addTrack(uri, MediaExtractorShadow.Track(format, frames, 40_000))
    // The decoder hands each compressed sample out as it is.
    ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(16, 16) { input, output -> output.put(input) })
  }

  @Test
  fun readsTheVideoAndPullsItsRawFrames() {
    val video = VideoSource.create(uri)
    assertTrue(video.isSupportedVideoContainer())
    // The size comes from the track format, not from the codec's 16x16.
    assertEquals(ImageSize(64, 48), video.size)
    assertEquals(90, video.rotation)
    assertEquals(25, video.frameRate)
    assertEquals(2_000_000_000L, video.durationInNanoseconds)

    val decoded = ArrayList<Pair<Long, List<Byte>>>()
    var calls = 0
    // calls++ runs only after a pull returned true, so the loop stops at the end of the stream or
    // after 100 more pulls. Calls that hand out empty buffers are filtered out below.
    while (video.pullNextRawData { info, bytes -> decoded += info.presentationTimeUs to bytes.toList() } && calls++ < 100) Unit
    assertEquals(frames.mapIndexed { index, frame -> index * 40_000L to frame.toList() }, decoded.filter { it.second.isNotEmpty() })
    video.release()
  }

  @Test
  fun aSwappedDecoderHandsOutItsOwnFrames() {
    val video = VideoSource.create(uri)
    val decoded = ArrayList<Pair<Long, List<Byte>>>()
    var calls = 0
    while (video.pullNextRawData { info, bytes -> decoded += info.presentationTimeUs to bytes.toList() } && calls++ < 100) {
      // The decoder is swapped after the third pull, mid-stream.
      if (calls == 3) video.swapBrokenDecoder()
    }
    val frames = decoded.filter { it.second.isNotEmpty() }
    // The last sample, at 4 × 40_000 µs, still comes out after the swap.
    assertEquals(160_000L, frames.last().first)
    // Each frame's time picks its sample, so every frame's bytes must equal the sample of that
    // time.
    assertEquals(frames.map { this.frames[(it.first / 40_000).toInt()].toList() }, frames.map { it.second })
    video.release()
  }

  @Test
  fun aFrameOfTheVideoIsAnImageSource() {
    val frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    // Registers the 32x24 red frame for requests at 1_000_000 µs scaled to 32x32.
    ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(uri.toString()), 1_000_000, 32, 32, frame)
    val video = VideoSource.create(uri)
    val image = video.getThumbnailImageSource(1_000_000)
    // The thumbnail reports the video's 64x48, not the size of the frame bitmap.
    assertEquals(video.size, image.size)
    assertTrue(image.isSupportedImage())
    val bitmap = image.getBitmap(32, 32)!!
    assertEquals(listOf(32, 24, Color.RED), listOf(bitmap.width, bitmap.height, bitmap.getPixel(5, 5)))
  }
}
