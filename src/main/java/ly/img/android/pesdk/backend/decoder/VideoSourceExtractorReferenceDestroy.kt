/*
 * Stateless singleton that serves wherever a (MediaExtractor) -> Unit destroy function is
 * expected.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor

/**
 * Releases a media extractor, printing any failure.
 */
internal object VideoSourceExtractorReferenceDestroy : (MediaExtractor) -> Unit {
  override fun invoke(extractor: MediaExtractor) {
    try {
      extractor.release()
    } catch (ignored: Exception) {
      // The exception is printed, not rethrown, so the caller carries on.
      ignored.printStackTrace()
    }
  }
}
