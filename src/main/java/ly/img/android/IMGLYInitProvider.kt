package ly.img.android

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/**
 * Sets the application context of [IMGLY] when the app starts, before any editor part runs, then runs the
 * product's init ([PESDKInit]). Android creates the providers of the merged manifest before the app's
 * Application.onCreate, so an app needs nothing beyond the manifest merge. It serves no data.
 */
class IMGLYInitProvider : ContentProvider() {

  override fun onCreate(): Boolean {
    // The provider context is set by the time onCreate runs, and init needs it.
    IMGLY.setAppContext(context!!)
    // Looked up by name and called with a null receiver, so init must be static; a missing class
    // or method fails app start.
    Class.forName("ly.img.android.PESDKInit").getDeclaredMethod("init").apply { isAccessible = true }.invoke(null)
    return true
  }

  /**
   * No data is served: queries give null and writes change nothing.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

  override fun getType(uri: Uri): String? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
