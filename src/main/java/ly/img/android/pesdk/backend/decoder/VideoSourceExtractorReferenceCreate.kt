package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor

/**
 * Creates a media extractor through [VideoSource.createMediaExtractor].
 */
internal class VideoSourceExtractorReferenceCreate(val source: VideoSource) : () -> MediaExtractor {
  /**
   * Each call returns a new extractor; the caller owns and releases it.
   */
  override fun invoke() = source.createMediaExtractor()
}
