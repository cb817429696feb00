package ly.img.android.pesdk.backend.exif.modes

import android.media.ExifInterface

/**
 * Copies every EXIF tag of the source image into the exported image. The orientation is reset, because the exported
 * pixels are already upright.
 */
class ExifModeCopyAll : ExifMode() {

  override fun apply(source: ExifInterface?, destination: ExifInterface) {
    // With no source nothing is written, not even the orientation.
    if (source == null) return
    for (tag in tags) {
      source.getAttribute(tag)?.let { destination.setAttribute(tag, it) }
    }
    // Set after the loop so it replaces the copied orientation.
    destination.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
  }

  companion object {
    /**
     * All tag names that ExifInterface knows, read from its TAG_ constants.
     */
    private val tags: List<String> by lazy {
      ExifInterface::class.java.fields
        .filter { it.name.startsWith("TAG_") && it.type == String::class.java }
        .map { it.get(null) as String }
    }
  }
}
