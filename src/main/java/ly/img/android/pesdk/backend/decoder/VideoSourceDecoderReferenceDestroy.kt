package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec

/**
 * Stops and releases a media codec, ignoring any failure.
 */
internal object VideoSourceDecoderReferenceDestroy : (MediaCodec) -> Unit {
  /**
   * Stop comes before release, and a failure in either never reaches the caller.
   */
  override fun invoke(codec: MediaCodec) {
    try {
      codec.stop()
    } catch (ignored: Exception) {
    }

    try {
      // Runs even when stop fails, so the codec is released in every case.
      codec.release()
    } catch (ignored: Exception) {
    }
  }
}
