package ly.img.android.pesdk.backend.model.constant

/**
 * The file format of the export.
 *
 * @property fileExtension the file name extension with its dot, e.g. ".jpg"
 */
enum class ExportFormat(val fileExtension: String) {
  /**
   * The format follows the source: photos keep their format, videos become MP4.
   */
  AUTO(""),
  IMAGE_JPEG(".jpg"),
  IMAGE_PNG(".png"),
  VIDEO_MP4(".mp4")
}
