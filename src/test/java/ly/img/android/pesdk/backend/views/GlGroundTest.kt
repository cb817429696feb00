/*
 * Robolectric tests that start the editor activity on a generated 400 x 200 PNG with an
 * EditorPreview as content, then check the fit of the image, how touches pan, zoom and reach
 * layers, and how frames and overlays get drawn. setUp maps EventRecorderAccessor to
 * EventRecorder, so once startEditor registers the recorder with the state handler, each listed
 * EditorShowState event appends its name. The tests poll that list through waitFor. NotingLayer
 * and CountingGlLayer, added through their settings to LayerListSettings, count what reaches them.
 */
package ly.img.android.pesdk.backend.views

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import java.awt.image.BufferedImage
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import ly.img.android.IMGLY
import ly.img.android.events.`$EventAccessorMap`
import ly.img.android.events.`$EventCall_EditorShowState_CHANGE_SIZE`
import ly.img.android.events.`$EventCall_EditorShowState_IMAGE_RECT`
import ly.img.android.events.`$EventCall_EditorShowState_IS_READY`
import ly.img.android.events.`$EventCall_EditorShowState_LAYER_DOUBLE_TAPPED`
import ly.img.android.events.`$EventCall_EditorShowState_LAYER_TOUCH_END`
import ly.img.android.events.`$EventCall_EditorShowState_LAYER_TOUCH_START`
import ly.img.android.events.`$EventCall_EditorShowState_PREVIEW_IS_READY`
import ly.img.android.events.`$EventCall_EditorShowState_PREVIEW_RENDERED`
import ly.img.android.events.`$EventCall_EditorShowState_TRANSFORMATION`
import ly.img.android.opengl.GlStateShadow
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.UILayer
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.AbsUILayerState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.manager.`$EventSet`
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.ui.activity.ImgLyActivity
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Notes the name of each editor event it hears, in order. */
class EventRecorder {
  /**
   * Synchronized because events raised on other threads may append to it while the test thread
   * reads or clears it.
   */
  val events: MutableList<String> = Collections.synchronizedList(ArrayList())
}

/**
 * The accessor found for EventRecorder through the map filled in setUp; each call method records
 * its event's bare name.
 */
class EventRecorderAccessor : `$EventSet`(),
  `$EventCall_EditorShowState_CHANGE_SIZE`.Synchrony<EventRecorder>,
  `$EventCall_EditorShowState_IMAGE_RECT`.Synchrony<EventRecorder>,
  `$EventCall_EditorShowState_IS_READY`.Synchrony<EventRecorder>,
  `$EventCall_EditorShowState_TRANSFORMATION`.Synchrony<EventRecorder>,
  `$EventCall_EditorShowState_PREVIEW_IS_READY`.Synchrony<EventRecorder>,
  `$EventCall_EditorShowState_PREVIEW_RENDERED`.Synchrony<EventRecorder>,
  `$EventCall_EditorShowState_LAYER_DOUBLE_TAPPED`.Synchrony<EventRecorder>,
  `$EventCall_EditorShowState_LAYER_TOUCH_START`.Synchrony<EventRecorder>,
  `$EventCall_EditorShowState_LAYER_TOUCH_END`.Synchrony<EventRecorder> {
  override fun getSynchronyEventNames() = arrayOf("CHANGE_SIZE", "IMAGE_RECT", "IS_READY", "TRANSFORMATION",
    "PREVIEW_IS_READY", "PREVIEW_RENDERED", "LAYER_DOUBLE_TAPPED", "LAYER_TOUCH_START", "LAYER_TOUCH_END"
  ).map { "EditorShowState.$it" }.toTypedArray()
  override fun getMainThreadEventNames() = arrayOf<String>()
  override fun getWorkerThreadEventNames() = arrayOf<String>()
  /**
   * Every call ignores its Boolean argument and appends one name, so the list keeps arrival order,
   * duplicates included.
   */
  override fun `$callEvent_EditorShowState_CHANGE_SIZE`(o: EventRecorder, r: Boolean) { o.events += "CHANGE_SIZE" }
  override fun `$callEvent_EditorShowState_IMAGE_RECT`(o: EventRecorder, r: Boolean) { o.events += "IMAGE_RECT" }
  override fun `$callEvent_EditorShowState_IS_READY`(o: EventRecorder, r: Boolean) { o.events += "IS_READY" }
  override fun `$callEvent_EditorShowState_TRANSFORMATION`(o: EventRecorder, r: Boolean) { o.events += "TRANSFORMATION" }
  override fun `$callEvent_EditorShowState_PREVIEW_IS_READY`(o: EventRecorder, r: Boolean) { o.events += "PREVIEW_IS_READY" }
  override fun `$callEvent_EditorShowState_PREVIEW_RENDERED`(o: EventRecorder, r: Boolean) { o.events += "PREVIEW_RENDERED" }
  override fun `$callEvent_EditorShowState_LAYER_DOUBLE_TAPPED`(o: EventRecorder, r: Boolean) { o.events += "LAYER_DOUBLE_TAPPED" }
  override fun `$callEvent_EditorShowState_LAYER_TOUCH_START`(o: EventRecorder, r: Boolean) { o.events += "LAYER_TOUCH_START" }
  override fun `$callEvent_EditorShowState_LAYER_TOUCH_END`(o: EventRecorder, r: Boolean) { o.events += "LAYER_TOUCH_END" }
}

/** A layer that notes what reaches it, and answers a click when [respond] says so. */
class NotingLayer(stateHandler: StateHandler) : UILayer(stateHandler) {
  /**
   * This is what doRespondOnClick answers; while it is false, a tap passes this layer by and
   * nothing gets selected.
   */
  var respond = false
  var draws = 0
  var transformations = 0
  val motions = ArrayList<String>()
  override fun onTransformationUpdated(event: EditorShowState) {
    // Counted only after the base class has handled the update.
    super.onTransformationUpdated(event)
    transformations++
  }
  override fun onDrawUI(canvas: Canvas) { draws++ }
  override fun setImageRect(source: Rect) {}
  override fun isRelativeToCrop() = false
  override fun doRespondOnClick(event: TransformedMotionEvent) = respond
  override fun onMotionEvent(event: TransformedMotionEvent) {
    // The checkpoint test comes first, so an event that is both a checkpoint and a release counts
    // as start.
    motions += if (event.isCheckpoint) "start" else if (event.isRelease) "end" else "move"
  }
}

/** A GL layer that counts its frames. */
class CountingGlLayer(stateHandler: StateHandler) : GlLayer(stateHandler) {
  /**
   * Volatile because the test thread polls it in waitFor while frames are drawn on another thread.
   */
  @Volatile var frames = 0
  /**
   * Reports success at once, so the layer needs no second setup try.
   */
  override fun glSetup() = true
  override fun onDrawLayer(requested: Requested) { frames++ }
  override fun setImageRect(source: Rect) {}
  override fun isRelativeToCrop() = false
}

class CountingGlLayerSettings : AbsLayerSettings() {
  override fun createLayer() = CountingGlLayer(settingsHandler)
  override fun getLayerToolId(): String? = null
  /**
   * Casts whatever getLayer() returns; the cast fails on anything but a CountingGlLayer.
   */
  val layer get() = getLayer() as CountingGlLayer
}

/**
 * Being an AbsUILayerState, its layer is the kind the tests find in showState.uiOverlayDrawers
 * once attached.
 */
class NotingLayerSettings : AbsUILayerState() {
  override fun createLayer() = NotingLayer(settingsHandler)
  override fun getLayerToolId(): String? = null
  val layer get() = getLayer() as NotingLayer
}

/**
 * Native graphics mode lets Bitmap and Canvas draw in the JVM; GlStateShadow is reset in setUp,
 * and its draws list is read in the rendering test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GlStateShadow::class])
class GlGroundTest {
  private val context = RuntimeEnvironment.getApplication()
  private val recorder = EventRecorder()
  /**
   * Set by startEditor, which every test must call before using these four.
   */
  private lateinit var controller: ActivityController<ImgLyActivity>
  private lateinit var preview: EditorPreview
  private lateinit var stateHandler: StateHandler
  private lateinit var showState: EditorShowState

  @Before
  fun setUp() {
    IMGLY.setAppContext(context)
    // Clears what earlier tests recorded, so the draws checked later come from this test.
    GlStateShadow.reset()
    // Must come before startEditor calls registerSettingsEventListener, so the state handler can
    // find how to deliver events to the recorder.
    `$EventAccessorMap`.classAccessorsMap[EventRecorder::class.java] = EventRecorderAccessor::class.java
  }

  @After
  fun tearDown() = ThreadUtils.safeReleaseGlRender()

  /** A 400 x 200 PNG. */
  private fun imageFile(): Uri {
    val file = File.createTempFile("source", ".png", context.cacheDir)
    // Written by the JVM, so both graphics modes can read it.
    ImageIO.write(BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB), "png", file)
    return Uri.fromFile(file)
  }

  /** Starts the editor activity on the image with the preview as its content, and waits for the fit. */
  private fun startEditor() {
    val settings = SettingsList()
    settings.getSettingsModel(LoadSettings::class.java).source = imageFile()
    val intent = Intent(context, ImgLyActivity::class.java)
      .putExtra("SETTINGS_LIST", Bundle().apply { putParcelable("BUNDLE", settings) })
    // Only created here, so the recorder and the preview are in place before start, resume and
    // visible, and no early event is missed.
    controller = Robolectric.buildActivity(ImgLyActivity::class.java, intent).create()
    val activity = controller.get()
    stateHandler = activity.stateHandler
    showState = stateHandler.getStateModel(EditorShowState::class.java)
    stateHandler.registerSettingsEventListener(recorder)
    preview = EditorPreview(activity)
    activity.setContentView(preview)
    // In the wait below, a missing IMAGE_RECT gives indexOf -1, which becomes Int.MAX_VALUE, so no
    // TRANSFORMATION passes. With [TRANSFORMATION, IMAGE_RECT, TRANSFORMATION] the check is 2 > 1
    // and the wait ends.
    controller.start().resume().visible()
    // The fit follows IMAGE_RECT; a TRANSFORMATION before it may come from a crop fitted to no stage yet.
    waitFor { recorder.events.lastIndexOf("TRANSFORMATION") > recorder.events.indexOf("IMAGE_RECT").takeIf { it >= 0 } ?: Int.MAX_VALUE }
  }

  /** Runs the main looper until [done], while the workers load and dispatch. */
  private fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!done()) {
      assertTrue("timed out", System.currentTimeMillis() < end)
      // Advances the main looper's clock by 10 ms, running posted and delayed work; the sleep
      // gives worker threads real time.
      shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
      Thread.sleep(5)
    }
  }

  @Test
  fun fitsTheImageToTheStage() {
    startEditor()
    val stageWidth = preview.width.toFloat()
    val stageHeight = preview.height.toFloat()
    assertTrue(stageWidth > 0 && stageHeight > 0)
    assertTrue(recorder.events.containsAll(listOf("CHANGE_SIZE", "IS_READY", "IMAGE_RECT")))
    // The image rect is as wide as the 400 pixel source.
    assertEquals(400, showState.imageRect.width())

    // The whole image fits, so the smaller ratio wins: a 1000 x 400 stage gives min(2.5, 2) = 2.
    val scale = minOf(stageWidth / 400f, stageHeight / 200f)
    assertEquals(scale, showState.scale, 0.0001f)
    // These are the top-left and bottom-right image corners; once mapped, index 0 holds the left
    // edge and index 3 the bottom edge.
    val corners = floatArrayOf(0f, 0f, 400f, 200f)
    showState.obtainWorldTransformation().apply { mapPoints(corners) }.recycle()
    // The image is centred: at scale 2 on a 1000 x 400 stage, the left edge is 500 - 400 = 100 and
    // the bottom is 200 + 200 = 400.
    assertEquals(stageWidth / 2 - 200 * scale, corners[0], 0.01f)
    assertEquals(stageHeight / 2 + 100 * scale, corners[3], 0.01f)

    // An explicit transformation moves the world at once; the animated fit brings it back after its delay.
    showState.setTransformation(scale * 2, floatArrayOf(0f, 0f), floatArrayOf(10f, 20f))
    showState.obtainWorldTransformation().apply { assertEquals(2 * scale, this.scale, 0.0001f) }.recycle()
    showState.fitImageToStage(true)
    // 800 ms of main looper time lets the fit's delay and animation finish.
    shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS)
    // The first mapping overwrote entries 0 and 1, so the top-left corner is reset to (0, 0)
    // before mapping again.
    showState.obtainWorldTransformation().apply { mapPoints(corners.also { it[0] = 0f; it[1] = 0f }) }.recycle()
    assertEquals(stageWidth / 2 - 200 * scale, corners[0], 0.01f)
  }

  /**
   * Shared by the events of one gesture and set on ACTION_DOWN, so every gesture must begin with a
   * down.
   */
  private var downTime = 0L

  /** Hands the preview one touch event with a pointer at each (x, y) pair. */
  private fun touch(action: Int, vararg xy: Float) {
    val count = xy.size / 2
    if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
    val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it } }
    val coords = Array(count) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
    // The acting pointer is the last one, index count - 1, placed in the action's index bits:
    // ACTION_POINTER_DOWN with two pointers gives 5 or (1 shl 8) = 261.
    val pointerAction = if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
      action or ((count - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
    } else action
    val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), pointerAction, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    preview.dispatchTouchEvent(event)
    event.recycle()
    shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
  }

  private fun tap(x: Float, y: Float) {
    touch(MotionEvent.ACTION_DOWN, x, y)
    touch(MotionEvent.ACTION_UP, x, y)
  }

  /**
   * Fingers at x ± from spread to x ± to, so the zoom is to / from: 20 to 40 gives 2. The second
   * finger lifts first.
   */
  private fun pinch(x: Float, y: Float, from: Float, to: Float) {
    touch(MotionEvent.ACTION_DOWN, x - from, y)
    touch(MotionEvent.ACTION_POINTER_DOWN, x - from, y, x + from, y)
    touch(MotionEvent.ACTION_MOVE, x - to, y, x + to, y)
    touch(MotionEvent.ACTION_POINTER_UP, x - to, y, x + to, y)
    touch(MotionEvent.ACTION_UP, x - to, y)
  }

  private fun imageCentreOnScreen() = floatArrayOf(200f, 100f).also { point ->
    showState.obtainWorldTransformation().apply { mapPoints(point) }.recycle()
  }

  @Test
  fun touchesPanZoomSelectAndReachTheActiveLayer() {
    startEditor()
    val fit = showState.scale
    val x = preview.width / 2f
    val y = preview.height / 2f

    // A pinch to twice the finger spread zooms in twice; one far wider stops at MAX_ZOOM.
    pinch(x, y, 20f, 40f)
    assertEquals(2 * fit, showState.scale, 0.0001f)
    pinch(x, y, 1f, 1000f)
    // The 1000-fold spread began at twice the fit, yet it ends at MAX_ZOOM times the fit, so the
    // limit is relative to the fit.
    assertEquals(GlGround.MAX_ZOOM * fit, showState.scale, 0.0001f)
    // A one-finger drag moves the image with the finger.
    touch(MotionEvent.ACTION_DOWN, x, y)
    // The pinches were centred on (x, y), where the fitted image centre sits, so after this drag
    // the centre should be at (x + 30, y + 10).
    touch(MotionEvent.ACTION_MOVE, x + 30f, y + 10f)
    touch(MotionEvent.ACTION_UP, x + 30f, y + 10f)
    val centre = imageCentreOnScreen()
    assertEquals(x + 30f, centre[0], 0.01f)
    assertEquals(y + 10f, centre[1], 0.01f)
    // A pinch never zooms out below the fit.
    pinch(x, y, 1000f, 1f)
    assertEquals(fit, showState.scale, 0.0001f)

    // A tap selects the last layer that answers it; a double tap is told.
    val layerList = stateHandler.getStateModel(LayerListSettings::class.java)
    // New settings answer no clicks yet, so the next tap selects nothing.
    val settings = NotingLayerSettings()
    layerList.addLayer(settings)
    tap(x, y)
    assertNull(layerList.selected)
    settings.layer.respond = true
    // A tap after the double tap timeout is a new single tap.
    shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
    tap(x, y)
    assertSame(settings, layerList.selected)
    assertFalse("LAYER_DOUBLE_TAPPED" in recorder.events)
    // This tap comes only about 10 ms of looper time after the previous one, so it counts as the
    // double tap.
    tap(x, y)
    assertTrue("LAYER_DOUBLE_TAPPED" in recorder.events)

    // Without zoom in the canvas mode a pinch does nothing; without pan a drag goes to the active layer.
    showState.setCanvasMode(4, 8)
    recorder.events.clear()
    pinch(x, y, 20f, 40f)
    assertEquals(fit, showState.scale, 0.0001f)
    settings.layer.motions.clear()
    recorder.events.clear()
    touch(MotionEvent.ACTION_DOWN, x, y)
    touch(MotionEvent.ACTION_MOVE, x + 30f, y)
    touch(MotionEvent.ACTION_UP, x + 30f, y)
    assertEquals(listOf("start", "move", "end"), settings.layer.motions)
    assertEquals(listOf("LAYER_TOUCH_START", "LAYER_TOUCH_END"), recorder.events.filter { it.startsWith("LAYER_") })
    // The centre stayed at x: the 30 px drag went to the layer instead of panning.
    assertEquals(x, imageCentreOnScreen()[0], 0.01f)
  }

  /** The window system gives the preview its surface, telling its callbacks in the order they were added. */
  private fun createSurface() {
    val holder = shadowOf(preview).fakeSurfaceHolder
    // false sorts before true and sortedBy is stable, so the preview's own callback moves last
    // while the others keep their order.
    holder.callbacks.sortedBy { it === preview }.forEach { it.surfaceCreated(holder) }
  }

  private fun count(event: String) = recorder.events.count { it == event }

  /** Waits until the render thread has run what was queued on it before. */
  private fun settleGl() {
    // Fails the test after 10 seconds if the render thread never reaches the queued event.
    val done = CountDownLatch(1)
    ThreadUtils.getGlRender().queueEvent { done.countDown() }
    assertTrue(done.await(10, TimeUnit.SECONDS))
  }

  @Test
  fun rendersFramesOnTheGlThreadAndDrawsTheOverlays() {
    startEditor()
    createSurface()
    waitFor { count("PREVIEW_RENDERED") >= 1 }
    // The preview chain drew into the window.
    assertTrue(GlStateShadow.draws.any { it[0] == 0 && it[3] == preview.width && it[4] == preview.height })
    preview.notifyRender()
    waitFor { count("PREVIEW_RENDERED") >= 2 }
    // There were two renders but only one PREVIEW_IS_READY.
    assertEquals(1, count("PREVIEW_IS_READY"))

    val settings = NotingLayerSettings()
    stateHandler.getStateModel(LayerListSettings::class.java).addLayer(settings)
    // Runs the main-thread part of adding the layer before the overlay is drawn.
    shadowOf(Looper.getMainLooper()).idle()
    preview.draw(Canvas(Bitmap.createBitmap(preview.width, preview.height, Bitmap.Config.ARGB_8888)))
    assertEquals(1, settings.layer.draws)

    // A paused activity stops the frames, a resumed one draws anew.
    controller.pause()
    // Lets frames queued before the pause finish, so the count taken next is final.
    settleGl()
    val rendered = count("PREVIEW_RENDERED")
    preview.notifyRender()
    settleGl()
    assertEquals(rendered, count("PREVIEW_RENDERED"))
    controller.resume()
    // Resuming alone brings a new frame, without another notifyRender.
    waitFor { count("PREVIEW_RENDERED") > rendered }
  }

  @Test
  fun layersAreAttachedDrawnAndDetached() {
    startEditor()
    createSurface()
    waitFor { count("PREVIEW_RENDERED") >= 1 }
    val layerList = stateHandler.getStateModel(LayerListSettings::class.java)
    val ui = NotingLayerSettings()
    val gl = CountingGlLayerSettings()
    layerList.addLayer(ui)
    layerList.addLayer(gl)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(ui.layer in showState.uiOverlayDrawers)
    // This is a baseline, since attaching may already have delivered transformations.
    val transformations = ui.layer.transformations

    // Attached layers hear the editor's events: a new transformation redraws the overlay, and the GL layer draws
    // in the chain of the next frame.
    showState.setTransformation(showState.scale * 2, floatArrayOf(200f, 100f), floatArrayOf(preview.width / 2f, preview.height / 2f))
    shadowOf(Looper.getMainLooper()).idle()
    waitFor { gl.layer.frames > 0 }
    assertEquals(transformations + 1, ui.layer.transformations)
    preview.draw(Canvas(Bitmap.createBitmap(preview.width, preview.height, Bitmap.Config.ARGB_8888)))
    assertEquals(1, ui.layer.draws)

    layerList.removeLayer(ui)
    layerList.removeLayer(gl)
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(ui.layer in showState.uiOverlayDrawers)
    showState.setTransformation(showState.scale, floatArrayOf(200f, 100f), floatArrayOf(preview.width / 2f, preview.height / 2f))
    // Unchanged: the removed layer no longer hears transformations.
    assertEquals(transformations + 1, ui.layer.transformations)
    val frames = gl.layer.frames
    val rendered = count("PREVIEW_RENDERED")
    preview.notifyRender()
    waitFor { count("PREVIEW_RENDERED") > rendered }
    // A new frame was rendered after removal, and the removed GL layer drew no part of it.
    assertEquals(frames, gl.layer.frames)
  }
}
