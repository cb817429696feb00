package ly.img.android.opengl.textures

import android.annotation.TargetApi
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.os.Build
import android.util.Log
import android.view.Surface
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.kotlin_extension.AtomicSleep
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.hasFlag
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

/**
 * Creates video texture that will be render on a OpenGL surface.
 */
open class GlVideoTexture
/**
 * Creates video texture that will be render on a OpenGL surface.
 *
 * @param width  that's the width of the texture by frame. Default is 1
 * @param height that's the height of the texture by frame. Default is 1
 */
constructor(width: Int = 1, height: Int = 1) : GlSurfaceTexture(width, height), SurfaceTexture.OnFrameAvailableListener {

    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null

    /**
     * Lock for the shared resources of the video / audio decoding threads, seeking and buffer reading
     */
    private val seekLock = ReentrantLock(true)

    /**
     * Lock for the frame requests between the requesting thread and the video decoder thread
     */
    private val waitForFrameLock = ReentrantLock(true)

    /**
     * This flag says if the next frame is rendered.
     * This flag is set to false after a new frame is requested and set to true after that frame is
     * rendered.
     */
    private val isFrameRendered = AtomicSleep(false)

    /**
     * Flag is set true if a frame was requested
     */
    private val isFrameRequested = AtomicBoolean(false)

    private var videoDecoderState = VideoDecoderState()

    var onUpdate: ((GlVideoTexture) -> Unit)? = null

    /**
     * Returns if there is a frame available that can be push to the surface.
     *
     * @return `true` if frame can be pushed to the surface.
     */
    @Volatile
    var nextFrameAvailable = false
        private set

    /**
     * Returns if the current frame is a key frame.
     */
    val isKeyFrame: Boolean
        get() = videoDecoderState.isKeyFrame

    /**
     * Return the presentation time of the current video frame
     */
    open val presentationTimeInNanoseconds: Long
        get() = videoDecoderState.presentationTimeInNanoseconds

    /**
     * Return the presentation time of the last pulled video frame
     */
    var nextPresentationTimeInNanoseconds = 0L

    private var shouldPlayAudio = false

    private var decodeAudio = false

    private val videoDecoderRunnable = DoExtractVideoFrames()
    private val audioDecoderRunnable = DoExtractAudioFrames()

    private var currentVideoDecoderThread: TerminableThread? = null
    private var currentAudioDecoderThread: TerminableThread? = null

    private var shouldPause = AtomicBoolean(false)
    private var shouldPlay = AtomicBoolean(false)
    private var startTime = System.nanoTime()

    var externalTickTime = 0L

    var enabledExternalTickTime = false
        get() = field && videoDecoderState.isInStreamMode

    /**
     * frame with smaller time stamps will be ignored while loading
     */
    var minFrameTimeInNanoseconds: Long
        get() = videoDecoderState.minFrameTimeInNanoseconds
        set(value) {
            // The state is never changed in place: a copy with the change replaces it, so the
            // decoder thread's local reference keeps a whole, consistent state. The old instance
            // is not recycled here.
            videoDecoderState = VideoDecoderState.obtain(videoDecoderState).apply {
                minFrameTimeInNanoseconds = value
            }

            wakeUpThreadWhenNeeded()
        }

    /**
     * frame with bigger time stamps will be ignored while loading
     */
    var maxFrameTimeInNanoseconds: Long
        get() = videoDecoderState.maxFrameTimeInNanoseconds
        set(value) {
            videoDecoderState = VideoDecoderState.obtain(videoDecoderState).apply {
                maxFrameTimeInNanoseconds = value
            }

            wakeUpThreadWhenNeeded()
        }

    /**
     * If its value is `true` then the Video's audio will be also rendered,
     * if the decoder can handle it of course.
     * Default is false.
     */
    var playAudio: Boolean = false
        set(value) {
            if (audioSource != null) {
                field = value
                setDecodeAudio(value)

                shouldPlayAudio = value
            } else {
                field = false
            }
        }

    var muted: Boolean = false

    /**
     * The rotation of the video source.
     * Default is `0`, if no source is set.
     */
    val rotation: Int
        get() {
            return videoSource?.rotation ?: 0
        }

    private fun setDecodeAudio(value: Boolean) {
        // An audio thread starts only on a change from off to on while none is running. With value
        // false, the thread is stopped only if decodeAudio was already false.
        if (value && !decodeAudio && !isAudioDecoderRunning()) {
            val thread = TerminableThread("audio decoder", audioDecoderRunnable)
            thread.start()
            currentAudioDecoderThread = thread
        }
        if (!value && !decodeAudio) {
            currentAudioDecoderThread?.terminateAsync()
            currentAudioDecoderThread = null
        }
        decodeAudio = value
    }

    private fun isVideoDecoderRunning(): Boolean {
        return currentVideoDecoderThread?.willStayRunning() == true
    }

    private fun isAudioDecoderRunning(): Boolean {
        return currentAudioDecoderThread?.willStayRunning() == true
    }

    /**
     * Sets the time range for the video.
     * The first frame that will be push on the surface is the one that is after the `minFrame`.
     * After one lap the playback will start from `minFrame` again. `maxFrame` is the
     * biggest time stamp that can occur.
     *
     * @param minFrame The minimal time stamp of the video in nano seconds
     * @param maxFrame The maximal time stamp of the video in nano seconds
     */
    fun setTimeRageInNano(minFrame: Long, maxFrame: Long) {
        videoDecoderState = VideoDecoderState.obtain(videoDecoderState).apply {
            minFrameTimeInNanoseconds = minFrame
            maxFrameTimeInNanoseconds = maxFrame
        }
        wakeUpThreadWhenNeeded()
    }

    override fun onAttach(handle: Int) {
        super.onAttach(handle)
        if (videoSource != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startDecoding()
        }
        surfaceTexture?.setOnFrameAvailableListener(this)
    }

    override fun onRelease() {
        surfaceTexture?.setOnFrameAvailableListener(null)

        val videoSource = this.videoSource
        val audioSource = this.audioSource

        // Each thread releases its own source once it has ended, and a source without a thread is
        // released at once; the local copies keep the sources reachable after the fields are set
        // to null below.
        currentAudioDecoderThread?.terminateAsync { audioSource?.release() } ?: audioSource?.release()
        currentAudioDecoderThread = null

        currentVideoDecoderThread?.terminateAsync { videoSource?.release() } ?: videoSource?.release()
        currentVideoDecoderThread = null

        this.videoSource = null
        this.audioSource = null

        super.onRelease()
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun startDecoding() {
        if (!isVideoDecoderRunning()) {
            val thread = TerminableThread("video decoder", videoDecoderRunnable)
            // If the video thread crashes, the source drops its current decoder and decoding
            // starts again with another one.
            thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e ->
                Log.e(TAG, "Video thread crashed, retry decoding with other decoder", e)
                excludeCodecAndRestart()
            }
            thread.start()
            currentVideoDecoderThread = thread

            if (decodeAudio && !isAudioDecoderRunning()) {
                val audioThread = TerminableThread("audio decoder", audioDecoderRunnable)
                audioThread.start()
                currentAudioDecoderThread = audioThread
            }
        }
    }

    private fun setVideoState(changeValueBlock: VideoDecoderState.() -> Unit) {
        videoDecoderState = VideoDecoderState.obtain(videoDecoderState).apply(changeValueBlock)
        wakeUpThreadWhenNeeded()
    }

    private fun frameTimeInNanoseconds(): Long {
        // Whole-number division: at 30 fps one frame is 33_333_333 ns. A frame rate of zero would
        // throw.
        return 1000000000L / videoSource!!.frameRate
    }


    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun excludeCodecAndRestart() {
        videoSource?.swapBrokenDecoder()
        startDecoding()
    }

    /**
     * Release the video source before the object is release.
     * After calling this there is no other way to use it again.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun releaseSource() {
        audioSource?.release()
        audioSource = null

        videoSource?.release()
        videoSource = null
    }

    /**
     * Sets the video source and stops the current decoding.
     *
     * @param playAudio if `true` the audio of the video is played too, if it has audio.
     * Default is `true`.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun setSource(videoSource: VideoSource, playAudio: Boolean = true) {
        stopVideoAndAudioDecoding(true)
        this.videoSource = videoSource

        audioSource = try {
            val newAudioSource = AudioSource.create(videoSource)
            newAudioSource.setPlayAsOutput(playAudio)
            newAudioSource.takeIf { it.hasAudio() }
        } catch (ignored: Exception) {
            null
        }
        // Audio plays only if a source with audio tracks could be created; any failure to create
        // one leaves audioSource null.
        this.playAudio = playAudio && this.audioSource != null

        if (isAttached()) {
            startDecoding()
        }
    }

    /**
     * Called when a new video frame is available on the video texture.
     *
     * @param surfaceTexture that has a new frame available.
     * @see SurfaceTexture.OnFrameAvailableListener
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        onUpdate?.invoke(this)
    }

    /**
     * In this mode only the frame, that is requested, will be decoded.
     *
     * @return `true` if is in frame by frame mode
     * @see startStreamMode
     * @see startFrameByFrameMode
     */
    val isFrameByFrameMode: Boolean
        get() = !videoDecoderState.isInStreamMode

    /**
     * In frame by frame mode only the frame, that is requested, will be decoded.
     *
     * When a new frame is request, the current shown frame will also be replaced.
     *
     * Audio decoding is disabled in this mode.
     * @param startAtNanosecond the time where the first frame should be decoded
     * @see startStreamMode
     * @see isFrameByFrameMode
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun startFrameByFrameMode(startAtNanosecond: Long) {
        videoDecoderState = VideoDecoderState.obtain(videoDecoderState).apply {
            isInStreamMode = false
            seekTimeInNanos = startAtNanosecond
            this.startAtNanosecond = startAtNanosecond
            presentationTimeInNanoseconds = startAtNanosecond
            isInTemporalPausedMode = false
        }
        wakeUpThreadWhenNeeded()
        setDecodeAudio(false)
        audioSource?.setPlayAsOutput(false)

        if (isAttached()) {
            startDecoding()
        }
    }

    open fun waitForNextFrame(): Boolean {
        // The caller blocks until the decoder thread sets isFrameRendered. Without a next frame it
        // returns at once with false.
        if (nextFrameAvailable) {
            isFrameRendered.set(false)

            requestFrame()
            isFrameRendered.waitUntilTrue()
        }
        return nextFrameAvailable
    }

    fun wakeUpThreadWhenNeeded() {
        waitForFrameLock.withLock {
            val videoDecoderState = this.videoDecoderState
            when {
                // A wake-up is sent only when there is work: streaming, paused, seeking, or a seek
                // is pending. In plain frame-by-frame mode the thread keeps sleeping until
                // requestFrame.
                videoDecoderState.isInStreamMode ||
                        videoDecoderState.isInTemporalPausedMode ||
                        videoDecoderState.isInSeekMode ||
                        videoDecoderState.seekTimeInNanos >= 0 -> {
                    isFrameRequested.set(true)
                    currentVideoDecoderThread?.awakeIfSleeping()
                }
            }
        }
    }

    /**
     * Request a frame that should be rendered as soon as possible
     */
    @Synchronized
    private fun requestFrame() {
        waitForFrameLock.withLock {
            isFrameRequested.set(true)
            currentVideoDecoderThread?.awakeIfSleeping()
        }
    }

    // ------------------------------------------ Video Thread Only ----------------------------------------- //

    /**
     * Causes the video decoder thread to sleep until the next frame is requested.
     *
     * May only be called from video decoder thread
     */
    @WorkerThread
    private fun waitForFrameRequest() {
        waitForFrameLock.withLock {
            val thread = currentVideoDecoderThread
            // Checked under the same lock as requestFrame, so a request made just before this
            // point cannot be lost by sleeping after it.
            if (thread != null && !isFrameRequested.get()) {
                thread.requestSleep()
            }
        }
    }

    /**
     * Let the video decoder stop providing frames, until one single frame is demanded
     *
     * Call [waitForNextFrame] to decode the requested frame
     *
     */
    open fun seekStart() {
        videoDecoderState = VideoDecoderState.obtain(videoDecoderState).apply {
            temporalWaitTime = SEEK_WAIT
            isInSeekMode = true
        }
        wakeUpThreadWhenNeeded()
    }

    /**
     * Stops the video seek mode if it was enabled.
     */
    open fun seekStop() {
        setVideoState {
            isInSeekMode = false
        }
    }

    /**
     * Pauses the Video decoding temporarily.
     *
     * To play the Video again, you can call [startVideo].
     *
     * @see startVideo
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun stopVideo() {
        videoSource?.run {
            setVideoState {
                temporalWaitTime = PAUSE_WAIT
                isInTemporalPausedMode = true
            }
        }
    }

    /**
     * Starts the Video playback with the last value of the seek time and starts the decoder.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun startVideo() {
        videoDecoderState = VideoDecoderState.obtain(videoDecoderState).apply {
            temporalWaitTime = PAUSE_WAIT
            isInSeekMode = false
            isInTemporalPausedMode = false
        }
        wakeUpThreadWhenNeeded()
        nextFrameAvailable = true
        requestFrame()
        startDecoding()
    }

    /**
     * Stream new frames from the video file, starting at the beginning.
     * Audio decoding is disabled in this mode.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun startStreamMode() {
        videoDecoderState = VideoDecoderState.obtain(videoDecoderState).apply {
            isInSeekMode = false
            isInStreamMode = true
            seekTimeInNanos = 0
            temporalWaitTime = PAUSE_WAIT
            isInTemporalPausedMode = false
        }
        wakeUpThreadWhenNeeded()

        setDecodeAudio(false)
        audioSource?.setPlayAsOutput(decodeAudio)

        startDecoding()
    }

    /**
     * Request the Video to seek to a specific time.
     *
     * The seek is performed by the video decoder thread on its next iteration.
     *
     * @param startAtNanosecond where to seek on the Video
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun seekTo(startAtNanosecond: Long) {
        videoDecoderState = VideoDecoderState.obtain(videoDecoderState).apply {
            seekTimeInNanos = startAtNanosecond
        }
        wakeUpThreadWhenNeeded()
        nextFrameAvailable = true
    }

    /**
     * Stops the Video and Audio decoding threads and resets the decoder state.
     *
     * If [async] is `true`, this waits until both threads are terminated and releases the sources,
     * otherwise the threads are terminated in the background.
     *
     * @see startVideo
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun stopVideoAndAudioDecoding(async: Boolean = false) {
        seekLock.withLock {
            nextFrameAvailable = false
        }
        isFrameRendered.set(false)
        if (async) {
            // Here this waits for both threads to end before releasing the sources, so no decoder
            // thread still uses them.
            currentVideoDecoderThread?.terminateSync()
            currentVideoDecoderThread = null
            currentAudioDecoderThread?.terminateSync()
            currentAudioDecoderThread = null
            videoSource?.release()
            audioSource?.release()
        } else {

            val videoSource = this.videoSource
            val audioSource = this.audioSource

            // The sources are copied first because the threads finish after this method returns,
            // while the fields may already point to a new source. Each thread releases its own
            // source, and a source without a thread is released at once.
            currentAudioDecoderThread?.terminateAsync { audioSource?.release() } ?: audioSource?.release()
            currentAudioDecoderThread = null

            currentVideoDecoderThread?.terminateAsync { videoSource?.release() } ?: videoSource?.release()
            currentVideoDecoderThread = null
        }

        // nextFrameAvailable is false only while the threads are stopped. Resetting it to true
        // lets a thread started later pass its loop check.
        seekLock.withLock {
            isFrameRendered.set(false)
            nextFrameAvailable = true
        }
        // A fresh default state drops every mode, range and pending seek of the old source.
        videoDecoderState = VideoDecoderState.obtain()
    }

    /**
     * Pause the Video and Audio at the current point.
     *
     * @see playVideoAndAudio
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun pauseVideoAndAudio() {
        shouldPlay.set(false)
        shouldPause.set(true)
    }

    /**
     * Plays the Video and Audio. If [atNanosecond] is given and the current video
     * time is more than two frames away from it, the Video will seek to it.
     *
     * If the Decoder is currently in [seekStart] mode, then this would
     * disable it.
     *
     * @param atNanosecond The time that the video will play from, a negative value keeps the current time
     * @param loopVideo if this is set true the Video will loop every time the end is reached.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun playVideoAndAudio(
        atNanosecond: Long = -1,
        isPlaying: Boolean,
        loopVideo: Boolean = true
    ) {
        shouldPause.set(!isPlaying)
        shouldPlay.set(isPlaying)

        videoSource?.run {
            externalTickTime = 0L
            if (shouldPlayAudio) {
                setDecodeAudio(true)
                audioSource?.setPlayAsOutput(true)
            }
            videoDecoderState = VideoDecoderState.obtain(videoDecoderState).apply {
                this.loopVideo = loopVideo
                isInStreamMode = true
                isInSeekMode = false
                isInTemporalPausedMode = false

                val frameDuration = framesDurationInNanoseconds(2)
                if (atNanosecond >= 0) {
                    // The target time is never below the range start. It is applied only if more
                    // than two frames away from the current frame, so small differences do not
                    // cause a seek.
                    val playTime = atNanosecond butMin minFrameTimeInNanoseconds
                    if (playTime - frameDuration > presentationTimeInNanoseconds || playTime + frameDuration < presentationTimeInNanoseconds) {
                        seekTimeInNanos = playTime
                        presentationTimeInNanoseconds = playTime
                    }
                }
            }
            wakeUpThreadWhenNeeded()
            startDecoding()

            startTime = System.nanoTime()
            nextFrameAvailable = true
        }
    }

    // --------------------------------------------------------------------------------------------- //

    private val currentTimeInNanoseconds: Long
        get() {
            // The clock is chosen in order: the external tick, then the paused frame time, then
            // the audio position, then elapsed wall time since startTime.
            if (enabledExternalTickTime) return externalTickTime

            val currentAudioSource = audioSource
            return when {
                videoDecoderState.isInTemporalPausedMode -> {
                    videoDecoderState.presentationTimeInNanoseconds
                }
                decodeAudio && currentAudioSource != null -> {
                    currentAudioSource.playTimeInNanoseconds
                }
                else -> {
                    System.nanoTime() - startTime
                }
            }
        }

    /**
     * Waits for the frame in stream mode
     *
     * Only call this from the decoder thread
     */
    @WorkerThread
    private fun videoFrameIsRepresentativeYet(
        state: VideoDecoderState,
        presentationTimeInNanoseconds: Long,
    ): Boolean {
        when {
            // Do not wait, if there is a seek request on waiting
            state.seekTimeInNanos >= 0 -> {
                return true
            }
            // Do not wait, if is in pause or seek mode
            state.isInTemporalPausedMode || state.isInSeekMode -> {
                return true
            }
            state.isInStreamMode -> {
                // calculate the time difference between rendering frame and current play time
                val timeInMillis = (presentationTimeInNanoseconds - currentTimeInNanoseconds) / 1_000_000
                // but if there is something to sleep, do it
                if (timeInMillis > 0) {
                    // sleep at max for 10 millisecond
                    Thread.sleep(timeInMillis butMax 10)
                    // and recheck the frame timing
                }
                // check if the current timestamp is bigger, then the last read frame
                return currentTimeInNanoseconds >= presentationTimeInNanoseconds
            }
            // Only in frame-by-frame mode: the frame is held until a request comes. compareAndSet
            // consumes that request, so each request moves on exactly one frame.
            presentationTimeInNanoseconds >= state.startAtNanosecond -> {
                // The frame is at or after the selected start point, so we stay on that frame
                // until there is a frame request.
                waitForFrameRequest()
                // If the next frame is requested by the requester,
                // then we can safely skip waiting for the next frame to appear now.
                return isFrameRequested.compareAndSet(true, false)
            }
            else -> {
                return true
            }
        }
    }

    private inner class DoExtractAudioFrames : (TerminableLoop) -> Unit {
        /**
         * Fills the audio track buffer as long as audio decoding is enabled.
         */
        override fun invoke(loop: TerminableLoop) {

            // The source is read into a local so that it cannot change during the loop.
            if (audioSource == null) {
                return
            }

            val audioSource = audioSource ?: return

            while (loop.isAlive) {
                // Checks if all needed things are not present
                if (!decodeAudio) {
                    break
                }
                seekLock.withLock {
                    val state = videoDecoderState
                    // Audio is filled only while the video is neither paused nor seeking. Holding
                    // seekLock keeps it from running during a seek.
                    if (!state.isInTemporalPausedMode && !state.isInSeekMode && nextFrameAvailable) {
                        if (audioSource.isDecoderRunning()) {
                            audioSource.fillAudioTrackBuffer(0, state.currentMaxDecodeTimeInNanoseconds)
                        }
                    }
                }
            }
        }
    }

    /**
     * Recyclable state of the video decoder, replaced as a whole on every change.
     */
    class VideoDecoderState : Recyclable {
        override var alsoRecyclable: Recyclable? = null

        var loopVideo = true
        var isKeyFrame = false
        var isInSeekMode = false
        var isInStreamMode = true
        var seekTimeInNanos = -1L
        var temporalWaitTime = PAUSE_WAIT

        var startAtNanosecond = 0L
        var isInTemporalPausedMode = false
        var minFrameTimeInNanoseconds = 0L
        var maxFrameTimeInNanoseconds = 0L
        var presentationTimeInNanoseconds = 0L

        /**
         * When paused or seeking, only the seek time is a lower bound and the upper bound is 0.
         * Otherwise the configured range applies.
         */
        val currentMinDecodeTimeInNanoseconds: Long
            get() = when {
                isInTemporalPausedMode -> {
                    seekTimeInNanos
                }
                isInSeekMode -> {
                    seekTimeInNanos
                }
                else -> minFrameTimeInNanoseconds
            }

        val currentMaxDecodeTimeInNanoseconds: Long
            get() = when {
                isInTemporalPausedMode -> {
                    0L
                }
                isInSeekMode -> {
                    0L
                }
                else -> maxFrameTimeInNanoseconds
            }


        fun set(decoderState: VideoDecoderState) {
            loopVideo = decoderState.loopVideo
            isKeyFrame = decoderState.isKeyFrame
            isInSeekMode = decoderState.isInSeekMode
            isInStreamMode = decoderState.isInStreamMode
            seekTimeInNanos = decoderState.seekTimeInNanos
            temporalWaitTime = decoderState.temporalWaitTime
            startAtNanosecond = decoderState.startAtNanosecond
            isInTemporalPausedMode = decoderState.isInTemporalPausedMode
            minFrameTimeInNanoseconds = decoderState.minFrameTimeInNanoseconds
            maxFrameTimeInNanoseconds = decoderState.maxFrameTimeInNanoseconds
            presentationTimeInNanoseconds = decoderState.presentationTimeInNanoseconds
        }

        override fun recycle() {
            Companion.recycle(this)
        }

        /**
         * The pool holds up to 5 instances. obtain(state) gives a copy of every field.
         */
        companion object : Recycler<VideoDecoderState>(5, { VideoDecoderState() }) {
            fun obtain(decoderState: VideoDecoderState): VideoDecoderState {
                return obtain().apply { set(decoderState) }
            }
        }
    }

    inner class DoExtractVideoFrames : (TerminableLoop) -> Unit {


        /**
         * Try to find a new video frame, that can be push to the surface in
         * a delay that is need.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        override fun invoke(loop: TerminableLoop) {
            if (videoSource == null) {
                return
            }

            val videoSource: VideoSource = videoSource ?: return

            setSize(videoSource.width, videoSource.height)

            var surface: Surface? = null
            // The thread polls every 1 ms until the GL surface exists or the loop ends.
            while (loop.isAlive && surface == null) {
                surface = this@GlVideoTexture.surface
                if (surface == null) Thread.sleep(1)
            }
            nextFrameAvailable = true
            startTime = System.nanoTime()

            while (loop.isAlive) {
                // Checks if all needed things are not present

                if (!nextFrameAvailable) {
                    return
                }
                // If the surface disappears, the thread ends instead of decoding without a target.
                surface = this@GlVideoTexture.surface ?: return

                videoSource.surface = surface

                val decoderState = videoDecoderState

                val externalTickTime = this@GlVideoTexture.externalTickTime

                decoderState.apply {
                    // Frame-by-frame mode is neither streaming nor temporarily paused; only in
                    // this mode does a missing frame end the loop.
                    val oneFrameMode = !isInStreamMode && !isInTemporalPausedMode

                    val seekTime = seekTimeInNanos
                    // A seek request is consumed once here, but kept while seek mode is on, so
                    // every pass in seek mode repeats the seek to the same time.
                    if (!isInSeekMode) {
                        seekTimeInNanos = -1
                    }
                    // <======================================| Checks if there something to seek |======================================> //
                    if (seekTime >= 0) {
                        presentationTimeInNanoseconds = seekTime
                        // Video and audio are repositioned under seekLock so the audio thread
                        // never fills its buffer between the two seeks. The time goes from
                        // nanoseconds to microseconds, e.g. 2_500_000_000 ns becomes 2_500_000.
                        seekLock.withLock {
                            videoSource.seekTo(seekTime / 1000L, 0)
                            audioSource?.seekTo(seekTime / 1000L, 0)
                        }
                    }

                    // <======================================| Decode the next video frame |======================================> //
                    if (videoSource.isDecoderRunning() && (!isInTemporalPausedMode || isInSeekMode || seekTime >= 0)) {
                        var nextVideoPresentationTime = -1L

                        var minDecodeTimeInNanoseconds = currentMinDecodeTimeInNanoseconds
                        var maxDecodeTimeInNanoseconds = currentMaxDecodeTimeInNanoseconds
                        // With an external clock, the lower bound is raised to two frame durations
                        // before the tick, so frames lagging further behind are skipped. At 25 fps
                        // that is 80_000_000 ns.
                        if (enabledExternalTickTime) {
                            val frameDuration = videoSource.framesDurationInNanoseconds(2)
                            minDecodeTimeInNanoseconds =
                                minDecodeTimeInNanoseconds butMin externalTickTime - frameDuration
                        }

                        // Decode the next frame inside of the time range; frames outside of it
                        // are not pushed to the GlTexture.
                        nextFrameAvailable = videoSource.pullNextFrame(
                            minDecodeTimeInNanoseconds / 1000,
                            maxDecodeTimeInNanoseconds / 1000
                        ) { frame ->
                            decoderState.isKeyFrame = frame.flags.hasFlag(MediaCodec.BUFFER_FLAG_KEY_FRAME)
                            nextVideoPresentationTime = frame.presentationTimeUs * 1000
                        }

                        // A negative time means the callback never ran, so no frame came from the
                        // range. In frame-by-frame mode that marks the end, and the waiting
                        // requester is released before the loop returns.
                        if (oneFrameMode && nextVideoPresentationTime < 0) {
                            // End is reached and on a frame by frame mode.
                            nextFrameAvailable = false
                            isFrameRendered.set(true)
                            return
                        }

                        // Mark this surface now as dirty if the last callback has render a frame.
                        invalidateSurface()
                        nextPresentationTimeInNanoseconds = nextVideoPresentationTime

                        // <======================================| Wait for the right moment to show the new frame |======================================> //
                        // Checks if it is the right moment to push the frame on the surface
                        while (
                            loop.isAlive && !videoFrameIsRepresentativeYet(
                                videoDecoderState, nextVideoPresentationTime
                            )
                        ) {
                            if (enabledExternalTickTime) {
                                val frameDuration = videoSource.framesDurationInNanoseconds(2)

                                val externalTimeRaw = this@GlVideoTexture.externalTickTime
                                minDecodeTimeInNanoseconds =
                                    minDecodeTimeInNanoseconds butMin externalTimeRaw - frameDuration
                                maxDecodeTimeInNanoseconds =
                                    maxDecodeTimeInNanoseconds butMax externalTimeRaw + frameDuration

                                // If the frame is outside of the external time range, seek to the external time
                                if (minDecodeTimeInNanoseconds > nextVideoPresentationTime ||
                                    maxDecodeTimeInNanoseconds < nextVideoPresentationTime
                                ) {
                                    videoDecoderState.seekTimeInNanos = externalTimeRaw
                                    break
                                }
                            }
                        }

                        // <======================================| Setup for the new frame |======================================> //
                        // Do a handover of the current frame time.
                        // This can be used to display how many frames are already view.
                        presentationTimeInNanoseconds =
                            if (nextVideoPresentationTime > 0L) nextVideoPresentationTime else maxFrameTimeInNanoseconds

                        when {
                            isInStreamMode -> {
                                // Sets timestamp back to the start position
                                if (!nextFrameAvailable) {
                                    seekLock.withLock {
                                        videoSource.seekTo(minFrameTimeInNanoseconds / 1000L, 0)
                                        audioSource?.seekTo(minFrameTimeInNanoseconds / 1000L, 0)
                                    }
                                    // If the video is set to not use looping, stop after the time is over.
                                    if (loopVideo) {
                                        shouldPlay.set(true)
                                        presentationTimeInNanoseconds = minFrameTimeInNanoseconds
                                    } else {
                                        presentationTimeInNanoseconds = maxFrameTimeInNanoseconds
                                    }
                                }

                            }
                            else -> {
                                // Mark that the current thread has render a frame.
                                isFrameRendered.set(true)
                            }
                        }
                    } else {
                        // Frames can't be push as long the playback is paused or is seeking.
                        if (temporalWaitTime != 0L) {
                            // This sleep keeps the thread from spinning while nothing is decoded.
                            // PAUSE_WAIT and SEEK_WAIT are both 30 ms.
                            Thread.sleep(temporalWaitTime)
                        }
                    }
                    // <======================================| Handle pause |======================================> //
                    if (shouldPause.compareAndSet(true, false)) {
                        seekLock.withLock {
                            videoSource.pause()
                            audioSource?.pause()
                        }
                    }
                    // <======================================| Handle play |======================================> //
                    if (shouldPlay.compareAndSet(true, false)) {
                        // The clock is set back by the range start, so the elapsed time, used as
                        // the play position, begins at minFrameTimeInNanoseconds. For example, a
                        // start of 2 s makes the position about 2 s right after playing.
                        startTime = System.nanoTime() - minFrameTimeInNanoseconds
                        nextFrameAvailable = true
                        seekLock.withLock {
                            videoSource.play()
                            audioSource?.play()
                        }
                    }
                    // Sleep while the loop requested it
                    synchronized(loop.pauseLock) {
                        // The loop wakes again after at most 1000 ms, even without a notify.
                        if (loop.isAlive && loop.sleepEnacted) {
                            try {
                                (loop.pauseLock as Object).wait(1000)
                            } catch (ignored: InterruptedException) {
                            }

                        }
                    }
                }
            }

            // Stops the audio Thread, so it can not continue to after this.
            currentAudioDecoderThread?.terminateSync()
        }
    }

    companion object {
        const val TAG = "PESDK-Video-Decoder"
        const val PAUSE_WAIT = 30L
        const val SEEK_WAIT = 30L

        const val ONE_SECOND_IN_NANO = 1000_000_000
    }
}
