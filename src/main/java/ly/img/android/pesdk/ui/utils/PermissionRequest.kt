package ly.img.android.pesdk.ui.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.SparseArray
import ly.img.android.pesdk.ui.activity.ImgLyIntent

/**
 * Runtime permission requests. The host activity or fragment forwards its results to
 * [onRequestPermissionsResult].
 */
object PermissionRequest {
  private val pendingResponses = SparseArray<Response>()
  /**
   * Request codes count up from this base, and each one is used for a single request.
   */
  private var nextRequestCode = 0x6100

  /**
   * Whether every one of [permissions] is granted; always true below Android 6.
   */
  @JvmStatic
  fun hasAllPermission(context: Context, permissions: Array<String>): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
      permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

  /**
   * Asks for [permissions] through [delegator]; [response] hears the answer once the host forwards it.
   */
  @JvmStatic
  @Synchronized
  fun getPermission(delegator: ImgLyIntent.ResultDelegator, permissions: Array<String>, response: Response) {
    // Taken under the object's lock, the same one onRequestPermissionsResult uses, so concurrent
    // requests never share a code.
    val requestCode = nextRequestCode++
    pendingResponses.put(requestCode, response)
    delegator.requestPermissions(permissions, requestCode)
  }

  /**
   * Call this from the host's `onRequestPermissionsResult`; results of other requests are ignored.
   */
  @JvmStatic
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    // The response is removed as it is taken, so a result delivered twice is acted on only once.
    val response = synchronized(this) {
      pendingResponses.get(requestCode)?.also { pendingResponses.remove(requestCode) }
    } ?: return
    // An empty result, as when the request is interrupted, counts as denied.
    if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
      response.permissionGranted()
    } else {
      response.permissionDenied()
    }
  }

  /**
   * Whether the app's manifest asks for [permission].
   */
  @JvmStatic
  fun hasPermissionInManifest(context: Context, permission: String): Boolean = try {
    @Suppress("DEPRECATION")
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
      .requestedPermissions?.contains(permission) == true
  } catch (e: PackageManager.NameNotFoundException) {
    // If the app's own package is not found, the permission counts as not declared.
    false
  }

  interface Response {
    fun permissionGranted()
    fun permissionDenied()
  }
}
