package ly.img.android.pesdk.backend.decoder

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.kotlin_extension.get

/**
 * Reads the video size from the format of the [source], or [ImageSize.ZERO] if that fails.
 */
internal class VideoSourceSizeClosure(val source: VideoSource) : () -> ImageSize {
  override fun invoke(): ImageSize {
    // A missing key or unreadable format yields ZERO instead of an exception.
    return try {
      ImageSize(
          source.videoFormat["width", 0],
          source.videoFormat["height", 0],
          source.rotation)
    } catch (e: Exception) {
      // Any exception while reading the format or rotation gives ZERO, and ImageSource counts a
      // zero size as unsupported.
      ImageSize.ZERO
    }
  }
}
