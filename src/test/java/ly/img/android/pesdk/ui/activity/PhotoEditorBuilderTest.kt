/*
 * Checks that the editor builder starts the photo editor activity for a result, carrying the
 * settings list it was given. It also checks that when a permission declared in the manifest is
 * requested, the editor start waits for the answer. A Robolectric-built HostActivity receives that
 * answer and counts grants and denials. The test reads started activities and permission requests
 * back from the activity's shadow. editorsStarted drains the shadow's queue of started activities,
 * so each call counts only the starts since the previous call.
 */
package ly.img.android.pesdk.ui.activity

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.utils.PermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An app's activity that hears the answer to the editor's permission request. */
class HostActivity : Activity(), PermissionRequest.Response {
  /**
   * Each counter rises by one per callback, so the asserts can tell how many answers reached the
   * host.
   */
  var granted = 0
  var denied = 0
  override fun permissionGranted() { granted++ }
  override fun permissionDenied() { denied++ }
}

@RunWith(RobolectricTestRunner::class)
class PhotoEditorBuilderTest {
  /**
   * setup() takes the activity through create, start and resume, so it can start activities and
   * request permissions.
   */
  private val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
  private val source = Uri.parse("file:///sdcard/photo.png")
  /**
   * The source set here is what the test later expects to find in the settings list inside the
   * started intent.
   */
  private val builder = PhotoEditorBuilder(host)
    .setSettingsList(SettingsList().apply { getSettingsModel(LoadSettings::class.java).source = source })

  @Test
  fun hostStartsTheEditorForAResult() {
    // CAMERA is not in the manifest, so nothing is asked.
    builder.startActivityForResult(host, 7, arrayOf(Manifest.permission.CAMERA))

    // Takes the oldest start-for-result recorded by the shadow.
    val started = shadowOf(host).nextStartedActivityForResult
    assertEquals(PhotoEditorActivity::class.java.name, started.intent.component!!.className)
    assertEquals(7, started.requestCode)
    // The list travels as a parcel inside the "SETTINGS_LIST" bundle extra; the untyped
    // getParcelable is deprecated, hence the suppression.
    @Suppress("DEPRECATION")
    val list = started.intent.getBundleExtra("SETTINGS_LIST")!!.getParcelable<SettingsList>(ImgLyIntent.BUNDLE_EXTRA)!!
    assertEquals(source, list.getSettingsModel(LoadSettings::class.java).source)
  }

  /** The number of editors started since the last call (the permission dialog is started as an activity too). */
  private fun editorsStarted() =
    generateSequence { shadowOf(host).nextStartedActivity }.count { it.component?.className == PhotoEditorActivity::class.java.name }

  @Test
  fun aDeclaredPermissionIsAskedFirst() {
    val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
    builder.startActivityForResult(host, 7, permissions)
    // Holds the permissions and request code that the builder passed to the activity's permission
    // request.
    val request = shadowOf(host).lastRequestedPermission
    assertEquals(permissions.toList(), request.requestedPermissions.toList())
    // No editor has started yet, because the start waits for the permission answer.
    assertEquals(0, editorsStarted())

    // The recorded request code routes this answer to the host's Response; a denial is counted
    // once and starts nothing.
    PermissionRequest.onRequestPermissionsResult(request.requestCode, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    assertEquals(1, host.denied)
    assertEquals(0, editorsStarted())

    // A second run with another request code: the grant is counted once, and exactly one editor
    // start appears.
    builder.startActivityForResult(host, 8, permissions)
    PermissionRequest.onRequestPermissionsResult(shadowOf(host).lastRequestedPermission.requestCode, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertEquals(1, host.granted)
    assertEquals(1, editorsStarted())
  }
}
