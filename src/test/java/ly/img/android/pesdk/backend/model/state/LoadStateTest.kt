/*
 * Checks how LoadState classifies an editor's source and which events it fires on the way. The
 * cases are a generated PNG, a shadowed video track, a missing file and a video opened by the
 * photo product. RecordingLoadState is requested from the handler so that every event it
 * dispatches is noted. load builds an editor, marks it ready and waits for SOURCE_INFO before the
 * assertions read the type, size and event list.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.util.Collections
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.MediaExtractorShadow
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.LoadState.Event.IS_READY
import ly.img.android.pesdk.backend.model.state.LoadState.Event.SOURCE_INFO
import ly.img.android.pesdk.backend.model.state.LoadState.Event.SOURCE_IS_BROKEN
import ly.img.android.pesdk.backend.model.state.LoadState.Event.SOURCE_IS_UNSUPPORTED
import ly.img.android.pesdk.backend.model.state.LoadState.SourceType
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaExtractorShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoadStateTest {
  private val context = RuntimeEnvironment.getApplication()
  private val video = Uri.parse("file:///clip.mp4")

  /** The editor's LoadState, noting the events it fires. */
  class RecordingLoadState : LoadState() {
    // Synchronized because dispatch can happen on another thread while load polls the list.
    val events: MutableList<String> = Collections.synchronizedList(ArrayList())

    override fun dispatchEvent(event: String, isRevert: Boolean) {
      // Noted before being passed on, so the list follows dispatch order.
      events += event
      super.dispatchEvent(event, isRevert)
    }
  }

  @Before
  fun setUp() {
    IMGLY.setAppContext(context)
    MediaExtractorShadow.reset()
    // The shadow is cleared and given a single 64 x 48 AVC track with one 8-byte sample for the
    // video URI.
    MediaExtractorShadow.addTrack(video, MediaExtractorShadow.Track(MediaFormat.createVideoFormat("video/avc", 64, 48), listOf(ByteArray(8)), 40_000))
  }

  /** Starts an editor on [source] and waits for its source info. */
  private fun load(source: Uri, product: IMGLYProduct = IMGLYProduct.PESDK): RecordingLoadState {
    val settings = SettingsList().apply { getSettingsModel(LoadSettings::class.java).source = source }
    val stateHandler = StateHandler(context, product, settings)
    val loadState = stateHandler.getStateModel(RecordingLoadState::class.java)
    // Marks the editor ready; each expected list begins with IS_READY before the source events.
    stateHandler.getStateModel(EditorShowState::class.java).callReady()
    val end = System.currentTimeMillis() + 5000
    // Polls every 5 ms for up to 5 s. A load that stalls shows up as a mismatched event list.
    while (SOURCE_INFO !in loadState.events && System.currentTimeMillis() < end) Thread.sleep(5)
    return loadState
  }

  /**
   * write gets the cache file before its URI is made, so the file exists when the editor opens it.
   */
  private fun file(name: String, write: (File) -> Unit) = Uri.fromFile(File(context.cacheDir, name).also(write))

  @Test
  fun classifiesAPhotoAndAVideoWhenTheEditorIsReady() {
    val png = file("photo.png") { file ->
      file.outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    val photo = load(png)
    assertEquals(SourceType.IMAGE, photo.sourceType)
    assertEquals(ImageSize(30, 20), photo.getSourceSize())
    // A readable source fires only IS_READY and SOURCE_INFO.
    assertEquals(listOf(IS_READY, SOURCE_INFO), photo.events)

    val clip = load(video, IMGLYProduct.VESDK)
    assertEquals(SourceType.VIDEO, clip.sourceType)
    assertEquals(ImageSize(64, 48), clip.getSourceSize())
    assertEquals(listOf(IS_READY, SOURCE_INFO), clip.events)
  }

  @Test
  fun aBrokenSourceOrOneOfTheOtherProductIsReported() {
    val missing = load(Uri.fromFile(File(context.cacheDir, "missing.jpg")))
    assertEquals(SourceType.BROKEN, missing.sourceType)
    assertTrue(missing.isSourceBroken())
    // A missing file fires both SOURCE_IS_BROKEN and SOURCE_IS_UNSUPPORTED before SOURCE_INFO.
    assertEquals(listOf(IS_READY, SOURCE_IS_BROKEN, SOURCE_IS_UNSUPPORTED, SOURCE_INFO), missing.events)

    // The photo editor finds the video but does not show it.
    val clip = load(video)
    assertEquals(SourceType.VIDEO, clip.sourceType)
    assertNull(clip.videoSource)
    // The photo product fires SOURCE_IS_UNSUPPORTED but not SOURCE_IS_BROKEN.
    assertEquals(listOf(IS_READY, SOURCE_IS_UNSUPPORTED, SOURCE_INFO), clip.events)
  }
}
