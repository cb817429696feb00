/*
 * Checks how EditorShowState fits an image into the preview stage. One case uses a hand-set stage,
 * a bottom cut and a crop; the other loads a real 300 x 900 PNG and turns it through
 * TransformSettings. Both read back the resulting scale and map image coordinates onto the screen.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import java.io.File
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorShowStateTest {

  @Test
  fun theFitUsesTheVisibleStageAndTheDownScale() {
    val context = RuntimeEnvironment.getApplication()
    IMGLY.setAppContext(context)
    val showState = StateHandler(context).getStateModel(EditorShowState::class.java)
    // A 1000 x 800 preview placed at the origin.
    showState.setPreviewSize(0, 0, 1000, 800)
    showState.obtainCanvasTransformation().recycle()
    // Something covers the stage below 600 px, so a 2000 x 1000 crop fits into 1000 x 600 at half its size.
    showState.stageBottomCut = 600
    val crop = MultiRect.obtain(0f, 0f, 2000f, 1000f)
    // The second argument divides the fit further: 1 keeps the fitted scale, and 2 halves it, as
    // checked below.
    showState.fitImageToStage(crop, 1f, false)
    assertEquals(0.5f, showState.scale, 0.0001f)
    // The crop's centre (1000, 500) must land at the centre of the visible stage: x = 1000 / 2 =
    // 500 and y = 600 / 2 = 300.
    val centre = floatArrayOf(1000f, 500f)
    showState.obtainCanvasTransformation().apply { mapPoints(centre) }.recycle()
    assertEquals(500f, centre[0], 0.01f)
    assertEquals(300f, centre[1], 0.01f)

    // A layer that wants the image shown smaller halves it again.
    showState.fitImageToStage(crop, 2f, false)
    assertEquals(0.25f, showState.scale, 0.0001f)
    // MultiRect comes from obtain, so it is handed back with recycle.
    crop.recycle()
  }

  @Test
  fun aTurnedImageIsFittedAtItsTurnedSize() {
    val context = RuntimeEnvironment.getApplication()
    IMGLY.setAppContext(context)
    val file = File(context.cacheDir, "tall.png")
    file.outputStream().use { Bitmap.createBitmap(300, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val settings = SettingsList().apply { getSettingsModel(LoadSettings::class.java).source = Uri.fromFile(file) }
    val stateHandler = StateHandler(context, IMGLYProduct.PESDK, settings)
    // Source info is loaded directly, so the image size is known before the stage size and
    // rotation are set.
    stateHandler.getStateModel(LoadState::class.java).loadSourceInfo()
    val showState = stateHandler.getStateModel(EditorShowState::class.java)
    showState.setPreviewSize(0, 0, 320, 470)
    stateHandler.getStateModel(TransformSettings::class.java).rotation = 90f
    // Idles the main looper so that work posted after the rotation change runs before the scale is
    // read.
    shadowOf(Looper.getMainLooper()).idle()
    // Turned by 90 degrees, the 300 x 900 image is 900 x 300 and lies inside the stage.
    assertEquals(320f / 900f, showState.scale, 0.0001f)
    // 900 x 300 at 320 / 900 is 320 x about 107, so the visible region must stay inside the 320 x
    // 470 stage, allowing a hundredth of a pixel at the sides.
    val onScreen = showState.obtainVisibleImageRegion()
    assertTrue("$onScreen", onScreen.left >= -0.01f && onScreen.right <= 320.01f && onScreen.top >= 0f && onScreen.bottom <= 470f)
    onScreen.recycle()
  }
}
