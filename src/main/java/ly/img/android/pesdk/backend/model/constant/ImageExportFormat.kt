package ly.img.android.pesdk.backend.model.constant

/**
 * The image formats of the export.
 *
 * @property exportFormat the [ExportFormat] it stands for
 */
@Deprecated("Use ExportFormat")
enum class ImageExportFormat(val exportFormat: ExportFormat) {
  /**
   * Maps one to one onto ExportFormat and has no video entry.
   */
  AUTO(ExportFormat.AUTO),
  JPEG(ExportFormat.IMAGE_JPEG),
  PNG(ExportFormat.IMAGE_PNG)
}
