package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve

/**
 * Holds the playback state of the current video. The video source is taken from the [loadState].
 */
open class VideoState : ImglyState() {

    /**
     * Resolved lazily on first use, so reading the duration needs a registered LoadState.
     */
    private val loadState by stateHandlerResolve<LoadState>()

    /**
     * This is the time in the video that should now on screen
     */
    var presentationTimeInNanoseconds: Long = 0L
        set(value) {
            // Only a real change dispatches PRESENTATION_TIME, so setting the same time twice
            // fires no event.
            if (field != value) {
                field = value
                dispatchEvent(Event.PRESENTATION_TIME)
            }
        }

    /**
     * Returns the duration of the video in nanosecond
     */
    var durationInNanoseconds: Long = -1L
        get() {
            // -1 marks the duration as not yet known. Once the video source reports a value it is
            // cached and the source is not asked again.
            if (field == -1L) {
                loadState.videoSource?.durationInNanoseconds?.let {
                    field = it
                }
            }
            return field
        }

    var isPlaying = true
        private set

    /**
     * Return true if we have the next frame prepared
     */
    @Volatile
    var hasNextFrame = true

    /**
     * For internal video mode to say if we get a key frame
     */
    @Volatile
    var isKeyFrame = true


    var seekTimeInNanoseconds: Long = -1L
        set(value) {
            // Unlike the presentation time, every assignment fires REQUEST_SEEK, even when the
            // value is unchanged.
            field = value
            dispatchEvent(Event.REQUEST_SEEK)
        }


    open fun startSeek() {
        dispatchEvent(Event.SEEK_START)
    }

    open fun stopSeek() {
        dispatchEvent(Event.SEEK_STOP)
    }

    open fun startVideo() {
        // The flag is set before the event is dispatched, so listeners read the new state.
        isPlaying = true
        dispatchEvent(Event.VIDEO_START)
    }

    open fun stopVideo() {
        isPlaying = false
        dispatchEvent(Event.VIDEO_STOP)
    }

    open fun wantNextFrame() {
        dispatchEvent(Event.REQUEST_NEXT_FRAME)
    }

    @Suppress("unused")
    protected fun onStartExport() {
        // Export begins at time zero. This goes through the setter, so listeners hear of the
        // reset.
        presentationTimeInNanoseconds = 0L
    }

    /**
     * Events from [VideoState]
     *
     * @see VideoState
     */
    @ImglyEvents
    object Event {
        private const val CLASS = "VideoState"
        const val REQUEST_NEXT_FRAME = "$CLASS.REQUEST_NEXT_FRAME"
        const val REQUEST_SEEK = "$CLASS.REQUEST_SEEK"
        const val PRESENTATION_TIME = "$CLASS.PRESENTATION_TIME"
        const val SEEK_START = "$CLASS.SEEK_START"
        const val SEEK_STOP = "$CLASS.SEEK_STOP"
        const val VIDEO_START = "$CLASS.VIDEO_START"
        const val VIDEO_STOP = "$CLASS.VIDEO_STOP"
    }

}
