/*
 * Plays GlVideoTexture from a five-frame clip that MediaExtractorShadow serves and a
 * ShadowMediaCodec copies through unchanged. Decoding runs on its own thread. The tests therefore
 * set start, stop and seek from the test thread, then poll presentationTimeInNanoseconds or the
 * source's extractorReference until the expected state appears. GL work goes through
 * runWithGlContext and is awaited; it includes binding the texture, which starts decoding. The
 * second test checks that stopping decoding and releasing the GL context each give up the
 * extractor of a video without audio.
 */
package ly.img.android.opengl.textures

import android.media.MediaFormat
import android.net.Uri
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import ly.img.android.IMGLY
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.decoder.MediaExtractorShadow
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaExtractorShadow::class])
class GlVideoTextureTest {

  @After
  fun tearDown() = ThreadUtils.safeReleaseGlRender()

  /**
   * The latch is counted down only after block returns, so a block that throws or hangs fails the
   * await after 5 seconds.
   */
  private fun onGlThread(block: () -> Unit) {
    val done = CountDownLatch(1)
    GlObject.runWithGlContext {
      block()
      done.countDown()
    }
    assertTrue(done.await(5, TimeUnit.SECONDS))
  }

  /**
   * Polls every 5 ms for up to 5 seconds and checks once more at the end, so a state reached right
   * at the deadline still counts.
   */
  private fun waitFor(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(5)
    return condition()
  }

  /** A video without audio: five frames at 25 fps. */
  private fun playback(): VideoSource {
    IMGLY.setAppContext(RuntimeEnvironment.getApplication())
    val uri = Uri.parse("file:///playback.mp4")
    val format = MediaFormat.createVideoFormat("video/avc", 64, 48).apply {
      setInteger(MediaFormat.KEY_FRAME_RATE, 25)
      // 200_000 µs is five frames of 40_000 µs, the spacing that 25 fps gives.
      setLong(MediaFormat.KEY_DURATION, 200_000)
    }
    // The shadow's track map outlives a test, so it is cleared before the clip is added again.
    MediaExtractorShadow.reset()
    MediaExtractorShadow.addTrack(uri, MediaExtractorShadow.Track(format, List(5) { ByteArray(8) }, 40_000))
    ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(16, 16) { input, output -> output.put(input) })
    return VideoSource.create(uri)
  }

  @Test
  fun startStopAndSeekDriveTheDecoding() {
    val texture = GlVideoTexture()
    texture.setSource(playback(), false)
    texture.stopVideo()
    // 120_000_000 ns is 120 ms, the time of the fourth sample (3 × 40_000 µs); the seek is set
    // before the texture is attached.
    texture.seekTo(120_000_000)
    // Attaching makes the surface and starts the decoder thread.
    onGlThread { texture.bindTexture(0, 0) }
    assertTrue(waitFor { texture.presentationTimeInNanoseconds == 120_000_000L })

    texture.startVideo()
    // Playing moves the shown frame away from the one that was sought.
    assertTrue(waitFor { texture.presentationTimeInNanoseconds != 120_000_000L })

    texture.stopVideo()
    // 40 ms is the time of the second sample.
    texture.seekTo(40_000_000)
    assertTrue(waitFor { texture.presentationTimeInNanoseconds == 40_000_000L })
    // While stopped, the frame stays.
    Thread.sleep(100)
    assertEquals(40_000_000L, texture.presentationTimeInNanoseconds)
    texture.stopVideoAndAudioDecoding(true)
  }

  @Test
  fun stoppingOrReleasingReleasesTheVideoSourceOfAVideoWithoutAudio() {
    val texture = GlVideoTexture()
    val first = playback()
    texture.setSource(first, false)
    onGlThread { texture.bindTexture(0, 0) }
    assertTrue(waitFor { first.extractorReference.exists() })
    texture.stopVideoAndAudioDecoding()
    assertTrue(waitFor { !first.extractorReference.exists() })

    val second = playback()
    // The new source's extractor appears without another bind.
    texture.setSource(second, false)
    assertTrue(waitFor { second.extractorReference.exists() })
    onGlThread { texture.releaseGlContext() }
    // Releasing the GL context gives up the second source's extractor as well.
    assertTrue(waitFor { !second.extractorReference.exists() })
  }
}
