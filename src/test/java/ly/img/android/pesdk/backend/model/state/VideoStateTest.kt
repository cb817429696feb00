/*
 * Drives the VideoState of a video editor built on a shadowed 2 s track. It checks the duration
 * after the source info is loaded, and that trim edits leave the end unchanged in this setup. It
 * also checks which events stopping, starting, frame time changes, seeks and an export start fire.
 * RecordingVideoState is requested from the handler so that each dispatched event is noted in
 * order.
 */
package ly.img.android.pesdk.backend.model.state

import android.media.MediaFormat
import android.net.Uri
import java.util.Collections
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.MediaExtractorShadow
import ly.img.android.pesdk.backend.model.state.VideoState.Event.PRESENTATION_TIME
import ly.img.android.pesdk.backend.model.state.VideoState.Event.REQUEST_SEEK
import ly.img.android.pesdk.backend.model.state.VideoState.Event.VIDEO_START
import ly.img.android.pesdk.backend.model.state.VideoState.Event.VIDEO_STOP
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaExtractorShadow::class])
class VideoStateTest {

  /** The editor's VideoState, noting the events it fires. */
  class RecordingVideoState : VideoState() {
    /**
     * Synchronized so that appends from any thread stay intact while the test reads the list.
     */
    val events: MutableList<String> = Collections.synchronizedList(ArrayList())

    override fun dispatchEvent(event: String, isRevert: Boolean) {
      events += event
      super.dispatchEvent(event, isRevert)
    }
  }

  @Test
  fun playbackFollowsTheLoadedVideoAndTellsItsListeners() {
    val context = RuntimeEnvironment.getApplication()
    IMGLY.setAppContext(context)
    MediaExtractorShadow.reset()
    val uri = Uri.parse("file:///trip.mp4")
    // KEY_DURATION is in microseconds, so 2_000_000 is 2 s, which the state reports as
    // 2_000_000_000 ns.
    val format = MediaFormat.createVideoFormat("video/avc", 64, 48).apply { setLong(MediaFormat.KEY_DURATION, 2_000_000) }
    MediaExtractorShadow.addTrack(uri, MediaExtractorShadow.Track(format, listOf(ByteArray(8)), 40_000))
    val settings = SettingsList().apply { getSettingsModel(LoadSettings::class.java).source = uri }
    val stateHandler = StateHandler(context, IMGLYProduct.VESDK, settings)
    val video = stateHandler.getStateModel(RecordingVideoState::class.java)
    val trim = stateHandler.getStateModel(TrimSettings::class.java)

    // Loaded directly, so the duration is known before it is asserted.
    stateHandler.getStateModel(LoadState::class.java).loadSourceInfo()
    assertEquals(2_000_000_000L, video.durationInNanoseconds)
    // Unlicensed, the trim end stays unset, so playback and export run to the end of the video.
    trim.endTimeInNanoseconds = 1_000_000_000
    // Both the absolute end and the trim duration stay at the full 2 s.
    assertEquals(2_000_000_000L, trim.absoluteEndTimeInNanoseconds)
    assertEquals(2_000_000_000L, trim.trimDurationInNanoseconds)

    video.stopVideo()
    assertFalse(video.isPlaying)
    video.startVideo()
    assertTrue(video.isPlaying)
    // A frame time is told when it changes, a seek each time it is asked for.
    video.presentationTimeInNanoseconds = 40_000_000
    video.presentationTimeInNanoseconds = 40_000_000
    video.seekTimeInNanoseconds = 80_000_000
    video.seekTimeInNanoseconds = 80_000_000
    // 40_000_000 ns is 40 ms and 80_000_000 ns is 80 ms. Two equal frame times give one
    // PRESENTATION_TIME, and two equal seeks give two REQUEST_SEEK.
    assertEquals(listOf(VIDEO_STOP, VIDEO_START, PRESENTATION_TIME, REQUEST_SEEK, REQUEST_SEEK), video.events)

    // An export starts at the first frame.
    stateHandler.getStateModel(EditorSaveState::class.java).notifyExportStartedInBackground()
    // The presentation time goes back to 0, and that change is the last event fired.
    assertEquals(0L, video.presentationTimeInNanoseconds)
    assertEquals(PRESENTATION_TIME, video.events.last())
  }
}
