package ly.img.android.pesdk.backend.model.state

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import java.io.File
import ly.img.android.IMGLY
import ly.img.android.opengl.GlStateShadow
import ly.img.android.pesdk.backend.model.constant.ImageExportFormat
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Before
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
class EditorSaveStateTest {
  private val context = RuntimeEnvironment.getApplication()
  private val activity by lazy { Robolectric.buildActivity(Activity::class.java).get() }

  @Before
  fun setUp() {
    IMGLY.setAppContext(context)
    GlStateShadow.reset()
  }

  @After
  fun tearDown() = ThreadUtils.saveReleaseGlRender()

  /** A 120x80 PNG photo. */
  private fun photo(): Uri {
    val file = File(context.cacheDir, "photo.png")
    val bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
  }

  /** An editor's state of the photo, rotated half a turn so there is something to render. */
  private fun editor(configure: PhotoEditorSaveSettings.() -> Unit): StateHandler {
    val settings = SettingsList()
    settings.getSettingsModel(LoadSettings::class.java).source = photo()
    settings.getSettingsModel(TransformSettings::class.java).rotation = 180f
    settings.getSettingsModel(PhotoEditorSaveSettings::class.java).configure()
    return StateHandler(context, settings)
  }

  private class Result(val stateHandler: StateHandler, val source: Uri?, val output: Uri?)

  /** Prepares the output and saves as the editor does, then waits on the main looper for the result. */
  private fun StateHandler.export(): Result {
    val saveState = getStateModel(EditorSaveState::class.java)
    var result: Result? = null
    saveState.prepareOutputUri(activity) {
      saveState.saveResult(context, { handler, source, output -> result = Result(handler, source, output) }, null)
    }
    val end = System.currentTimeMillis() + 20_000
    while (result == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return assertNotNull("no result", result).let { result!! }
  }

  @Test
  fun exportsAPhotoWithoutPreviewToAFile() {
    for (format in listOf(ImageExportFormat.JPEG, ImageExportFormat.PNG)) {
      val file = File(context.cacheDir, "result.$format")
      val editor = editor {
        setExportFormat(format)
        setOutputToUri(Uri.fromFile(file))
      }
      val log = ExportEventLog(editor)

      val result = editor.export()

      assertSame(editor, result.stateHandler)
      assertEquals(editor.getStateModel(LoadSettings::class.java).source, result.source)
      assertEquals(Uri.fromFile(file), result.output)
      val options = BitmapFactory.Options()
      assertNotNull(file.inputStream().use { BitmapFactory.decodeStream(it, null, options) })
      assertEquals(listOf(120, 80), listOf(options.outWidth, options.outHeight))
      assertEquals(if (format == ImageExportFormat.JPEG) "image/jpeg" else "image/png", options.outMimeType)
      val events = log.events.distinct()
      assertEquals(
        listOf(
          EditorSaveState.Event.EXPORT_START,
          ProgressState.Event.EXPORT_START,
          ProgressState.Event.EXPORT_PROGRESS,
          ProgressState.Event.EXPORT_FINISH,
          EditorSaveState.Event.EXPORT_DONE
        ),
        events
      )
    }
  }
}
