package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor

/**
 * Test stand-in for the media host's extractor: Robolectric's MediaExtractor shadow, which refuses to select the
 * track that is already selected. A device accepts that, and VideoSource selects its track again before decoding.
 */
@Implements(MediaExtractor::class)
class MediaExtractorShadow : ShadowMediaExtractor() {
  @Implementation
  override fun selectTrack(index: Int) {
    if (sampleTrackIndex != index) super.selectTrack(index)
  }
}
