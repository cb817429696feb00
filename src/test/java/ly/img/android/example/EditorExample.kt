package ly.img.android.example

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import java.io.File
import ly.img.android.IMGLYInitProvider
import ly.img.android.R
import ly.img.android.opengl.GlStateShadow
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.constant.ImageExportFormat
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: an app that opens the editor on an image and prints what comes back. Not a test;
 * the build leaves it out unless -Dtest names it:
 *
 *     mvn -q test -Dtest=EditorExample -Dsource=photo.png -Doutput=out.jpg
 *
 * Robolectric is the Android host, and GlStateShadow stands in for the GPU.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlStateShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorExample {

  /** The app: it starts the editor on a button press and hears of the result. */
  class HostActivity : Activity() {
    /**
     * This is set only when a result for EDITOR_REQUEST arrives with data, and run checks it.
     */
    var done = false

    fun openEditor(source: File, output: File) {
      val settingsList = SettingsList()
      settingsList.getSettingsModel(LoadSettings::class.java).source = Uri.fromFile(source)
      settingsList.getSettingsModel(PhotoEditorSaveSettings::class.java).apply {
        setOutputToUri(Uri.fromFile(output))
        // Only a .png output, in any letter case, gives PNG. Every other extension gives JPEG.
        setExportFormat(if (output.extension.equals("png", true)) ImageExportFormat.PNG else ImageExportFormat.JPEG)
      }
      // It is started for a result, so onActivityResult hears the editor's outcome under
      // EDITOR_REQUEST.
      PhotoEditorBuilder(this).setSettingsList(settingsList).startActivityForResult(this, EDITOR_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      // Results without data are ignored, so done stays false and run fails its check.
      if (requestCode != EDITOR_REQUEST || data == null) return
      val result = EditorSDKResult(data)
      // resultCode only tells RESULT_OK apart from everything else.
      println("status:  ${result.resultStatus} (${if (resultCode == RESULT_OK) "RESULT_OK" else "RESULT_CANCELED"})")
      println("source:  ${result.sourceUri}")
      println("result:  ${result.resultUri}")
      // The output was set as a file Uri, so its path names a local file.
      val file = result.resultUri?.path?.let { File(it) }
      // A missing or empty file counts as no output.
      if (file != null && file.length() > 0) {
        // Bounds only: size and type are read without decoding the pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        println("output:  ${file.length()} bytes, ${bounds.outWidth} × ${bounds.outHeight} ${bounds.outMimeType}")
      } else {
        println("output:  none written")
      }
      done = true
    }
  }

  @Test
  fun run() {
    // Without -Dsource the run prints its usage and passes.
    val source = System.getProperty("source")
    if (source.isNullOrEmpty()) {
      println("Name an image (and an output file, .jpg or .png):")
      println("    mvn -q test -Dtest=EditorExample -Dsource=photo.png -Doutput=out.jpg")
      return
    }
    // The output defaults to out.jpg in the working directory.
    val output = File(System.getProperty("output").takeUnless { it.isNullOrEmpty() } ?: "out.jpg").absoluteFile
    // The file is deleted first, so a file left by an earlier run isn't reported as output.
    output.delete()

    // Android creates the manifest's providers when the app starts; Robolectric leaves that to the app's host.
    Robolectric.setupContentProvider(IMGLYInitProvider::class.java)
    val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    host.openEditor(File(source).absoluteFile, output)

    // Android starts the editor for the app.
    val started = shadowOf(host).nextStartedActivityForResult
    // The editor is built from the intent the host sent, because Robolectric doesn't launch it.
    val editor = Robolectric.buildActivity(PhotoEditorActivity::class.java, started.intent).setup().get()
    val loadState = editor.stateHandler.getStateModel(LoadState::class.java)
    // Saving waits until the source info is ready.
    await { loadState.isSourceInfoReady() }

    // Once the editor is finishing, its result code and intent are set.
    editor.findViewById<View>(R.id.imgly_save_button)!!.performClick()
    await { editor.isFinishing }

    // Android hands the editor's result back to the app.
    shadowOf(host).receiveResult(started.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
    // This fails when no result with data reached the host.
    check(host.done) { "The editor gave no result" }
  }

  /** Runs the main looper until [condition] holds, for at most a minute. */
  private fun await(condition: () -> Boolean) {
    // After a minute this returns without error, and the checks after it report what didn't
    // happen.
    val end = System.currentTimeMillis() + 60_000
    while (!condition() && System.currentTimeMillis() < end) {
      // The sleep lets background threads progress, then idle runs what they posted to the main
      // looper.
      Thread.sleep(5)
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  private companion object {
    /**
     * Any value works, as long as onActivityResult compares against the same one.
     */
    const val EDITOR_REQUEST = 1
  }
}
