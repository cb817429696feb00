/*
 * Stateless singleton that serves wherever a (MediaMetadataRetriever) -> Unit destroy function is
 * expected.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaMetadataRetriever

/**
 * Releases a metadata retriever, printing any failure.
 */
internal object VideoSourceMetadataRetrieverReferenceDestroy : (MediaMetadataRetriever) -> Unit {
  override fun invoke(retriever: MediaMetadataRetriever) {
    try {
      retriever.release()
    } catch (ignored: Exception) {
      // A failing release is only printed, never rethrown, to the caller.
      ignored.printStackTrace()
    }
  }

}
