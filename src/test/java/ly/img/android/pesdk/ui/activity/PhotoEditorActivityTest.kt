/*
 * Robolectric tests that start PhotoEditorActivity with the intent PhotoEditorBuilder hands a host
 * activity. They check its lifecycle, how saving ends the activity, a broadcast export through
 * RenderService, cancelling with Back, results of activities it starts for callers on other
 * threads, and the inflater helper's check of its context. editorIntent captures the intent from
 * the host instead of letting it launch, and await drives the main looper while work runs. The
 * init provider is set up per instance, before any test builds an activity.
 */
package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.HttpResponseCache
import android.os.Looper
import android.os.Parcel
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.R
import ly.img.android.opengl.GlStateShadow
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.constant.ImageExportFormat
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.operator.headless.RenderService
import ly.img.android.pesdk.backend.model.state.TransformSettings
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ly.img.android.IMGLYInitProvider
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlStateShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoEditorActivityTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * No test writes a file here; the broken-source test relies on that.
   */
  private val source = Uri.parse("file:///sdcard/photo.png")

  init {
    // Android creates the manifest's providers when the app starts; Robolectric leaves that to the test.
    Robolectric.setupContentProvider(IMGLYInitProvider::class.java)
  }

  /** The intent a host starts the editor with. */
  private fun editorIntent(list: SettingsList = SettingsList().apply { getSettingsModel(LoadSettings::class.java).source = source }): Intent {
    // A plain activity acts as host; its shadow captures the started intent, which the tests then
    // hand to Robolectric themselves.
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    PhotoEditorBuilder(host).setSettingsList(list).startActivityForResult(host, 1)
    return shadowOf(host).nextStartedActivity
  }

  @Test
  fun editorLifecycle() {
    val controller = Robolectric.buildActivity(PhotoEditorActivity::class.java, editorIntent()).setup()
    val editor = controller.get()

    // Installing the same folder and size again hands back the installed cache.
    val httpCache = File(context.externalCacheDir ?: context.cacheDir, "http")
    // Passes only if startup already installed a cache in that folder with 12 MiB, which is 12 x
    // 1024 x 1024 = 12,582,912 bytes.
    assertSame(HttpResponseCache.getInstalled(), HttpResponseCache.install(httpCache, 12L * 1024 * 1024))
    assertSame(context, IMGLY.getAppContext())

    assertFalse(editor.readStateHandler())
    val stateHandler = editor.stateHandler
    assertEquals(source, stateHandler.getStateModel(LoadSettings::class.java).source)
    val showState = stateHandler.getStateModel(EditorShowState::class.java)
    assertNotNull(editor.editorPreview)
    // Foreground follows the activity: true after setup's resume, false after pause, and true
    // again after resume.
    assertTrue(showState.isForeground)
    controller.pause()
    assertFalse(showState.isForeground)
    controller.resume()
    assertTrue(showState.isForeground)

    editor.finish()
    controller.pause().stop().destroy()
  }

  /** A 120x80 photo in that format. */
  private fun photo(format: Bitmap.CompressFormat): Uri {
    // Named after the format, for example photo.PNG, so the PNG and JPEG photos do not overwrite
    // each other.
    val file = File(context.cacheDir, "photo.${format.name}")
    val bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
    file.outputStream().use { bitmap.compress(format, 100, it) }
    return Uri.fromFile(file)
  }

  /** Runs the main looper until [condition] holds. */
  private fun await(condition: () -> Boolean) {
    // Gives up silently after 20 seconds; the assertions that follow then fail instead.
    val end = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < end) {
      Thread.sleep(5)
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  @Test
  fun saveFinishesWithTheResult() {
    val output = File(context.cacheDir, "result.jpg")
    val list = SettingsList()
    list.getSettingsModel(LoadSettings::class.java).source = photo(Bitmap.CompressFormat.PNG)
    // A turn of 180 degrees keeps width and height, so the output is still 120 x 80.
    list.getSettingsModel(TransformSettings::class.java).rotation = 180f
    list.getSettingsModel(PhotoEditorSaveSettings::class.java).apply {
      setExportFormat(ImageExportFormat.JPEG)
      setOutputToUri(Uri.fromFile(output))
    }
    val editor = Robolectric.buildActivity(PhotoEditorActivity::class.java, editorIntent(list)).setup().get()

    // The !! fails the test at once if the layout has no save button.
    editor.findViewById<View>(R.id.imgly_save_button)!!.performClick()
    await { editor.isFinishing }

    val shadow = shadowOf(editor)
    assertEquals(Activity.RESULT_OK, shadow.resultCode)
    val result = EditorSDKResult(shadow.resultIntent)
    assertEquals(EditorSDKResult.Status.EXPORT_DONE, result.resultStatus)
    assertEquals(Uri.fromFile(output), result.resultUri)
    // Reads only the size and MIME type, without decoding pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(output.path, bounds)
    assertEquals(listOf(120, 80, "image/jpeg"), listOf(bounds.outWidth, bounds.outHeight, bounds.outMimeType))
  }

  @Test
  fun saveOfABrokenSourceFinishesWithoutExport() {
    val editor = Robolectric.buildActivity(PhotoEditorActivity::class.java, editorIntent()).setup().get()
    val loadState = editor.stateHandler.getStateModel(LoadState::class.java)
    // The save starts only once source info is ready.
    await { loadState.isSourceInfoReady() }

    editor.findViewById<View>(R.id.imgly_save_button)!!.performClick()
    await { editor.isFinishing }

    assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
    val result = EditorSDKResult(shadowOf(editor).resultIntent)
    assertEquals(EditorSDKResult.Status.DONE_WITHOUT_EXPORT, result.resultStatus)
    assertEquals(source, result.sourceUri)
    assertNull(result.resultUri)
  }

  @Test
  fun saveForABroadcastExportsInTheBackground() {
    val output = File(context.cacheDir, "result.png")
    val list = SettingsList()
    list.getSettingsModel(LoadSettings::class.java).source = photo(Bitmap.CompressFormat.JPEG)
    list.getSettingsModel(TransformSettings::class.java).rotation = 180f
    list.getSettingsModel(PhotoEditorSaveSettings::class.java).setOutputToUri(Uri.fromFile(output))
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    PhotoEditorBuilder(host).setSettingsList(list).startActivityForBroadcast(host, "RESULT", emptyArray())
    val controller = Robolectric.buildActivity(PhotoEditorActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    val editor = controller.get()
    val saveState = editor.stateHandler.getStateModel(EditorSaveState::class.java)

    editor.findViewById<View>(R.id.imgly_save_button)!!.performClick()

    // The editor is finishing right after the click, without any waiting, while the save state is
    // in export mode; the export is left to the service started below.
    assertTrue(editor.isFinishing)
    assertTrue(saveState.isInExportMode)
    // The editor is destroyed before the service starts, so the export does not depend on it.
    controller.pause().stop().destroy()
    val service = shadowOf(context).nextStartedService
    assertEquals(RenderService::class.java.name, service.component!!.className)
    // Runs onStartCommand with no flags and start id 1.
    Robolectric.buildService(RenderService::class.java, service).create().startCommand(0, 1)
    val end = System.currentTimeMillis() + 20_000
    // Uses the same 20 second polling as await, waiting for the broadcast with the action given to
    // the builder.
    while (shadowOf(context).broadcastIntents.none { it.action == "RESULT" } && System.currentTimeMillis() < end) {
      Thread.sleep(5)
      shadowOf(Looper.getMainLooper()).idle()
    }
    val result = EditorSDKResult(shadowOf(context).broadcastIntents.single { it.action == "RESULT" })
    assertEquals(EditorSDKResult.Status.EXPORT_DONE, result.resultStatus)
    assertEquals(Uri.fromFile(output), result.resultUri)
    assertTrue(output.length() > 0)
  }

  @Test
  fun backCancels() {
    val editor = Robolectric.buildActivity(PhotoEditorActivity::class.java, editorIntent()).setup().get()

    @Suppress("DEPRECATION")
    editor.onBackPressed()

    assertTrue(editor.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
    // The result travels to the app in a parcel.
    val parcel = Parcel.obtain()
    // Reading the intent back from position 0 gives a copy that went through marshalling.
    shadowOf(editor).resultIntent.writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    val result = EditorSDKResult(Intent.CREATOR.createFromParcel(parcel))
    parcel.recycle()
    assertEquals(EditorSDKResult.Status.CANCELED, result.resultStatus)
    assertEquals(source, result.sourceUri)
    assertEquals(IMGLYProduct.PESDK, result.product)
    assertEquals(source, result.settingsList.getSettingsModel(LoadSettings::class.java).source)
    // An intent without an editor result is refused with NotAnImglyResultException.
    try {
      EditorSDKResult(Intent())
      fail()
    } catch (expected: EditorSDKResult.NotAnImglyResultException) {
    }
  }

  @Test
  fun subActivityResultsFromAnyThread() {
    val editor = Robolectric.buildActivity(PhotoEditorActivity::class.java, editorIntent()).setup().get()
    // A thread-safe queue, since the callbacks run off the main thread and the test waits on poll.
    val results = LinkedBlockingQueue<String>()
    val mainThread = Thread.currentThread()
    val requests = listOf(Intent("first"), Intent("second"))
    // Both requests come from a worker thread; join waits for them to be made, not answered.
    thread {
      for (request in requests) {
        editor.getActivityResult(request) { resultCode, _ ->
          results.add("${request.action} $resultCode ${Thread.currentThread() != mainThread}")
        }
      }
    }.join()
    // Runs the main-thread work that starts the two activities.
    shadowOf(Looper.getMainLooper()).idle()

    // The shadow hands back the latest start first.
    val started = listOf(shadowOf(editor).nextStartedActivityForResult, shadowOf(editor).nextStartedActivityForResult).reversed()
    assertEquals(requests, started.map { it.intent })
    // Request codes follow the order of the requests: 0 for first, 1 for second.
    assertEquals(listOf(0, 1), started.map { it.requestCode })

    editor.onActivityResult(1, Activity.RESULT_OK, null)
    // RESULT_OK is -1, so code 1 reaches the second callback, on a thread that is not the main
    // one.
    assertEquals("second -1 true", results.poll(5, TimeUnit.SECONDS))
    // A second result for code 1 finds no callback left and is only logged, once.
    editor.onActivityResult(1, Activity.RESULT_OK, null)
    editor.onActivityResult(0, Activity.RESULT_CANCELED, null)
    assertEquals("first 0 true", results.poll(5, TimeUnit.SECONDS))
    assertEquals(null, results.poll(100, TimeUnit.MILLISECONDS))
    assertEquals(1, ShadowLog.getLogsForTag("IMGLY").count { it.msg == "OnActivityResult callback is null" })
  }

  @Test
  fun inflaterHelpersRefuseOtherContexts() {
    try {
      // The application context is not an ImgLyActivity, so the call throws
      // IllegalArgumentException.
      ImgLyActivity.getInflater(context)
      fail()
    } catch (expected: IllegalArgumentException) {
    }
  }
}
