package ly.img.android.pesdk.backend.model.constant

/**
 * Where the export writes its result.
 */
enum class OutputType {
  /**
   * A new temporary file.
   */
  TEMP,

  /**
   * The Uri the app set.
   */
  USER_URI,

  /**
   * A new entry of the gallery.
   */
  GALLERY_URI
}
