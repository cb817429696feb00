/*
 * Runs photo exports end to end under Robolectric, with native graphics and a GL state shadow.
 * Each test builds a SettingsList around a generated 120 x 80 green PNG, wraps it in a
 * StateHandler and drives EditorSaveState through prepareOutputUri and then saveResult. The export
 * helper pumps the main looper until the save callback has run, because that callback is posted
 * there. Tests then check the written bytes, the callback's handler, source and output, and the
 * order of events that ExportEventLog saw. setUp must give IMGLY the application context before
 * any editor is built, and tearDown releases the GL renderer after every test.
 */
package ly.img.android.pesdk.backend.model.state

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.content.ContentUris
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.views.EditorPreview
import ly.img.android.pesdk.ui.activity.ImgLyActivity
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import ly.img.android.IMGLY
import ly.img.android.opengl.GlStateShadow
import ly.img.android.pesdk.backend.model.constant.ImageExportFormat
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
  /**
   * Built but never taken through its lifecycle. It only serves as the activity that
   * prepareOutputUri receives and as the owner of the content resolver that the gallery test
   * shadows.
   */
  private val activity by lazy { Robolectric.buildActivity(Activity::class.java).get() }

  @Before
  fun setUp() {
    IMGLY.setAppContext(context)
    // Reset before each test so that GL shadow state from an earlier test does not carry over.
    GlStateShadow.reset()
  }

  @After
  fun tearDown() = ThreadUtils.safeReleaseGlRender()

  /** A 120x80 PNG photo. */
  private fun photo(): Uri {
    // Every call rewrites the same cache file, so all editors in one test point at identical 120 x
    // 80 content. Lossless PNG keeps that size for assertPhoto to compare against.
    val file = File(context.cacheDir, "photo.png")
    val bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
  }

  /** An editor's state of the photo, rotated half a turn so there is something to render. */
  private fun editor(edited: Boolean = true, configure: PhotoEditorSaveSettings.() -> Unit): StateHandler {
    // A fresh SettingsList on each call keeps editors independent. With edited false the rotation
    // keeps its default, which the nothing-to-render test relies on.
    val settings = SettingsList()
    settings.getSettingsModel(LoadSettings::class.java).source = photo()
    if (edited) settings.getSettingsModel(TransformSettings::class.java).rotation = 180f
    // configure runs on the save settings before the StateHandler exists, so the handler is built
    // with that format and output target already set.
    settings.getSettingsModel(PhotoEditorSaveSettings::class.java).configure()
    return StateHandler(context, settings)
  }

  /**
   * What the save callback hands back: the handler, the loaded source and the written output,
   * which is null when nothing was exported.
   */
  private class Result(val stateHandler: StateHandler, val source: Uri?, val output: Uri?)

  /** Prepares the output and saves as the editor does, then waits on the main looper for the export's end. */
  private fun StateHandler.export(): Result? {
    val saveState = getStateModel(EditorSaveState::class.java)
    var result: Result? = null
    var started = false
    /**
     * saveResult runs only inside prepareOutputUri's callback, so the output target is settled
     * first. started records that this happened, and until then the loop below keeps waiting even
     * though export mode is still off.
     */
    saveState.prepareOutputUri(activity) {
      started = true
      saveState.saveResult(context, { handler, source, output -> result = Result(handler, source, output) }, null)
    }
    /**
     * Waits up to 20 s, idling the main looper every 5 ms so posted work runs. It stops once a
     * result exists, or once the export has started and left export mode.
     */
    val end = System.currentTimeMillis() + 20_000
    do {
      Thread.sleep(5)
      shadowOf(Looper.getMainLooper()).idle()
    } while (result == null && (!started || saveState.isInExportMode) && System.currentTimeMillis() < end)
    // A headless export posts its result to the main looper just after its export mode ends.
    val grace = System.currentTimeMillis() + 1000
    /**
     * Allows one more second for the posted result; if it never comes, null is returned and
     * callers that use !! fail there.
     */
    while (result == null && System.currentTimeMillis() < grace) {
      Thread.sleep(5)
      shadowOf(Looper.getMainLooper()).idle()
    }
    return result
  }

  /** The bytes decode to an image of the photo's size and of that type. */
  private fun assertPhoto(bytes: ByteArray, mimeType: String) {
    val options = BitmapFactory.Options()
    // A null bitmap means the bytes are not a decodable image. Otherwise the decoder has filled
    // outWidth, outHeight and outMimeType.
    assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options))
    // The three values are compared as one list, so a failure shows all of them at once.
    assertEquals(listOf(120, 80, mimeType), listOf(options.outWidth, options.outHeight, options.outMimeType))
  }

  @Test
  fun exportsAPhotoWithoutPreviewToAFile() {
    for (format in listOf(ImageExportFormat.JPEG, ImageExportFormat.PNG)) {
      // Each format gets its own file and its own editor, so the two rounds share nothing but the
      // source photo.
      val file = File(context.cacheDir, "result.$format")
      val editor = editor {
        setExportFormat(format)
        setOutputToUri(Uri.fromFile(file))
      }
      // Attached before the export so that it sees the very first event.
      val log = ExportEventLog(editor)

      val result = editor.export()!!

      assertSame(editor, result.stateHandler)
      assertEquals(editor.getStateModel(LoadSettings::class.java).source, result.source)
      assertEquals(Uri.fromFile(file), result.output)
      assertPhoto(file.readBytes(), if (format == ImageExportFormat.JPEG) "image/jpeg" else "image/png")
      // distinct keeps the first appearance of each event, so the check holds however often one
      // repeats. The expected order has EditorSaveState's start and done around ProgressState's
      // start, progress and finish.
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

  @Test
  fun exportsToATempFileOrTheGallery() {
    // With no output target configured, the export writes a temporary file. The test expects that
    // file's name to start with imgly_ and end with .png.
    val temp = editor { setExportFormat(ImageExportFormat.PNG) }.export()!!.output!!
    val file = File(temp.path!!)
    assertTrue(file.name, file.name.startsWith("imgly_") && file.name.endsWith(".png"))
    assertPhoto(file.readBytes(), "image/png")

    val resolver = shadowOf(activity.contentResolver)
    // The test expects the gallery insert to yield row 1 of external images, and
    // registerOutputStream sends writes to that row into the byte stream.
    val entry = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
    val written = ByteArrayOutputStream()
    resolver.registerOutputStream(entry, written)
    val gallery = editor {
      setExportFormat(ImageExportFormat.JPEG)
      setOutputToGallery("Pictures/Edits", "edit")
    }.export()!!
    assertEquals(entry, gallery.output)
    // Exactly one insert must have happened. Its values hold the name given to setOutputToGallery
    // with .jpg added, together with the relative path.
    val values = resolver.insertStatements.single().contentValues
    assertEquals(listOf("edit.jpg", "Pictures/Edits"), listOf(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)))
    assertPhoto(written.toByteArray(), "image/jpeg")
  }

  @Test
  fun nothingToRenderEndsWithoutOutput() {
    val file = File(context.cacheDir, "unedited.jpg")
    // Without the rotation the photo carries no edits. The test expects start and done only, with
    // no progress events and no file.
    val editor = editor(edited = false) { setOutputToUri(Uri.fromFile(file)) }
    val log = ExportEventLog(editor)
    val result = editor.export()
    // EXPORT_DONE can come after the result, so the log is awaited before its events are checked.
    log.awaitDone()
    val saveState = editor.getStateModel(EditorSaveState::class.java)
    assertEquals(listOf(EditorSaveState.Event.EXPORT_START, EditorSaveState.Event.EXPORT_DONE), log.events)
    // The callback still hears that the export ended, with no output.
    assertSame(editor, result?.stateHandler)
    assertNull(result?.output)
    assertNull(saveState.outputUri)
    // Export mode must have ended, and the target file must never have been created.
    assertFalse(saveState.isInExportMode || file.exists())
  }

  @Test
  fun exportsThroughThePreview() {
    val file = File(context.cacheDir, "previewed.png")
    val settings = SettingsList()
    settings.getSettingsModel(LoadSettings::class.java).source = photo()
    settings.getSettingsModel(TransformSettings::class.java).rotation = 180f
    settings.getSettingsModel(PhotoEditorSaveSettings::class.java).apply {
      setExportFormat(ImageExportFormat.PNG)
      setOutputToUri(Uri.fromFile(file))
    }
    // The settings travel as a parcelable under BUNDLE inside the SETTINGS_LIST extra, which are
    // the keys ImgLyActivity is expected to read.
    val intent = Intent(context, ImgLyActivity::class.java)
      .putExtra("SETTINGS_LIST", Bundle().apply { putParcelable("BUNDLE", settings) })
    val controller = Robolectric.buildActivity(ImgLyActivity::class.java, intent).create()
    val editor = controller.get().stateHandler
    val preview = EditorPreview(controller.get())
    // The preview becomes the activity's content before the activity is started, resumed and made
    // visible.
    controller.get().setContentView(preview)
    controller.start().resume().visible()
    val showState = editor.getStateModel(EditorShowState::class.java)
    // Waits up to 10 s, advancing the main looper by 10 ms on each turn, until the preview has
    // laid the image out wider than 1 px.
    val end = System.currentTimeMillis() + 10_000
    while (showState.imageRect.width() <= 1 && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
      Thread.sleep(5)
    }
    assertSame(preview, showState.currentPreviewDisplay)
    val log = ExportEventLog(editor)
    // The same helper as the headless tests; awaitDone then covers a done event that arrives after
    // the result.
    val result = editor.export()!!
    log.awaitDone()

    assertEquals(Uri.fromFile(file), result.output)
    assertPhoto(file.readBytes(), "image/png")
    // The preview's frames rendered it: no worker export was set up.
    assertNull(editor.getStateModel(ExportState::class.java).outputUri)
    assertEquals(
      listOf(
        EditorSaveState.Event.EXPORT_START,
        ProgressState.Event.EXPORT_START,
        ProgressState.Event.EXPORT_PROGRESS,
        ProgressState.Event.EXPORT_FINISH,
        EditorSaveState.Event.EXPORT_DONE
      ),
      log.events.distinct()
    )
  }

  @Test
  fun aJpegKeepsTheExifOfTheSourceWithItsPixelsUpright() {
    val source = File(context.cacheDir, "turned.jpg")
    // The source JPEG is stored as 120 x 80 pixels, then tagged with a maker and a quarter-turn
    // orientation, so it is meant to be shown turned.
    source.outputStream().use { Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    ExifInterface(source.path).apply {
      setAttribute(ExifInterface.TAG_MAKE, "Maker")
      setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
      saveAttributes()
    }
    val file = File(context.cacheDir, "upright.jpg")
    val editor = editor {
      setExportFormat(ImageExportFormat.JPEG)
      setOutputToUri(Uri.fromFile(file))
    }
    // Replaces the green PNG that editor() set, after the editor was built.
    editor.getStateModel(LoadSettings::class.java).source = Uri.fromFile(source)

    editor.export()!!

    val options = BitmapFactory.Options()
    file.inputStream().use { BitmapFactory.decodeStream(it, null, options) }
    // The quarter turn from EXIF makes 120 x 80 into 80 x 120, and the editor's half turn leaves
    // that size unchanged.
    assertEquals(listOf(80, 120), listOf(options.outWidth, options.outHeight))
    val exif = ExifInterface(file.path)
    assertEquals("Maker", exif.getAttribute(ExifInterface.TAG_MAKE))
    // The maker tag is carried over, while the orientation reads normal because the written pixels
    // are already upright.
    assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
  }
}
