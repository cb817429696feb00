package ly.img.android.pesdk.backend.model.constant

/**
 * The file format of the export.
 *
 * @property fileExtension the file name extension with its dot, e.g. ".jpg"
 * @property mimeType the MIME type of the file, e.g. "image/jpeg"
 */
enum class ExportFormat(val fileExtension: String, val mimeType: String) {
  /**
   * The format follows the source: photos keep their format, videos become MP4.
   */
  AUTO("", ""),
  /**
   * Only these entries carry an extension and a MIME type; AUTO has empty strings for both.
   */
  IMAGE_JPEG(".jpg", "image/jpeg"),
  IMAGE_PNG(".png", "image/png"),
  VIDEO_MP4(".mp4", "video/mp4")
}
