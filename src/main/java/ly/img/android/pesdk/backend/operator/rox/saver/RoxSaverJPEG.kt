/*
 * Extends the PNG saver and replaces only its last step. The assembled bitmap is compressed as
 * JPEG to the output Uri, and then the written file is opened again so EXIF tags from the load
 * source can be copied into it as the exif mode decides.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.content.ContentResolver
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.IOException
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation

/**
 * Saves the export chain's result as a JPEG image, with the [PhotoEditorSaveSettings.jpegQuality], and the EXIF data
 * its [PhotoEditorSaveSettings.exifMode] takes from the source.
 */
internal class RoxSaverJPEG(saveOperation: RoxSaveOperation) : RoxSaverPNG(saveOperation) {

  private val saveSettings by stateHandlerResolve<PhotoEditorSaveSettings>()
  private val loadSettings by stateHandlerResolve<LoadSettings>()

  override fun writeImage(bitmap: Bitmap, uri: Uri) {
    val resolver = IMGLY.getAppContext().contentResolver
    resolver.openOutputStream(uri)!!.use {
      bitmap.compress(Bitmap.CompressFormat.JPEG, saveSettings.jpegQuality, it)
    }
    // EXIF is handled after the image stream is closed, because saveAttributes rewrites the
    // finished file; an IOException here is only logged, so the saved image is kept without tags.
    try {
      // sourceExif is null when there is no source or its stream can't be opened; exifMode.apply
      // still receives that null.
      val sourceExif = loadSettings.source?.let { source -> resolver.openInputStream(source)?.use { ExifInterface(it) } }
      if (uri.scheme == ContentResolver.SCHEME_FILE) {
        writeExif(sourceExif, ExifInterface(uri.path!!))
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        resolver.openFileDescriptor(uri, "rw")?.use { writeExif(sourceExif, ExifInterface(it.fileDescriptor)) }
      }
    } catch (e: IOException) {
      Log.e("RoxSaverJPEG", "The EXIF data of $uri can't be written", e)
    }
  }

  private fun writeExif(sourceExif: ExifInterface?, exif: ExifInterface) {
    saveSettings.exifMode.apply(sourceExif, exif)
    exif.saveAttributes()
  }
}
