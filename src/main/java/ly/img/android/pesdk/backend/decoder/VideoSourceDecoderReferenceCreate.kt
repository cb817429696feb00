package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec

/**
 * Creates a decoder for the surface of the [source].
 */
internal class VideoSourceDecoderReferenceCreate(val source: VideoSource) : () -> MediaCodec {
  /**
   * Each call builds a new decoder bound to the current source surface.
   */
  override fun invoke() = source.initDecoder(source.surface)
}
