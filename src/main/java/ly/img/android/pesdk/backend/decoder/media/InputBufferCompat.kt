package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodec
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import androidx.annotation.RequiresApi
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.encoder.AudioCodec

/**
 * Gives access to the input buffers of a [MediaCodec] on old and new API levels.
 */
@RequiresApi(VERSION_CODES.JELLY_BEAN)
class InputBufferCompat(/**
                         * The codec whose input buffers are accessed.
                         */

                        var currentDecoder: MediaCodec) {
  /**
   * Input buffers fetched once before Lollipop, null otherwise.
   */
  private val decoderInputBuffers: Array<ByteBuffer>? = if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
    // Before Lollipop the buffer array is fetched once at construction and reused.
    currentDecoder.inputBuffers
  } else {
    null
  }

  /**
   * Returns the input buffer at [index], or null for a negative index.
   */

  operator fun get(index: Int): ByteBuffer? = if (index >= 0) {
    // From Lollipop on, each buffer is asked for by index from the codec.
    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
      currentDecoder.getInputBuffer(index)
    } else {
      // Out-of-range indexes throw here; only negative ones map to null.
      decoderInputBuffers!![index]
    }
  } else null

  /**
   * Uses the native codec of the given [AudioCodec].
   */
  constructor(audioCodec: AudioCodec) : this(audioCodec.native)
}
