/*
 * startExport sizes the frame from the crop, opens the muxer and starts a video encoder, plus an
 * audio encoder when the source has audio. processChunk then renders and encodes one frame per
 * iteration step, and finishingExport stops and releases everything. Each encoder is wrapped in a
 * Track. The muxer can start only after every track has reported its output format, so samples
 * drained before then are copied aside and flushed in startMuxerWhenReady. Frames are converted to
 * NV12 on the CPU and written into the encoder's input buffers, and audio is pulled up to each
 * frame's time so both tracks advance together.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.ParcelFileDescriptor
import java.nio.ByteBuffer
import kotlin.math.roundToInt
import ly.img.android.IMGLY
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMin

/**
 * Saves the export chain's result as an MP4 video to [EditorSaveState.outputUri], a frame per chunk: each frame's
 * time is set as [VideoState.presentationTimeInNanoseconds], the chain's result is read back from the GPU and encoded
 * as H.264 by a MediaCodec encoder, the audio of the source is encoded as AAC through an [AudioCodec] up to that
 * time, and a MediaMuxer writes both tracks.
 */
internal class RoxSaverMP4(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

  private val saveState by stateHandlerResolve<EditorSaveState>()
  private val loadState by stateHandlerResolve<LoadState>()
  private val videoState by stateHandlerResolve<VideoState>()
  private val transformSettings by stateHandlerResolve<TransformSettings>()
  private val progressState by stateHandlerResolve<ProgressState>()

  /**
   * Used only when the chain's texture is not already a GlFrameBufferTexture: the texture is first
   * copied into this one so it can be read back.
   */
  private val readBackTexture by SetupInit { GlFrameBufferTexture() }

  private lateinit var region: MultiRect
  private var width = 2
  private var height = 2
  private var frameCount = 1
  /**
   * Set in startExport and multiplied by the step index to get each frame's presentation time.
   */
  private var frameDurationInNanoseconds = 0L

  private var outputFile: ParcelFileDescriptor? = null
  private lateinit var muxer: MediaMuxer
  /**
   * MediaMuxer accepts samples only after start, and start needs every track added; this flag
   * decides whether Track.write writes directly or queues the sample.
   */
  private var isMuxerStarted = false
  private val encoders = ArrayList<Track>()

  private lateinit var videoTrack: Track
  private var audioSource: AudioSource? = null
  private var audioTrack: Track? = null

  /**
   * An encoder and its track in the muxer. Samples that come before the muxer starts wait in [pending].
   */
  private inner class Track(val codec: MediaCodec) {
    /**
     * Stays -1 until the encoder reports its output format and the track is added to the muxer;
     * startMuxerWhenReady waits until no track is at -1.
     */
    var index = -1
    var isDone = false
    val pending = ArrayList<Pair<ByteBuffer, MediaCodec.BufferInfo>>()

    /**
     * Writes the encoded output there is to the muxer; with [untilEnd] until the end of the stream.
     */
    fun drain(untilEnd: Boolean = false) {
      val info = MediaCodec.BufferInfo()
      while (!isDone) {
        val outputIndex = codec.dequeueOutputBuffer(info, TIMEOUT_IN_MICROSECONDS)
        when {
          outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            index = muxer.addTrack(codec.outputFormat)
            startMuxerWhenReady()
          }
          outputIndex >= 0 -> {
            val buffer = codec.getOutputBuffer(outputIndex)!!
            // Codec config buffers are skipped because the muxer gets that data through the output
            // format added above; empty buffers, such as a bare end-of-stream one, are skipped
            // too.
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
              write(buffer, info)
            }
            // The buffer goes back to the codec at once, which is why write copies any sample it
            // can't hand to the muxer yet.
            codec.releaseOutputBuffer(outputIndex, false)
            isDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
          }
          // With untilEnd a timeout is just polled again, so the loop ends only on the
          // end-of-stream flag; other codes fall through and loop.
          outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER && !untilEnd -> return
        }
      }
    }

    private fun write(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
      if (isMuxerStarted) {
        muxer.writeSampleData(index, buffer, info)
      } else {
        // duplicate leaves the codec buffer's position and limit alone; a sample at offset 16 of
        // size 100 copies bytes 16 to 115, and the stored info starts at 0.
        val sample = buffer.duplicate()
        sample.limit(info.offset + info.size)
        sample.position(info.offset)
        val copy = ByteBuffer.allocate(info.size).put(sample)
        copy.flip()
        pending.add(copy to MediaCodec.BufferInfo().apply { set(0, info.size, info.presentationTimeUs, info.flags) })
      }
    }
  }

  override fun startExport() {
    val imageTransformation = transformSettings.obtainImageTransformation()
    region = transformSettings.obtainFitRect(imageTransformation).also { it.roundOut() }
    imageTransformation.recycle()
    // The encoder takes even sizes only.
    width = (region.width.roundToInt() and 1.inv()) butMin 2
    height = (region.height.roundToInt() and 1.inv()) butMin 2

    val videoSource = loadState.videoSource
    val frameRate = (videoSource?.frameRate ?: DEFAULT_FRAME_RATE) butMin 1
    // Integer division: 30 fps gives 33_333_333 ns per frame, and a 10 s video then gives 300
    // frames after truncation.
    frameDurationInNanoseconds = 1_000_000_000L / frameRate
    frameCount = (videoState.durationInNanoseconds / frameDurationInNanoseconds).toInt() butMin 1

    val uri = saveState.outputUri ?: throw IllegalStateException("No output Uri set")
    // Before Android O, MediaMuxer has no file-descriptor constructor, so the Uri's path is used;
    // outputFile is kept so finishingExport can close the descriptor.
    muxer = if (uri.scheme == ContentResolver.SCHEME_FILE || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      MediaMuxer(uri.path!!, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    } else {
      val file = IMGLY.getAppContext().contentResolver.openFileDescriptor(uri, "rw")!!
      outputFile = file
      MediaMuxer(file.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    }

    val videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
      @Suppress("DEPRECATION")
      setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
      // A missing or non-positive source bit rate falls back to width*height*4, e.g. 8_294_400 for
      // 1920x1080.
      setInteger(MediaFormat.KEY_BIT_RATE, (videoSource?.bitRate ?: -1).takeIf { it > 0 } ?: (width * height * 4))
      setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
      // One key frame per second.
      setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
    }
    videoTrack = Track(MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
      configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      start()
    })
    encoders.add(videoTrack)

    // Without audio in the source no audio track exists, and the muxer starts with the video track
    // alone.
    audioSource = videoSource?.let { AudioSource.create(it) }?.takeIf { it.hasAudio() }?.also { source ->
      val codec = AudioCodec(source)
      codec.start()
      audioTrack = Track(codec.native).also { encoders.add(it) }
    }
  }

  override fun startChunkBench() {}

  override fun processChunk(iterationStep: Int): ProcessResult {
    // Step frameCount is one past the last frame: every encoder gets end of stream and is drained
    // to its end before DONE.
    if (iterationStep >= frameCount) {
      videoTrack.codec.signalEndOfStream()
      audioTrack?.codec?.signalEndOfStream()
      encoders.forEach { it.drain(untilEnd = true) }
      return ProcessResult.DONE
    }

    val presentationTimeInNanoseconds = iterationStep * frameDurationInNanoseconds
    // Set before the tile request so the chain renders the frame at this time.
    videoState.presentationTimeInNanoseconds = presentationTimeInNanoseconds
    val texture = requestTile(region) ?: return ProcessResult.INIT_PHASE

    val frame = (texture as? GlFrameBufferTexture ?: readBackTexture.apply { copyFrom(texture) }).copyToBitmap()
    val scaled = Bitmap.createScaledBitmap(frame, width, height, true)
    videoTrack.codec.queueFrame(toNV12(scaled), presentationTimeInNanoseconds / 1000)
    // createScaledBitmap may return the same bitmap when the size already matches, so scaled is
    // recycled only if it is a new one.
    if (scaled !== frame) scaled.recycle()
    frame.recycle()
    videoTrack.drain()

    encodeAudioUntil(presentationTimeInNanoseconds / 1000)

    // Progress counts steps from 1, so the last frame reports frameCount of frameCount.
    progressState.setExportProgress(0, frameCount, iterationStep + 1)
    return ProcessResult.PROCESSING
  }

  override fun interruptChunkBench() {}

  override fun finishingExport() {
    encoders.forEach {
      it.codec.stop()
      it.codec.release()
    }
    // Codecs are stopped before the muxer, and muxer.stop runs only if start did, since MediaMuxer
    // throws when stopped unstarted.
    audioSource?.release()
    if (isMuxerStarted) {
      muxer.stop()
    }
    muxer.release()
    outputFile?.close()
    region.recycle()
  }

  private fun startMuxerWhenReady() {
    if (encoders.all { it.index >= 0 }) {
      muxer.start()
      isMuxerStarted = true
      encoders.forEach { track ->
        track.pending.forEach { (buffer, info) -> muxer.writeSampleData(track.index, buffer, info) }
        track.pending.clear()
      }
    }
  }

  /**
   * Decodes the source's audio and hands it to the audio encoder, up to [timeInMicroseconds].
   */
  private fun encodeAudioUntil(timeInMicroseconds: Long) {
    val source = audioSource ?: return
    val track = audioTrack ?: return
    // Starts at 0, so each call pulls at least one audio buffer; the loop ends once a buffer's
    // time passes the frame time or the source runs out.
    var audioTimeInMicroseconds = 0L
    while (audioTimeInMicroseconds <= timeInMicroseconds) {
      val hasMore = source.pullNextRawData { info, pcm ->
        audioTimeInMicroseconds = info.presentationTimeUs
        track.codec.queueFrame(pcm, info.presentationTimeUs)
      }
      track.drain()
      if (!hasMore) break
    }
  }

  private fun MediaCodec.queueFrame(data: ByteArray, presentationTimeInMicroseconds: Long) {
    // A timeout of -1 blocks until an input buffer is free; data longer than the buffer is cut to
    // its remaining space.
    val index = dequeueInputBuffer(-1)
    getInputBuffer(index)!!.apply {
      clear()
      put(data, 0, minOf(data.size, remaining()))
    }
    queueInputBuffer(index, 0, data.size, presentationTimeInMicroseconds, 0)
  }

  private fun MediaCodec.signalEndOfStream() {
    // An empty buffer flagged end of stream makes the encoder emit its last output and the
    // end-of-stream buffer that stops drain.
    queueInputBuffer(dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
  }

  /**
   * The frame as NV12: the Y plane, then the U and V values of each 2x2 block interleaved.
   */
  private fun toNV12(frame: Bitmap): ByteArray {
    val argb = IntArray(width * height)
    frame.getPixels(argb, 0, width, 0, 0, width, height)
    // Y takes width*height bytes and the chroma pairs half that: a 4x2 frame has 8 Y bytes plus 2
    // UV pairs, 12 bytes in all.
    val yuv = ByteArray(width * height * 3 / 2)
    var uvIndex = width * height
    for (y in 0 until height) for (x in 0 until width) {
      val color = argb[y * width + x]
      val r = Color.red(color)
      val g = Color.green(color)
      val b = Color.blue(color)
      // The weights are fixed point scaled by 256, and +128 rounds before the shift; the chroma
      // pair comes from the top-left pixel of each 2x2 block.
      yuv[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
      if (y % 2 == 0 && x % 2 == 0) {
        yuv[uvIndex++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
        yuv[uvIndex++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
      }
    }
    return yuv
  }

  private companion object {
    /**
     * Each dequeueOutputBuffer call waits at most 10 ms.
     */
    const val TIMEOUT_IN_MICROSECONDS = 10_000L
    const val DEFAULT_FRAME_RATE = 30
  }
}
