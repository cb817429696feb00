/*
 * Calls the held source's retriever factory on each invocation, serving wherever a () ->
 * MediaMetadataRetriever function is expected.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaMetadataRetriever

/**
 * Creates a metadata retriever through [VideoSource.createMetaDataRetriever].
 */
internal class VideoSourceMetadataRetrieverReferenceCreate(val source: VideoSource) : () -> MediaMetadataRetriever {
  override fun invoke() = source.createMetaDataRetriever()
}
