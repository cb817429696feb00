package ly.img.android.pesdk.backend.model.state

import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorShowStateTest {

  @Test
  fun theFitUsesTheVisibleStageAndTheDownScale() {
    val context = RuntimeEnvironment.getApplication()
    IMGLY.setAppContext(context)
    val showState = StateHandler(context).getStateModel(EditorShowState::class.java)
    showState.setPreviewSize(0, 0, 1000, 800)
    showState.obtainCanvasTransformation().recycle()
    // Something covers the stage below 600 px, so a 2000 x 1000 crop fits into 1000 x 600 at half its size.
    showState.stageBottomCut = 600
    val crop = MultiRect.obtain(0f, 0f, 2000f, 1000f)
    showState.fitImageToStage(crop, 1f, false)
    assertEquals(0.5f, showState.scale, 0.0001f)
    val centre = floatArrayOf(1000f, 500f)
    showState.obtainCanvasTransformation().apply { mapPoints(centre) }.recycle()
    assertEquals(500f, centre[0], 0.01f)
    assertEquals(300f, centre[1], 0.01f)

    // A layer that wants the image shown smaller halves it again.
    showState.fitImageToStage(crop, 2f, false)
    assertEquals(0.25f, showState.scale, 0.0001f)
    crop.recycle()
  }
}
