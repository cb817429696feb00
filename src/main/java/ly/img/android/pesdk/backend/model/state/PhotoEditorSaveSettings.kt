package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.exif.modes.ExifMode
import ly.img.android.pesdk.backend.exif.modes.ExifModeCopyAll
import ly.img.android.pesdk.backend.model.constant.ImageExportFormat

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

/**
 * The settings that holds settings for image export, such as quality and export format.
 */
class PhotoEditorSaveSettings @JvmOverloads constructor(parcel: Parcel? = null) : SaveSettings(
    parcel) {

  /**
   * The [ExifMode] that should be applied to the resulting image
   */
  var exifMode by value<ExifMode>(ExifModeCopyAll())

  /**
   * The JPEG quality that should be used by the exporter. This can result into smaller files.
   */
  var jpegQuality by value(80, callOnChange = Event.JPEG_QUALITY)

  @Suppress("DEPRECATION")
  fun setExportFormat(imageExportFormat: ImageExportFormat) {
    // Only the mapped export format value is stored, not the ImageExportFormat itself.
    exportFormat = imageExportFormat.exportFormat
  }

  @ImglyEvents
  /**
   * List of additional event keys that regards [PhotoEditorSaveSettings]
   */
  object Event {
    /**
     * These keys keep the AbstractSaveSettings and EditorSaveState prefixes, so listeners of those
     * names receive them.
     */
    const val OUTPUT_URI = "AbstractSaveSettings.OUTPUT_URI"
    /**
     * The currently set JPEG_QUALITY option has changed
     */
    const val JPEG_QUALITY = "AbstractSaveSettings.JPEG_QUALITY"

    /**
     * Dispatched if export was started
     */
    const val EXPORT_START = "EditorSaveState.EXPORT_START"

    /**
     * Dispatched if the export was ended
     */
    const val EXPORT_DONE = "EditorSaveState.EXPORT_DONE"

  }

  companion object {

    @JvmField
    val CREATOR = object : Parcelable.Creator<PhotoEditorSaveSettings> {
      override fun newArray(size: Int): Array<PhotoEditorSaveSettings?> {
        return arrayOfNulls(size)
      }

      override fun createFromParcel(source: Parcel): PhotoEditorSaveSettings {
        return PhotoEditorSaveSettings(source)
      }
    }
  }
}
