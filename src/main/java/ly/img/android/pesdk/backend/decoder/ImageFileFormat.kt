package ly.img.android.pesdk.backend.decoder

/**
 * The file format of an image source.
 */
enum class ImageFileFormat {
  /**
   * UNSUPPORTED covers unreadable sources and every other format.
   */
  PNG, JPEG, GIF, UNSUPPORTED
}
