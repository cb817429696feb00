package ly.img.android.pesdk.backend.decoder

import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import androidx.annotation.WorkerThread
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.backend.encoder.MultiAudio
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.get
import ly.img.android.pesdk.kotlin_extension.hasFlag

/**
 * The audio track of a [VideoSource]. It decodes the track to PCM and plays it through a [MultiAudio.Track], or hands
 * out its samples for the export.
 */
class AudioSource private constructor(videoSource: VideoSource) : MediaSource {

  /**
   * Guards the codec, the extractor and the track, because [release] may come from another thread than the decoding.
   */
  private val lock = ReentrantLock(true)

  /**
   * Null for EMPTY and NONE sources, which then have no audio.
   */
  private val extractor: MediaExtractor?
  private val audioTrackIndex: Int
  override val format: MediaFormat

  /**
   * Created on first use and null again after release.
   */
  private var decoder: MediaCodec? = null
  private var inputBuffers: InputBufferCompat? = null
  private var outputBuffers: OutputBufferCompat? = null
  private val bufferInfo = MediaCodec.BufferInfo()
  private var inputDone = false
  private var outputDone = false

  /**
   * Sample rate and channel count of the decoded PCM, read again when the decoder tells its output format.
   */
  private var sampleRate: Int
  private var channelCount: Int

  private var track: MultiAudio.Track? = null
  /**
   * While false, pending samples are not written and decoding waits.
   */
  private var playAsOutput = false

  /**
   * Decoded samples that wait to be written, because the track is full or they lie after the end time.
   */
  private var pendingSamples: ShortArray? = null
  /**
   * The presentation time of pendingSamples.
   */
  private var pendingTimeInMicroseconds = 0L

  @Volatile
  private var isPaused = false

  @Volatile
  private var isReleased = false

  init {
    var extractor: MediaExtractor? = null
    var trackIndex = -1
    if (videoSource.sourceType != VideoSource.SOURCE_TYPE.EMPTY && videoSource.sourceType != VideoSource.SOURCE_TYPE.NONE) {
      // The video source opens the same media; its video track is swapped for the first audio track.
      extractor = videoSource.createMediaExtractor()
      // Unselects the video track so readSampleData only yields audio.
      videoSource.videoTrackIndex.takeIf { it >= 0 }?.let { extractor.unselectTrack(it) }
      // Only the first audio track is used.
      trackIndex = (0 until extractor.trackCount).firstOrNull {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
      } ?: -1
      if (trackIndex >= 0) extractor.selectTrack(trackIndex)
    }
    this.extractor = extractor
    audioTrackIndex = trackIndex
    format = if (trackIndex >= 0) extractor!!.getTrackFormat(trackIndex) else MediaFormat()
    sampleRate = format[MediaFormat.KEY_SAMPLE_RATE, 44100]
    channelCount = format[MediaFormat.KEY_CHANNEL_COUNT, 2]
  }

  /**
   * True if the media has an audio track.
   */
  fun hasAudio(): Boolean = audioTrackIndex >= 0

  /**
   * If true, the decoded audio is played, otherwise the track is stopped and nothing is heard.
   */
  fun setPlayAsOutput(playAsOutput: Boolean): Unit = lock.withLock {
    this.playAsOutput = playAsOutput
    if (!playAsOutput) {
      // Stopping and then flushing drops the audio already queued in the track.
      track?.stop()
      track?.flush()
    }
  }

  /**
   * True unless paused or released. Also true before the codec is created on first use.
   */
  fun isDecoderRunning(): Boolean = !isPaused && !isReleased

  /**
   * The play position of the audio, the clock that the video follows while audio is played.
   */
  val playTimeInNanoseconds: Long
    get() = track?.playbackPositionInNano ?: 0L

  fun pause() {
    // Does not take the lock; the decoder state and pending samples stay as they are.
    isPaused = true
    track?.stop()
  }

  fun play() {
    // The track restarts on the next write in fillAudioTrackBuffer.
    isPaused = false
  }

  /**
   * Decodes a step of the audio and writes it to the track. Audio before [minTimeInNanoseconds] is dropped, audio after
   * [maxTimeInNanoseconds] (if that is above 0) waits for the next [seekTo]. Never blocks on a full track.
   *
   * @return false once the end of the track is reached.
   */
  @WorkerThread
  fun fillAudioTrackBuffer(minTimeInNanoseconds: Long, maxTimeInNanoseconds: Long): Boolean {
    var isWaiting = false
    val hasMore = lock.withLock {
      // withLock is inline, so this return releases the lock. It also returns false after release
      // or when there is no audio.
      val decoder = obtainDecoder() ?: return false
      // Queues one input and takes at most one output per call, each waiting at most
      // TIMEOUT_IN_MICROSECONDS.
      if (!inputDone) queueInput(decoder)
      // Decodes only when nothing is pending, so at most one buffer is held.
      if (pendingSamples == null && !outputDone) {
        drainOutput(decoder) { buffer, info ->
          pendingSamples = toStereo(buffer, info)
          pendingTimeInMicroseconds = info.presentationTimeUs
        }
      }
      pendingSamples?.let { samples ->
        val timeInNanoseconds = pendingTimeInMicroseconds * 1000
        // Created here even if the samples are then dropped.
        val track = obtainTrack()
        when {
          // Too early: the samples are dropped and the next call decodes further.
          timeInNanoseconds < minTimeInNanoseconds -> pendingSamples = null
          // Too late: the samples are held until a seek drops them.
          maxTimeInNanoseconds > 0 && timeInNanoseconds > maxTimeInNanoseconds -> isWaiting = true
          playAsOutput && track.remainingCapacity > 0 -> {
            // Restarts the track after a pause or a stop.
            if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play()
            track.write(samples, pendingTimeInMicroseconds)
            pendingSamples = null
          }
          else -> isWaiting = true
        }
      }
      // True while output may still come or samples are waiting.
      !outputDone || pendingSamples != null
    }
    // Nothing can move on until the mixer takes a buffer or a seek comes, so the caller's loop is slowed down.
    if (isWaiting) Thread.sleep(WAIT_TIME_IN_MILLISECONDS)
    return hasMore
  }

  /**
   * Moves the audio to a time in microseconds and drops all audio that is decoded or queued for the old time.
   */
  fun seekTo(timeUs: Long, mode: Int = MediaExtractor.SEEK_TO_PREVIOUS_SYNC): Unit = lock.withLock {
    if (isReleased || extractor == null) return
    // With SEEK_TO_PREVIOUS_SYNC the extractor lands at or before timeUs. Earlier samples are
    // dropped by the min time of fillAudioTrackBuffer.
    extractor.seekTo(timeUs, mode)
    // Drops the codec's queued input and output. The decoder is null if it was never created.
    decoder?.flush()
    track?.flush()
    // Cleared so decoding goes on after the end was reached.
    inputDone = false
    outputDone = false
    pendingSamples = null
  }

  override fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo): Unit = lock.withLock {
    val extractor = extractor ?: return
    buffer.clear()
    val sampleSize = extractor.readSampleData(buffer, 0)
    if (sampleSize < 0) {
      info.flags = info.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
    }
    info.set(0, sampleSize butMin 0, extractor.sampleTime, extractor.sampleFlags)
    extractor.advance()
  }

  override fun createSampleBuffer(): ByteBuffer = ByteBuffer.allocate(format[MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 256])

  /**
   * Queues one input and hands one decoded PCM output (16 bit, as many channels as the decoder gives) to [onFrameReached].
   */
  @WorkerThread
  override fun pullNextRawData(onFrameReached: (MediaCodec.BufferInfo, ByteArray) -> Unit): Boolean = lock.withLock {
    val decoder = obtainDecoder() ?: return false
    if (!inputDone) queueInput(decoder)
    drainOutput(decoder) { buffer, info ->
      onFrameReached(info, ByteArray(info.size).also { buffer.get(it) })
    }
    !outputDone
  }

  override fun release(): Unit = lock.withLock {
    // A second release does nothing.
    if (isReleased) return
    isReleased = true
    decoder?.let {
      try {
        // stop throws in some codec states; release still runs.
        it.stop()
      } catch (ignored: IllegalStateException) {
      }
      it.release()
    }
    decoder = null
    extractor?.release()
    track?.stop()
    track?.release()
    track = null
  }

  private fun obtainDecoder(): MediaCodec? {
    // Returns null after release or without audio, which ends fillAudioTrackBuffer and
    // pullNextRawData.
    if (isReleased || !hasAudio()) return null
    return decoder ?: try {
      MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!).also {
        it.configure(format, null, null, 0)
        it.start()
        inputBuffers = InputBufferCompat(it)
        outputBuffers = OutputBufferCompat(it)
        decoder = it
      }
    } catch (e: Exception) {
      Log.e(TAG, "No decoder for the audio track", e)
      // The lock is reentrant, so release can run while the caller holds it.
      release()
      null
    }
  }

  /**
   * Takes the current sample rate; a later format change updates it.
   */
  private fun obtainTrack(): MultiAudio.Track = track ?: MultiAudio.createTrack(sampleRate).also { track = it }

  private fun queueInput(decoder: MediaCodec) {
    val extractor = extractor ?: return
    val index = decoder.dequeueInputBuffer(TIMEOUT_IN_MICROSECONDS)
    if (index >= 0) {
      val buffer = inputBuffers?.get(index) ?: return
      val size = extractor.readSampleData(buffer, 0)
      if (size >= 0) {
        // The extractor advances only after its sample was queued.
        decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
        extractor.advance()
      } else {
        // An empty buffer carries the end flag. No more input is read until a seek.
        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        inputDone = true
      }
    }
  }

  /**
   * Dequeues one output. A buffer with data is handed to [onOutput], positioned on its data, before it is released.
   */
  private inline fun drainOutput(decoder: MediaCodec, onOutput: (ByteBuffer, MediaCodec.BufferInfo) -> Unit) {
    val index = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_IN_MICROSECONDS)
    when {
      index >= 0 -> {
        val buffer = outputBuffers?.get(index)
        // Buffers without data, e.g. a bare end flag, are still released below.
        if (buffer != null && bufferInfo.size > 0) {
          // The limit is set before the position, since the position may not pass the limit.
          buffer.limit(bufferInfo.offset + bufferInfo.size)
          buffer.position(bufferInfo.offset)
          onOutput(buffer, bufferInfo)
        }
        decoder.releaseOutputBuffer(index, false)
        if (bufferInfo.flags.hasFlag(MediaCodec.BUFFER_FLAG_END_OF_STREAM)) outputDone = true
      }
      index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
        // The decoded audio may differ from the container, e.g. HE-AAC doubles the sample rate.
        val outputFormat = decoder.outputFormat
        sampleRate = outputFormat[MediaFormat.KEY_SAMPLE_RATE, sampleRate]
        channelCount = outputFormat[MediaFormat.KEY_CHANNEL_COUNT, channelCount]
        track?.sampleRate = sampleRate
      }
      @Suppress("DEPRECATION")
      index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> outputBuffers?.refresh()
    }
  }

  /**
   * Turns 16 bit little endian PCM into interleaved stereo shorts, which MultiAudio mixes: mono is doubled and channels
   * after the second are dropped.
   */
  private fun toStereo(buffer: ByteBuffer, info: MediaCodec.BufferInfo): ShortArray {
    // The short view starts at the buffer's position, the data offset set by drainOutput.
    val samples = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    val channels = channelCount butMin 1
    // E.g. 4096 bytes of stereo give 1024 frames and 2048 shorts; as mono, 2048 frames and 4096
    // shorts.
    val frames = info.size / 2 / channels
    return ShortArray(frames * 2).also { stereo ->
      for (frame in 0 until frames) {
        val left = samples[frame * channels]
        stereo[frame * 2] = left
        stereo[frame * 2 + 1] = if (channels > 1) samples[frame * channels + 1] else left
      }
    }
  }

  companion object {
    private const val TAG = "AudioSource"
    /**
     * 1 ms, so a call never waits long on the codec.
     */
    private const val TIMEOUT_IN_MICROSECONDS = 1000L
    private const val WAIT_TIME_IN_MILLISECONDS = 2L

    /**
     * Creates the audio source of the media of [videoSource], with an extractor of its own.
     */
    @JvmStatic
    fun create(videoSource: VideoSource): AudioSource = AudioSource(videoSource)
  }
}
