/*
 * Runs an MP4 video export through RoxOperator with shadowed GL, media extractor and media codecs.
 * A clip URI gets a five-frame 64x48 video track at 40 ms per sample and a four-sample audio
 * track. VideoFrames records the VideoState time of each frame it is asked for and returns a frame
 * buffer of the requested size. The export chain of VideoFrames and RoxSaveOperation is rendered
 * on a GL thread until ProgressState says the export has stopped. The test then checks the frame
 * times, the bytes given to the video encoder and the size of the written file.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.media.MediaFormat
import android.net.Uri
import java.io.File
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.opengl.GlStateShadow
import ly.img.android.opengl.onGlThread
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.MediaExtractorShadow
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxGlOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec

/** Stands in for the video frame loader, which this library leaves to another module: each frame is its time. */
class VideoFrames : RoxGlOperation() {
  override val estimatedMemoryConsumptionFactor = 1f
  private val frame = GlFrameBufferTexture()

  /**
   * Records the video time at which each frame is requested. The same texture is reused and
   * resized to each request.
   */
  override fun doOperation(requested: Requested): GlTexture {
    times += stateHandler.getStateModel(VideoState::class.java).presentationTimeInNanoseconds
    frame.changeSize(requested.width, requested.height)
    return frame
  }

  companion object {
    val times = ArrayList<Long>()
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlStateShadow::class, MediaExtractorShadow::class])
class RoxSaverMP4Test {
  private val context = RuntimeEnvironment.getApplication()

  @After
  fun tearDown() {
    ThreadUtils.safeReleaseGlRender()
    MediaExtractorShadow.reset()
  }

  @Test
  fun encodesEachFrameAndTheAudioOfTheVideoIntoTheMuxer() {
    IMGLY.setAppContext(context)
    GlStateShadow.reset()
    MediaExtractorShadow.reset()
    VideoFrames.times.clear()
    val clip = Uri.parse("file:///recorded.mp4")
    val format = MediaFormat.createVideoFormat("video/avc", 64, 48).apply {
      setInteger(MediaFormat.KEY_FRAME_RATE, 25)
      // KEY_DURATION is in microseconds, so 200 000 covers five frames at 25 fps, 40 000 µs each.
      setLong(MediaFormat.KEY_DURATION, 200_000)
    }
    // Five 8-byte samples, 40 000 µs apart, match the frame rate and the duration.
    MediaExtractorShadow.addTrack(clip, MediaExtractorShadow.Track(format, List(5) { ByteArray(8) }, 40_000))
    val audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1)
    // Four audio samples of 10 bytes each, 50 000 µs apart, which also span 200 ms.
    MediaExtractorShadow.addTrack(clip, MediaExtractorShadow.Track(audioFormat, List(4) { ByteArray(10) { 1 } }, 50_000))
    // The audio codecs hand each buffer on as it is.
    val copy = ShadowMediaCodec.CodecConfig(16, 16) { input, output -> output.put(input) }
    ShadowMediaCodec.addDecoder("audio/mp4a-latm", copy)
    ShadowMediaCodec.addEncoder("audio/mp4a-latm", copy)
    // The encoder's stand-in makes a sample of the first 16 bytes of each frame: its luma.
    val encoded = ArrayList<Int>()
    // The input buffer holds one full YUV 4:2:0 frame, 64 * 48 = 3072 luma bytes plus half as much
    // chroma, 4608 bytes in all.
    ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(64 * 48 * 3 / 2, 16) { input, output ->
      encoded += input.remaining()
      // Only up to 16 bytes go out, which fits the 16-byte output buffer.
      repeat(minOf(16, input.remaining())) { output.put(input.get()) }
    })

    val output = File(context.cacheDir, "clip.mp4")
    val settings = SettingsList()
    settings.getSettingsModel(LoadSettings::class.java).source = clip
    // Only fetched, so the list contains this model. None of its values are set.
    settings.getSettingsModel(PhotoEditorSaveSettings::class.java)
    val worker = StateHandler(context, IMGLYProduct.VESDK, settings)
    // Reads the track info from the shadowed extractor before the export starts.
    worker.getStateModel(LoadState::class.java).loadSourceInfo()
    // The output URI is set on the save state directly, not through the save settings.
    worker.getStateModel(EditorSaveState::class.java).outputUri = Uri.fromFile(output)
    val progress = worker.getStateModel(ProgressState::class.java)

    // As the headless export does: render the export chain until the saver is done.
    onGlThread(20) {
      val operator = RoxOperator(worker, true)
      operator.setExportOperations(VideoFrames::class.java, RoxSaveOperation::class.java)
      // Each render moves the export on. The loop ends once ProgressState no longer reports a
      // running export.
      do operator.render(false) while (progress.isExportRunning)
    }

    // One frame per sample: steps of 40 000 µs become presentation times 40 000 000 ns apart.
    assertEquals(listOf(0L, 40_000_000L, 80_000_000L, 120_000_000L, 160_000_000L), VideoFrames.times)
    // Inputs of size zero are left out, and every other input is a full 4608-byte frame.
    assertEquals(List(5) { 64 * 48 * 3 / 2 }, encoded.filter { it > 0 })
    // The muxer's stand-in writes the samples of both tracks one after the other.
    assertEquals(5 * 16L + 4 * 10, output.length())
  }
}
