/*
 * Runs the headless export path end to end under Robolectric, with native graphics and shadowed GL
 * state. The editor's StateHandler prepares its output URI, and RenderServiceDispatcher then
 * starts RenderService, which finds the editor by its id. The service exports the 60x40 PNG to the
 * output file and broadcasts an EditorSDKResult, then stops itself and leaves the foreground. A
 * second test gives the service an id no editor has and expects it to stop at once without any
 * broadcast.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import java.io.File
import ly.img.android.IMGLY
import ly.img.android.opengl.GlStateShadow
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlStateShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RenderServiceTest {
  private val context = RuntimeEnvironment.getApplication()

  @After
  fun tearDown() = ThreadUtils.safeReleaseGlRender()

  @Test
  fun exportsTheEditorFoundByItsIdAndBroadcastsUnderThePermission() {
    IMGLY.setAppContext(context)
    val photo = File(context.cacheDir, "photo.png")
    // A 60x40 bitmap saved as lossless PNG is the source. Its pixels are not checked, only the
    // URIs and status of the result.
    photo.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val output = File(context.cacheDir, "result.jpg")
    val settings = SettingsList()
    settings.getSettingsModel(LoadSettings::class.java).source = Uri.fromFile(photo)
    settings.getSettingsModel(TransformSettings::class.java).rotation = 180f
    // The output goes to a file URI in the cache dir, and the result URI is later compared with
    // it.
    settings.getSettingsModel(PhotoEditorSaveSettings::class.java).setOutputToUri(Uri.fromFile(output))

    // The editor's save for a broadcast (the editor's own test runs it from the activity): output, service, close.
    val app = Robolectric.buildActivity(Activity::class.java).get()
    val editor = StateHandler(app, settings)
    val saveState = editor.getStateModel(EditorSaveState::class.java)
    // The export is started only in the callback, after prepareOutputUri has settled the output.
    saveState.prepareOutputUri(app) {
      // "test.RESULT" is the action of the result broadcast, and "test.RECEIVE" is the permission
      // that broadcast is sent under.
      RenderServiceDispatcher.startExport(app, editor, "test.RESULT", "test.RECEIVE")
      saveState.notifyExportStartedInBackground()
    }
    // The shadow only records startService, so the test drives the service by hand below.
    val serviceIntent = shadowOf(context).nextStartedService
    assertEquals(RenderService::class.java.name, serviceIntent.component!!.className)

    // The result goes out under the permission, which this app does not hold.
    val received = ArrayList<Intent>()
    context.registerReceiver(object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) { received += intent }
    }, IntentFilter("test.RESULT"), Context.RECEIVER_NOT_EXPORTED)
    // create and startCommand run the lifecycle calls directly. The export finishes later, so the
    // test polls for the broadcast.
    val service = Robolectric.buildService(RenderService::class.java, serviceIntent).create().startCommand(0, 1).get()
    // Polls for up to 20 seconds, sleeping 5 ms and idling the main looper each round so tasks
    // posted to it can run, until the shadow records a broadcast.
    val end = System.currentTimeMillis() + 20_000
    while (shadowOf(context).broadcastIntents.isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(5)
      shadowOf(Looper.getMainLooper()).idle()
    }

    // One more idle drains tasks still queued on the main looper before the checks.
    shadowOf(Looper.getMainLooper()).idle()
    val result = EditorSDKResult(shadowOf(context).broadcastIntents.single())
    assertEquals(listOf(EditorSDKResult.Status.EXPORT_DONE, Uri.fromFile(photo), Uri.fromFile(output)), listOf(result.resultStatus, result.sourceUri, result.resultUri))
    // The receiver never fires because the app lacks the permission, yet the shadow still lists
    // the sent intent.
    assertTrue(received.isEmpty())
    assertTrue(shadowOf(service).isStoppedBySelf && shadowOf(service).isForegroundStopped)
  }

  @Test
  fun stopsAtOnceWhenTheEditorIsGone() {
    // No editor exists under this id, so the service has nothing to export.
    val intent = Intent(context, RenderService::class.java)
      .putExtra(RenderServiceDispatcher.EXTRA_STATE_HANDLER_ID, "closed editor")
      .putExtra(RenderServiceDispatcher.EXTRA_BROADCAST_ACTION, "test.RESULT")
    val service = Robolectric.buildService(RenderService::class.java, intent).create().startCommand(0, 1).get()
    assertTrue(shadowOf(service).isStoppedBySelf && shadowOf(service).isForegroundStopped)
    assertTrue(shadowOf(context).broadcastIntents.isEmpty())
  }
}
