package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer

/**
 * A track of a media file that can be read sample by sample, compressed or decoded.
 */
interface MediaSource {
  /**
   * The format of the track.
   */
  val format: MediaFormat

  /**
   * Reads the next compressed sample into [buffer] and describes it in [info].
   */
  fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo)

  /**
   * Creates a buffer that is big enough for one sample.
   */
  fun createSampleBuffer(): ByteBuffer

  /**
   * Decodes the next output and hands it to [onFrameReached], returns false at the end of the stream.
   */
  @Throws(IOException::class)
  fun pullNextRawData(onFrameReached: (MediaCodec.BufferInfo, ByteArray) -> Unit): Boolean

  /**
   * Releases the codec and the extractor.
   */
  fun release()
}
