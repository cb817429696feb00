/*
 * Tests the MultiAudio mixer and the AudioSource that feeds it. Tracks made with createTrack are
 * written shorts with a time and then played. The shared MultiAudio.instance reports PLAYING once
 * tracks play, and STOPPED after the test's tracks stop or the playing source is released. Reads
 * through get16BitSamples convert a track's rate to the asked output rate, and mixSample adds
 * samples with saturation. One test decodes the audio track of a video with codecs that copy
 * buffers through: once pulled as raw data for export, and once played as output.
 */
package ly.img.android.pesdk.backend.encoder

import android.media.AudioTrack
import android.media.MediaFormat
import android.net.Uri
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.MediaExtractorShadow
import ly.img.android.pesdk.backend.decoder.VideoSource
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaExtractorShadow::class])
class MultiAudioTest {

  private fun waitFor(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(5)
    return condition()
  }

  @Test
  fun mixesTwoPlayingTracksIntoTheAudioTrack() {
    val first = MultiAudio.createTrack(48000)
    val second = MultiAudio.createTrack(24000)
    try {
      // The positions awaited below are these times multiplied by 1000, in nanoseconds.
      first.write(ShortArray(8) { 20000 }, 1_000)
      second.write(ShortArray(8) { 20000 }, 2_000)
      first.play()
      second.play()
      assertEquals(MultiAudio.State.PLAYING, MultiAudio.instance.playState)
      // The mixer takes the queued buffers of both tracks, each at its own rate.
      assertTrue(waitFor { first.remainingCapacity == 5 && second.remainingCapacity == 5 })
      assertTrue(waitFor { first.playbackPositionInNano >= 1_000_000 && second.playbackPositionInNano >= 2_000_000 })
    } finally {
      // Both tracks are stopped even when an assertion fails, since MultiAudio.instance is shared
      // by all tests.
      first.stop()
      second.stop()
    }
    assertEquals(AudioTrack.PLAYSTATE_STOPPED, first.playState)
    // With both tracks stopped, the mixer itself reports STOPPED.
    assertEquals(MultiAudio.State.STOPPED, MultiAudio.instance.playState)
  }

  @Test
  fun decodesPlaysAndEncodesTheAudioTrackOfAVideo() {
    IMGLY.setAppContext(RuntimeEnvironment.getApplication())
    val uri = Uri.parse("file:///clip.mp4")
    val pcm = ByteArray(40) { it.toByte() }
    // The video track is added first, so the audio track is not the first track of the clip.
    MediaExtractorShadow.addTrack(uri, MediaExtractorShadow.Track(MediaFormat.createVideoFormat("video/avc", 64, 48), listOf(ByteArray(16)), 40_000))
    val audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1)
    // 40 bytes in chunks of 16 make three samples of 16, 16 and 8 bytes, at 0, 20_000 and 40_000
    // µs.
    MediaExtractorShadow.addTrack(uri, MediaExtractorShadow.Track(audioFormat, pcm.toList().chunked(16) { it.toByteArray() }, 20_000))
    // The codecs hand each buffer out as it is, so the "decoded" PCM is the track data.
    val copy = ShadowMediaCodec.CodecConfig(16, 16) { input, output -> output.put(input) }
    ShadowMediaCodec.addDecoder("audio/mp4a-latm", copy)
    ShadowMediaCodec.addEncoder("audio/mp4a-latm", copy)

    val export = AudioSource.create(VideoSource.create(uri))
    assertTrue(export.hasAudio())
    val codec = AudioCodec(export)
    // The codec's output format takes 22050 Hz and one channel from the audio track.
    assertEquals(22050, codec.native.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE))
    assertEquals(1, codec.native.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
    val decoded = ArrayList<Byte>()
    var calls = 0
    // calls++ only runs after a successful pull; the bytes of all pulls together must be the 40
    // bytes, unchanged.
    while (export.pullNextRawData { _, bytes -> decoded += bytes.toList() } && calls++ < 100) Unit
    assertArrayEquals(pcm, decoded.toByteArray())
    codec.release()
    export.release()

    val playback = AudioSource.create(VideoSource.create(uri))
    // Routes the decoded audio into MultiAudio, which is why the mixer reports PLAYING below.
    playback.setPlayAsOutput(true)
    calls = 0
    while (playback.fillAudioTrackBuffer(0, 0) && calls++ < 100) Unit
    assertTrue("the end of the track is reached", calls < 100)
    assertEquals(MultiAudio.State.PLAYING, MultiAudio.instance.playState)
    playback.release()
    // Releasing the only playing source stops the mixer.
    assertEquals(MultiAudio.State.STOPPED, MultiAudio.instance.playState)
  }

  @Test
  fun aTrackIsReadOnFrameByFrameAndChannelByChannel() {
    // Interleaved stereo: left 0, 100, 200, …, right 1000, 1100, 1200, …
    val stereo = ShortArray(16) { (it / 2 * 100 + it % 2 * 1000).toShort() }
    val sameRate = MultiAudio.createTrack(48000)
    sameRate.write(stereo, 0)
    val frame = ShortArray(4)
    // A 4-short buffer holds two stereo frames. At equal rates they come out as written, and the
    // next read continues where this one stopped.
    sameRate.get16BitSamples(frame, 48000)
    assertEquals(listOf<Short>(0, 1000, 100, 1100), frame.toList())
    sameRate.get16BitSamples(frame, 48000)
    assertEquals(listOf<Short>(200, 1200, 300, 1300), frame.toList())

    // At half the output rate each sample pair is followed by the pair halfway to the next one.
    val halfRate = MultiAudio.createTrack(24000)
    halfRate.write(stereo, 0)
    halfRate.get16BitSamples(frame, 48000)
    // (0 + 100) / 2 = 50 and (1000 + 1100) / 2 = 1050.
    assertEquals(listOf<Short>(0, 1000, 50, 1050), frame.toList())
    halfRate.get16BitSamples(frame, 48000)
    // Continues from the second source frame, 100/1100, then halfway to 200/1200.
    assertEquals(listOf<Short>(100, 1100, 150, 1150), frame.toList())
  }

  @Test
  fun mixingSaturatesInsteadOfOverflowing() {
    val max = Short.MAX_VALUE
    val min = Short.MIN_VALUE
    // The plain sum of two maxima would overflow a Short; the result is clamped to its range.
    assertEquals(max.toInt(), MultiAudio.mixSample(max, max))
    assertEquals(min.toInt(), MultiAudio.mixSample(min, min))
    // Silence leaves the other sample as it is; two halves give less than their sum.
    assertEquals(-12345, MultiAudio.mixSample(-12345, 0))
    assertEquals(12345, MultiAudio.mixSample(12345, 0))
    // The plain sum 32768 does not fit a Short; the expected result is three quarters of it.
    assertEquals(24576, MultiAudio.mixSample(16384, 16384))
    // Level -1 turns the second sample off.
    assertEquals(1000, MultiAudio.mixSample(1000, max, -1f))

    val result = shortArrayOf(max, 100)
    // Mixes element by element into the first array: max with max stays max, and 100 with 0 stays
    // 100.
    MultiAudio.mixSample(result, shortArrayOf(max, 0))
    assertEquals(listOf(max, 100.toShort()), result.toList())
  }

  @Test(expected = IllegalArgumentException::class)
  fun mixingArraysOfDifferentSizeFails() {
    // Sizes 2 and 3 do not match.
    MultiAudio.mixSample(ShortArray(2), ShortArray(3))
  }
}
