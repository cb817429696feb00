package ly.img.android.pesdk.utils

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.state.SaveSettings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.concurrent.thread

object StorageUtils {
  /**
   * The date pattern is captured as group 1, without its angle brackets.
   */
  private val DATE_PATTERN = Regex("<([^>]+)>")

  /**
   * Creates the gallery entry `folder/fileName` with the extension of [format], in the background, and
   * hands its Uri (null if it can't be made) to [callback] on the main thread. A date pattern in angle
   * brackets in the name, such as `<yyyy_MM_dd_HH_mm_ss>`, is replaced by the current date.
   */
  @JvmStatic
  fun generateGalleryUri(activity: Activity, format: ExportFormat, folder: String, fileName: String, callback: (Uri?) -> Unit) {
    // One Date is used for every pattern, so several patterns in one name agree.
    val now = Date()
    // An invalid date pattern throws here, on the caller's thread, not inside the catch below.
    val name = DATE_PATTERN.replace(fileName) { SimpleDateFormat(it.groupValues[1], SaveSettings.locale).format(now) } + format.fileExtension
    val resolver = activity.contentResolver
    thread(name = "GalleryUri") {
      val uri = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // Only MP4 goes to the video collection. Every other format goes to images.
          val isVideo = format == ExportFormat.VIDEO_MP4
          val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, format.mimeType)
            // With an empty folder, MediaStore picks its default place.
            if (folder.isNotEmpty()) put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
          }
          // insert may return null, and that null is passed to the callback just like a failure.
          resolver.insert(if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } else {
          @Suppress("DEPRECATION")
          val directory = Environment.getExternalStoragePublicDirectory(folder.ifEmpty { Environment.DIRECTORY_DCIM })
          directory.mkdirs()
          Uri.fromFile(File(directory, name))
        }
      } catch (e: Exception) {
        Log.e("StorageUtils", "Gallery entry $folder/$name can't be created", e)
        null
      }
      // This runs on a background thread, so the callback is always posted to the main thread.
      object : ThreadUtils.MainThreadRunnable() {
        override fun run() = callback(uri)
      }()
    }
  }
}
