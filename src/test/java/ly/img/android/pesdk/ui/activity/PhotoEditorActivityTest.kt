package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.HttpResponseCache
import ly.img.android.IMGLY
import ly.img.android.IMGLYInitProvider
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoEditorActivityTest {
  private val context = RuntimeEnvironment.getApplication()
  private val source = Uri.parse("file:///sdcard/photo.png")

  init {
    // Android creates the manifest's providers when the app starts; Robolectric leaves that to the test.
    Robolectric.setupContentProvider(IMGLYInitProvider::class.java)
  }

  /** The intent a host starts the editor with. */
  private fun editorIntent(list: SettingsList = SettingsList().apply { getSettingsModel(LoadSettings::class.java).source = source }): Intent {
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
    assertSame(HttpResponseCache.getInstalled(), HttpResponseCache.install(httpCache, 12L * 1024 * 1024))
    assertSame(context, IMGLY.getAppContext())

    assertFalse(editor.readStateHandler())
    val stateHandler = editor.stateHandler
    assertEquals(source, stateHandler.getStateModel(LoadSettings::class.java).source)
    val showState = stateHandler.getStateModel(EditorShowState::class.java)
    assertNotNull(editor.editorPreview)
    assertTrue(showState.isForeground)
    controller.pause()
    assertFalse(showState.isForeground)
    controller.resume()
    assertTrue(showState.isForeground)

    editor.finish()
    controller.pause().stop().destroy()
  }

  @Test
  fun inflaterHelpersRefuseOtherContexts() {
    try {
      ImgLyActivity.getInflater(context)
      fail()
    } catch (expected: IllegalArgumentException) {
    }
  }
}
