package ly.img.android.pesdk.backend.encoder

import android.media.AudioTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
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
      first.write(ShortArray(8) { 20000 }, 1_000)
      second.write(ShortArray(8) { 20000 }, 2_000)
      first.play()
      second.play()
      assertEquals(MultiAudio.State.PLAYING, MultiAudio.instance.playState)
      // The mixer takes the queued buffers of both tracks, each at its own rate.
      assertTrue(waitFor { first.remainingCapacity == 5 && second.remainingCapacity == 5 })
      assertTrue(waitFor { first.playbackPositionInNano >= 1_000_000 && second.playbackPositionInNano >= 2_000_000 })
    } finally {
      first.stop()
      second.stop()
    }
    assertEquals(AudioTrack.PLAYSTATE_STOPPED, first.playState)
    assertEquals(MultiAudio.State.STOPPED, MultiAudio.instance.playState)
  }

  @Test
  fun mixingSaturatesInsteadOfOverflowing() {
    val max = Short.MAX_VALUE
    val min = Short.MIN_VALUE
    assertEquals(max.toInt(), MultiAudio.mixSample(max, max))
    assertEquals(min.toInt(), MultiAudio.mixSample(min, min))
    // Silence leaves the other sample as it is; two halves give less than their sum.
    assertEquals(-12345, MultiAudio.mixSample(-12345, 0))
    assertEquals(12345, MultiAudio.mixSample(12345, 0))
    assertEquals(24576, MultiAudio.mixSample(16384, 16384))
    // Level -1 turns the second sample off.
    assertEquals(1000, MultiAudio.mixSample(1000, max, -1f))

    val result = shortArrayOf(max, 100)
    MultiAudio.mixSample(result, shortArrayOf(max, 0))
    assertEquals(listOf(max, 100.toShort()), result.toList())
  }

  @Test(expected = IllegalArgumentException::class)
  fun mixingArraysOfDifferentSizeFails() {
    MultiAudio.mixSample(ShortArray(2), ShortArray(3))
  }
}
