/*
 * Drives RoxOperator with small probe operations to check how operation chains are built and run.
 * Each Probe logs its class name, mode and requested size into a shared companion log and pulls
 * its input from the operation before it. Sink narrows its request, so the operations before it
 * see 20x10. The tests cover the preview and export chains named by EditorShowState and
 * EditorSaveState, preview caching, the transparency grid and pipette copy under GL shadows, dirty
 * callbacks, incomplete sources, and the chunked time budget of an AbstractRoxSaver.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.net.Uri
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import ly.img.android.IMGLY
import ly.img.android.opengl.GlStateShadow
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.RequestResult
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/** An operation of a test chain: it notes each request it gets, and the last one asks for a 40x20 region at half size. */
open class Probe : RoxGlOperation() {
  override val estimatedMemoryConsumptionFactor = 1f
  private val texture = GlFrameBufferTexture()

  /**
   * Called for each request. Source returns its own texture, and every other probe forwards a
   * source request built from the one it got.
   */
  override fun doOperation(requested: Requested): GlTexture? {
    val name = javaClass.simpleName
    log += "$name ${if (requested.isPreviewMode) "preview" else "export"} ${requested.width}x${requested.height}"
    handlers += stateHandler
    if (name == "Source") {
      // Marks this result as incomplete. The last test expects Sink then to get no texture through
      // requestSourceAsTextureIfDone.
      if (!sourceReady) flagAsIncomplete()
      return texture
    }
    // The new request starts from the incoming one. Sink then sets a 40x20 region at sampling 2,
    // so from its own 1x1 request the operations above it see 40/2 by 20/2, that is 20x10.
    val request = Request.generateSourceRequest(requested)
    if (name == "Sink") {
      val region = MultiRect.obtain(0f, 0f, 40f, 20f)
      request.setRegion(region)
      request.setSourceSampling(2f)
      // The pooled region goes back right after setRegion, so the request has to keep the values
      // it was given.
      region.recycle()
    }
    val source = requestSourceAsTextureIfDone(request)
    // The request is pooled too and goes back once the source texture is in hand.
    request.recycle()
    if (name == "Sink") log += if (source != null) "Sink got the source" else "Sink got nothing"
    return source
  }

  /**
   * Shared by every probe instance and every test, which is why setUp resets all four.
   */
  companion object {
    val log = ArrayList<String>()
    val handlers = HashSet<StateHandler>()
    var sourceReady = true
    /**
     * Counts Source constructions. The first test expects one, even though Source is in both
     * chains.
     */
    var sources = 0
  }
}

class Source : Probe() {
  init {
    sources++
  }
}

class Filter : Probe()
class Sink : Probe()

/** A source that hands out an image texture, not a frame buffer. */
class Picture : RoxGlOperation() {
  override val estimatedMemoryConsumptionFactor = 1f
  private val texture = GlImageTexture()
  /**
   * Always hands out the same image texture, so the pipette test has a source that is not a frame
   * buffer.
   */
  override fun doOperation(requested: Requested): GlTexture = texture
}

@RunWith(RobolectricTestRunner::class)
class RoxOperatorTest {
  private val context = RuntimeEnvironment.getApplication()
  private lateinit var stateHandler: StateHandler

  @Before
  fun setUp() {
    IMGLY.setAppContext(context)
    stateHandler = StateHandler(context)
    // The probe companion state outlives each test and would carry over into the next one
    // otherwise.
    Probe.log.clear()
    Probe.handlers.clear()
    Probe.sourceReady = true
    Probe.sources = 0
  }

  @Test
  fun chainsComeFromTheArraysAndPullTheirRequestsFromTheSource() {
    // Both chains share the load, layer combine and crop mask steps and differ only in their last
    // operation.
    val preview = stateHandler.getStateModel(EditorShowState::class.java).getRoxOperationClasses().toList()
    val export = stateHandler.getStateModel(EditorSaveState::class.java).exportOperatorClasses.toList()
    val chain = listOf(RoxLoadOperation::class.java, RoxLayerCombineOperation::class.java, RoxCropMaskOperation::class.java)
    assertEquals(chain + RoxScreenOperation::class.java, preview)
    assertEquals(chain + RoxSaveOperation::class.java, export)

    // The source is one operation in both chains; the export chain leaves the filter out.
    val operator = RoxOperator(stateHandler)
    operator.setOperations(Source::class.java, Filter::class.java, Sink::class.java)
    operator.setExportOperations(Source::class.java, Sink::class.java)
    assertEquals(1, Probe.sources)

    // render(true) runs the preview chain and render(false) the export chain. Each run logs the
    // sink first, since requests travel from the end toward the source.
    operator.render(true)
    operator.render(false)
    assertEquals(
      listOf(
        "Sink preview 1x1", "Filter preview 20x10", "Source preview 20x10", "Sink got the source",
        "Sink export 1x1", "Source export 20x10", "Sink got the source"
      ),
      Probe.log
    )
    // Every probe that ran had the operator's handler bound, and only that handler.
    assertEquals(setOf(stateHandler), Probe.handlers)
  }

  @Test
  fun anUnchangedPreviewComesFromTheCacheAndRecycledResultsStartClean() {
    val operator = RoxOperator(stateHandler)
    operator.setOperations(Source::class.java, Filter::class.java)
    operator.render(true)
    // The second preview render adds nothing to the log, because nothing changed and the earlier
    // result is reused.
    operator.render(true)
    assertEquals(listOf("Filter preview 1x1", "Source preview 1x1"), Probe.log)

    // A pooled result with isDirtySource cleared must come back from recycle set dirty again, so
    // the next obtain starts clean.
    val result = RequestResult.obtain().apply { isDirtySource = false }
    result.recycle()
    assertTrue(result.isDirtySource)
  }

  @Test
  @Config(shadows = [GlStateShadow::class])
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun theTransparencyGridIsDrawnIntoTheLayerBufferAndThePipetteFreesItsCopy() {
    // A PNG source in a sized preview: the image may be transparent.
    val file = File.createTempFile("source", ".png", context.cacheDir)
    ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", file)
    stateHandler.getSettingsModel(LoadSettings::class.java).source = Uri.fromFile(file)
    val loadState = stateHandler.getStateModel(LoadState::class.java).apply { loadSourceInfo() }
    val showState = stateHandler.getStateModel(EditorShowState::class.java)
    // An 80x40 preview for the 40x20 PNG. invalidateImageRect uses the source info just loaded.
    showState.setPreviewSize(0, 0, 80, 40).invalidateImageRect(loadState)
    assertTrue(showState.imageHasTransparencySupport())

    // Every draw of the layer combination, the grid first, lands in its buffer, none in the window.
    GlStateShadow.reset()
    val layered = RoxOperator(stateHandler)
    layered.setOperations(Source::class.java, RoxLayerCombineOperation::class.java, Sink::class.java)
    layered.render(true)
    // The first entry of each recorded draw is its target frame buffer. In GL, 0 is the default
    // frame buffer, that is, the window.
    assertTrue(GlStateShadow.draws.isNotEmpty() && GlStateShadow.draws.none { it[0] == 0 })

    // The pipette reads a copy of a source that is no frame buffer, and frees it again.
    val layers = stateHandler.getStateModel(LayerListSettings::class.java)
    // The pipette selected as the active layer is what makes the screen operation copy its source
    // in the next render.
    layers.setSelected(stateHandler.getStateModel(ColorPipetteState::class.java))
    val screen = RoxOperator(stateHandler)
    screen.setOperations(Picture::class.java, RoxScreenOperation::class.java)
    screen.render(true)
    // The copy's frame buffer shows up in the shadow's list of deleted objects.
    assertTrue(GlStateShadow.deleted.any { it.startsWith("frame buffer") })
  }

  @Test
  fun dirtyFlagsReachTheCallbackAndAnIncompleteSourceHoldsTheResultBack() {
    var dirty = 0
    val operator = RoxOperator(stateHandler)
    // Counts each dirty callback of the operator.
    operator.setCallback { dirty++ }
    operator.setOperations(Source::class.java, Sink::class.java, RoxCropMaskOperation::class.java)

    // The crop mask hears of a new aspect through the events it is registered for.
    stateHandler.getStateModel(TransformSettings::class.java).aspectConfig = CropAspectAsset("square", 1, 1, false)
    // One aspect change gives exactly one callback.
    assertEquals(1, dirty)

    Probe.sourceReady = false
    val export = RoxOperator(stateHandler)
    export.setExportOperations(Source::class.java, Filter::class.java, Sink::class.java)
    // Even with Filter in between, the incomplete Source leaves Sink with no texture.
    export.render(false)
    assertEquals("Sink got nothing", Probe.log.last())
  }

  /** A saver that notes its calls; a chunk takes 40 ms, the first try of step 2 waits for the chain. */
  private class NotingSaver(operation: RoxSaveOperation, val steps: Int) : AbstractRoxSaver(operation) {
    val calls = ArrayList<String>()
    /**
     * Lets step 2 answer INIT_PHASE only on its first try.
     */
    private var waited = false
    override fun startExport() { calls += "start" }
    override fun startChunkBench() {}
    override fun interruptChunkBench() {}
    override fun finishingExport() { calls += "finish" }
    /**
     * The clock moves before anything else, so even the waiting try uses up 40 ms of the budget.
     */
    override fun processChunk(iterationStep: Int): ProcessResult {
      ShadowSystemClock.advanceBy(Duration.ofMillis(40))
      if (iterationStep == 2 && !waited) {
        waited = true
        calls += "wait"
        // INIT_PHASE does not count step 2, so the next call asks for step 2 again.
        return ProcessResult.INIT_PHASE
      }
      calls += "$iterationStep"
      // Returns PROCESSING while more steps remain and DONE after step steps - 1. With 5 steps,
      // step 4 is the last and leads to finishingExport.
      return if (iterationStep + 1 < steps) ProcessResult.PROCESSING else ProcessResult.DONE
    }
  }

  @Test
  fun saversWorkInChunksWithinTheirTimeBudget() {
    val operation = RoxSaveOperation()
    // The operation is bound to the handler before the saver is built on it.
    operation.bindStateHandler(stateHandler)
    val saver = NotingSaver(operation, 5)
    // A tenth of a second a call: three chunks of 40 ms.
    assertNull(saver.doAChunkOfWork())
    assertEquals(listOf("start", "0", "1", "wait"), saver.calls)
    assertFalse(saver.isFinished)
    saver.lowPriority = true
    // With lowPriority set, the call does a single chunk, which is step 2 alone.
    saver.doAChunkOfWork()
    assertEquals("2", saver.calls.last())
    saver.lowPriority = false
    // Back at normal priority, steps 3 and 4 take 80 ms, within the budget, and DONE leads to
    // finishingExport.
    saver.doAChunkOfWork()
    assertEquals(listOf("start", "0", "1", "wait", "2", "3", "4", "finish"), saver.calls)
    assertTrue(saver.isFinished)
  }
}
