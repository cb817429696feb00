package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test stand-in for the media host's extractor. Robolectric's own MediaExtractor shadow has no sample times and no
 * seeking, and refuses to select a selected track again, all of which a device does. This one serves the tracks that
 * a test adds for an uri: a list of samples each, one every [Track.sampleDurationUs], all of them sync samples.
 */
@Implements(MediaExtractor::class)
class MediaExtractorShadow {
  /**
   * sampleDurationUs must not be 0, because seekTo divides by it.
   */
  class Track(val format: MediaFormat, val samples: List<ByteArray>, val sampleDurationUs: Long)

  private var tracks = emptyList<Track>()
  /**
   * -1 means no track is selected, and then sample is null.
   */
  private var selected = -1
  private var sampleIndex = 0

  /**
   * Null with no track selected or after the last sample. Every getter below then reports the end
   * of the stream.
   */
  private val sample: ByteArray?
    get() = tracks.getOrNull(selected)?.samples?.getOrNull(sampleIndex)

  @Implementation
  fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
    // An unknown uri gives no tracks. The selection and sample index are kept as they were.
    tracks = media[uri.toString()].orEmpty()
  }

  @Implementation
  fun getTrackCount() = tracks.size

  @Implementation
  fun getTrackFormat(index: Int) = tracks[index].format

  @Implementation
  fun selectTrack(index: Int) {
    // One track at a time: selecting another replaces it, and selecting again keeps the sample
    // index.
    selected = index
  }

  @Implementation
  fun unselectTrack(index: Int) {
    if (selected == index) selected = -1
  }

  @Implementation
  fun getSampleTrackIndex() = if (sample != null) selected else -1

  /**
   * The index times the sample duration, e.g. 3 × 40_000 = 120_000 µs.
   */
  @Implementation
  fun getSampleTime() = if (sample != null) sampleIndex * tracks[selected].sampleDurationUs else -1L

  @Implementation
  fun getSampleFlags() = if (sample != null) MediaExtractor.SAMPLE_FLAG_SYNC else 0

  @Implementation
  fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
    val sample = sample ?: return -1
    // The sample is written at offset. The buffer needs room for all of it.
    buffer.position(offset)
    buffer.put(sample)
    return sample.size
  }

  @Implementation
  fun advance(): Boolean {
    sampleIndex++
    return sample != null
  }

  @Implementation
  fun seekTo(timeUs: Long, mode: Int) {
    val track = tracks.getOrNull(selected) ?: return
    // Rounds down, so a time between samples lands on the earlier one. Clamping to samples.size
    // makes a seek past the end reach the end of the stream. The mode is ignored.
    sampleIndex = (timeUs / track.sampleDurationUs).toInt().coerceIn(0, track.samples.size)
  }

  @Implementation
  fun release() = Unit

  companion object {
    /**
     * Shared by all instances and keyed by the uri's string form.
     */
    private val media = HashMap<String, List<Track>>()

    @JvmStatic
    fun addTrack(uri: Uri, track: Track) {
      media[uri.toString()] = media[uri.toString()].orEmpty() + track
    }

    /** Drops the tracks of all uris; Robolectric keeps the map of a test stand-in from test to test. */
    @JvmStatic
    fun reset() = media.clear()
  }
}
