package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodec
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import androidx.annotation.RequiresApi
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.encoder.AudioCodec

/**
 * Gives access to the output buffers of a [MediaCodec] on old and new API levels.
 */
@RequiresApi(VERSION_CODES.JELLY_BEAN)
class OutputBufferCompat(/**
                          * The codec whose output buffers are accessed.
                          */
                         private val decoder: MediaCodec) {
  constructor(audioCodec: AudioCodec) : this(audioCodec.native)

  /**
   * Before Lollipop the buffers must be refetched after the codec reports changed buffers.
   */
  private var decoderOutputBuffers: Array<ByteBuffer>? = if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
    decoder.outputBuffers
  } else {
    null
  }

  /**
   * Unlike input access, a negative index is not mapped to null here.
   */
  operator fun get(index: Int): ByteBuffer? = if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
    decoder.getOutputBuffer(index)
  } else {
    decoderOutputBuffers!![index]
  }

  /**
   * Fetches the output buffers of the decoder again before Lollipop.
   */
  fun refresh() {
    if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
      // Call after an output-buffers-changed result, or stale buffers are read.
      decoderOutputBuffers = decoder.outputBuffers
    }
  }
}
