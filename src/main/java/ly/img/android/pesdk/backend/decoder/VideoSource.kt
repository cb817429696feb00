package ly.img.android.pesdk.backend.decoder

import android.annotation.TargetApi
import android.content.res.Resources
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.view.Surface

import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.RawRes
import androidx.annotation.WorkerThread

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.MediaCodecListCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.kotlin_extension.get
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.hasFlag
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.convert
import ly.img.android.pesdk.utils.getAssetResourceFileDescriptor
import ly.img.android.pesdk.utils.isAssetResource
import ly.img.android.pesdk.utils.paramInt

/**
 * Video source that reads a video from a raw resource, an asset or a uri, or describes an empty composition,
 * with utility methods for extracting and decoding it.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
open class VideoSource : Parcelable, MediaSource {

    /**
     * Returns the on creation set [SOURCE_TYPE]
     */
    var sourceType: SOURCE_TYPE
        private set
    /**
     * Raw resource id
     */
    internal var resourceId: Int = 0
    /**
     * Uri as content uri or asset uri
     */
    internal var uri: Uri? = null
    /**
     * Header that can be used by MediaExtractor [android.media.MediaExtractor.setDataSource]
     */
    private val headers: MutableMap<String, String> = mutableMapOf()
    /**
     * Android bufferInfo for decoding/extracting
     */
    var bufferInfo = MediaCodec.BufferInfo()
    /**
     * If there is an input available
     */
    var inputAvailable = true
    /**
     * If there is an output available
     */
    var outputAvailable = true

    /**
     * List of codecs which are excluded from selecting as decoder
     */
    private val excludedCodecs = mutableListOf<String>()

    private var decoderInputBuffers: InputBufferCompat? = null
    private var decoderOutputBuffers: OutputBufferCompat? = null

    private var metadataRetrieverReference: SingletonReference<MediaMetadataRetriever> =
        SingletonReference(create = { createMetaDataRetriever() }, destroy = { it?.release() })

    private val metadataRetriever: MediaMetadataRetriever by metadataRetrieverReference

    var extractorReference: SingletonReference<MediaExtractor> =
        SingletonReference(create = { createMediaExtractor() }, destroy = { it?.release() })

    /**
     * The media extractor of this source, created on first access.
     */
    private val extractor: MediaExtractor by extractorReference

    /**
     * Optional output surface of this VideoSource
     */
    var surface: Surface? = null
        set(value) {
            if (field != value) {
                field = value
                // The decoder is configured with the surface when it is created, so a different
                // surface needs a new decoder. Destroying it here makes the next access of
                // decoderReference build one that renders to the new value.
                decoderReference.forceDestroy()
            }
        }

    private val decoderReference: SingletonReference<MediaCodec> =
        SingletonReference(
            destroy = {
                it?.stop()
                it?.release()
            }, create = { initDecoder(surface) })

    /**
     * Returns the amount of rotation the thumbnail needs to be rotated in 90° steps.
     */
    var rotation: Int = -1
        get() {
            if (field == -1) {
                field = videoFormat.get(KEY_ROTATION, 0)
            }
            return field
        }

    /**
     * Get key frame interval of this video source in microOfSecond
     * A key frame is an entire frame recall intact time to time while decoding, all others are
     * only the changes of the former key frame.
     */
    var keyFrameIntervalInMicroseconds: Long = -1
        get() {
            if (field == -1L) {
                // Falls back to 1 second when the format has no key frame interval, and never uses
                // less than 1 second. For example, a 2 second interval gives 2,000,000 µs.
                field =
                    videoFormat.get(MediaFormat.KEY_I_FRAME_INTERVAL, 1).butMin(1)
                        .convert(TimeUnit.SECONDS, TimeUnit.MICROSECONDS)
            }
            return field
        }

    /**
     * Duration of the video
     */
    var durationInNanoseconds: Long = -2
        get() {
            if (field == -2L) {
                val durationUs = videoFormat.get(MediaFormat.KEY_DURATION, -1L)
                // When the container gives no duration, every sample of the selected track is
                // walked to find the latest sample time. This reads the whole track once and
                // leaves the extractor at its end.
                val time = if (durationUs < 0) {
                    //fallback of searching for duration by hand
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    var lastUs = extractor.sampleTime
                    do {
                        if (!extractor.advance()) {
                            break
                        }
                        if (extractor.sampleTrackIndex < 0) {
                            break
                        }
                        // Sample times come in decode order and can go backwards between frames,
                        // so the latest time seen so far is kept rather than the last one read.
                        lastUs = extractor.sampleTime.butMin(lastUs)
                    } while (true)
                    // Rewinds so that later reads and decoding start at the beginning again after
                    // the scan.
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    lastUs
                } else durationUs
                // The result is converted from microseconds to nanoseconds. For example, 5,000,000
                // µs becomes 5,000,000,000 ns.
                field = time.convert(TimeUnit.MICROSECONDS, TimeUnit.NANOSECONDS)
            }
            return field
        }

    /**
     * The used bitrate of this video in bits per seconds
     */
    var bitRate: Int = -1
        get() {
            if (field == -1) {
                val format = videoFormat
                field = if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    format.getInteger(MediaFormat.KEY_BIT_RATE)
                } else {
                    val bitRateMetaData = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
                    bitRateMetaData?.toIntOrNull()
                        ?: (FALLBACK_BBP * this.width * this.height * this.frameRate).roundToInt()
                }
            }
            return field
        }

    /**
     * The frameRate of this Video
     */
    var frameRate: Int = -1
        get() {
            if (field == -1) {
                // Defaults to 30 fps when the format gives no frame rate.
                field = videoFormat.get(MediaFormat.KEY_FRAME_RATE, 30)
            }
            return field
        }

    /**
     * The size of this video
     */
    val size: ImageSize by lazy {
        ImageSize(
            videoFormat.get(MediaFormat.KEY_WIDTH, 0),
            videoFormat.get(MediaFormat.KEY_HEIGHT, 0)
        )
    }

    /**
     * The width of this video
     */
    val width: Int
        get() = size.width

    /**
     * The height of this video
     */
    val height: Int
        get() = size.height

    /**
     * Returns the aspect ratio of this video, aka. width divide height.
     */
    val aspect: Float
        get() = size.aspect

    /**
     * The the size/capacity of needed buffer to resort a full frame of this videoSource
     */
    var bufferSize: Int = -1
        get() {
            if (field == -1) {
                // Defaults to 262,144 bytes (256 KiB) when the format gives no maximum input size.
                field = videoFormat.get(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 256)
            }
            return field
        }

    /**
     * The extractor trackID
     */
    var videoTrackIndex: Int = -2
        get() {
            // -2 marks "not yet looked up" because -1 is a real result, meaning the source has no
            // video track. Creating the extractor also stores the index through the private
            // setter.
            if (field == -2) {
                field = findFirstVideoTrack(extractor)
            }
            return field
        }
        private set

    /**
     * Buffered track format.
     */
    internal var videoFormat = MediaFormat()
        @WorkerThread get() {
            // A format counts as loaded once it carries a mime type. Compositions get their format
            // with mime "video/composition" at construction, so for them this getter never reads
            // from the extractor.
            if (field.containsKey(MediaFormat.KEY_MIME).not()) {
                field = extractor.getTrackFormat(videoTrackIndex)
            }
            return field
        }

    /**
     * The mimeType of the media file
     */
    private var mimeType: String = ""
        get() {
            if (field.isEmpty()) {
                field = videoFormat.get(MediaFormat.KEY_MIME, "UNKNOWN")
            }
            return field
        }

    /**
     * The output time Of the last frame
     */
    var lastFramePresentationTimeInMicroseconds = -1L

    /**
     * Starts as stopped because no decoder exists yet. initDecoder clears it.
     */
    private val isStoppedAtomic = AtomicBoolean(true)

    override val format: MediaFormat
        get() = videoFormat

    @CallSuper
    @AnyThread
    protected fun finalize() {
        // Passes true for ignoreSync because finalizers run on the finalizer thread rather than
        // the thread that used this source.
        release(true)
    }

    /**
     * The [SOURCE_TYPE] as enum
     */
    enum class SOURCE_TYPE {
        RESOURCE, EMPTY, ASSET, URI, NONE
    }

    /**
     * Create a new MetaDataRetriever from this video source
     */
    internal fun createMetaDataRetriever(): MediaMetadataRetriever {
        val retriever = MediaMetadataRetriever()
        when (sourceType) {
            SOURCE_TYPE.RESOURCE -> resources.openRawResourceFd(resourceId).use { fileDescriptor ->
                retriever.setDataSource(fileDescriptor.fileDescriptor, fileDescriptor.startOffset, fileDescriptor.length)
            }

            SOURCE_TYPE.ASSET -> uri?.getAssetResourceFileDescriptor()?.use { fileDescriptor ->
                retriever.setDataSource(fileDescriptor.fileDescriptor, fileDescriptor.startOffset, fileDescriptor.length)
            }

            SOURCE_TYPE.URI -> {
                // Network schemes are matched in lower case, so "HTTP" also uses the URL and
                // header path. Other uris are opened through the app context.
                if (externalSchemes.contains(uri?.scheme?.lowercase(Locale.ROOT))) {
                    retriever.setDataSource(uri?.toString(), headers)
                } else {
                    //Loading file or content direct from internal
                    retriever.setDataSource(IMGLY.getAppContext(), uri!!)
                }
            }

            else -> {
                //empty source
            }
        }
        return retriever
    }

    /**
     * Creates a MediaExtractor Object and selects the first video track of this source
     */
    internal fun createMediaExtractor(): MediaExtractor {
        val mediaExtractor = MediaExtractor()
        when (sourceType) {
            SOURCE_TYPE.RESOURCE -> resources.openRawResourceFd(resourceId).use { fileDescriptor ->
                mediaExtractor.setDataSource(fileDescriptor.fileDescriptor, fileDescriptor.startOffset, fileDescriptor.length)
            }

            SOURCE_TYPE.ASSET -> uri?.getAssetResourceFileDescriptor()?.use { fileDescriptor ->
                mediaExtractor.setDataSource(fileDescriptor.fileDescriptor, fileDescriptor.startOffset, fileDescriptor.length)
            }

            SOURCE_TYPE.URI -> {
                mediaExtractor.setDataSource(IMGLY.getAppContext(), uri!!, headers)
            }

            else -> {
                //composition
            }
        }

        findFirstVideoTrack(mediaExtractor).also { videoTrackIndex ->
            if (videoTrackIndex >= 0) {
                // The track is selected only when one was found. With -1, the extractor keeps no
                // track selected.
                mediaExtractor.selectTrack(videoTrackIndex)
            }
            //set video trackID
            this.videoTrackIndex = videoTrackIndex
        }
        return mediaExtractor
    }

    /**
     * Select the internal trackID for decoding and extracing
     */
    fun selectVideoTrack() {
        extractor.selectTrack(videoTrackIndex)
    }

    /**
     * Checks if this videoSource has been able to resolve a valid video format.
     */
    fun isSupportedVideoContainer(): Boolean {
        // A zero size means the format gave no width or height; a source without a readable video track has none.
        return try {
            !size.isZero
        } catch (e: Exception) {
            false
        }
    }

    /**
     * This function will convert an amount of frames into the nanoseconds duration time.
     * This may less accurate with a higher frametime because of rounding.
     */
    fun framesDurationInNanoseconds(frames: Int): Long {
        // Frames × 1 second in nanoseconds, divided by the frame rate and rounded up. For example,
        // 1 frame at 30 fps is 33,333,334 ns.
        return Math.ceil(frames.convert(TimeUnit.SECONDS, TimeUnit.NANOSECONDS).toDouble() / this.frameRate).toLong()
    }


    /** {@inheritDoc}  */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order here must match the read order in the Parcel constructor.
        parcel.writeInt(this.sourceType.ordinal)
        parcel.writeInt(this.resourceId)
        parcel.writeParcelable(this.uri, flags)
        parcel.writeInt(this.headers.size)
        for ((key, value) in this.headers) {
            parcel.writeString(key)
            parcel.writeString(value)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /** {@inheritDoc}  */
    override fun equals(other: Any?): Boolean {
        // Equality and the hash use only resourceId and uri, so both stay consistent with each
        // other.
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as VideoSource

        if (resourceId != that.resourceId) return false
        return if (uri != null) uri == that.uri else that.uri == null

    }

    /** {@inheritDoc}  */
    override fun hashCode(): Int {
        var result = resourceId
        result = 31 * result + (uri?.hashCode() ?: 0)
        return result
    }

    @AnyThread
    fun hasResourceId(): Boolean {
        return this.sourceType == SOURCE_TYPE.RESOURCE
    }

    /**
     * Tries to find a codec that is able to decode this video file, skipping the excluded codecs.
     * Prefers a codec that supports the size and frame rate, otherwise one that supports the size.
     * Throws on API levels below 21.
     *
     * @return The name of the chosen decoder or null if none matches
     */
    private fun findCodec(mime: String, x: Int, y: Int, excludeCodec: List<String>?): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var codecWHarbitrary: String? = null
            for (i in 0 until MediaCodecListCompat.codecCount) {
                val codecInfo = MediaCodecListCompat.get(i)
                if (!codecInfo.isEncoder) {
                    if (excludeCodec?.contains(codecInfo.name) == true) {
                        continue
                    }
                    for (attribute in codecInfo.supportedTypes) {
                        if (attribute.equals(mime, ignoreCase = true)) {
                            val capabilities = codecInfo.getCapabilitiesForType(mime)
                            val videoCapabilities = capabilities.videoCapabilities
                            // Both orientations are checked because a portrait video may exceed a
                            // codec's width limit while the swapped size fits.
                            if (videoCapabilities.areSizeAndRateSupported(x, y, frameRate.toDouble()) ||
                                videoCapabilities.areSizeAndRateSupported(y, x, frameRate.toDouble())
                            ) {
                                return codecInfo.name
                            }
                            // The first codec handling the mime type becomes the fallback even if
                            // it reports no support for the size. A later codec that supports the
                            // size, in either orientation, replaces it.
                            if (codecWHarbitrary == null) {
                                codecWHarbitrary = codecInfo.name
                            } else {
                                if (!videoCapabilities.supportedWidths.contains(x)
                                    || !videoCapabilities.supportedHeights.contains(y)
                                ) {
                                    if (videoCapabilities.supportedWidths.contains(y)
                                        && videoCapabilities.supportedHeights.contains(x)
                                    ) {
                                        codecWHarbitrary = codecInfo.name
                                    }
                                } else {
                                    codecWHarbitrary = codecInfo.name
                                }
                            }
                        }
                    }
                }
            }
            return codecWHarbitrary
        } else {
            // Callers must check the API level first, as getDecoder does.
            throw RuntimeException("API 21 method called in lower API level")
        }
    }

    /**
     * Drains one decoder output and renders it if it lies in the requested time frame.
     *
     * @param firstFrameAfterMicroseconds if not negative, frames before this time are not rendered.
     * @param lastFrameBeforeMicroseconds if greater than 0, frames after this time are not rendered and false is returned.
     * @param onFrameReached called for every rendered, complete frame.
     * @return false if you have reached the endOfStream on the decoder or the end time, true otherwise
     */
    inline fun drainOutput(firstFrameAfterMicroseconds: Long, lastFrameBeforeMicroseconds: Long, decoder: MediaCodec, onFrameReached: (MediaCodec.BufferInfo) -> Unit): Boolean {
        val decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, DECODER_OUTPUT_TIMEOUT)
        if (decoderStatus >= 0) {
            lastFramePresentationTimeInMicroseconds = bufferInfo.presentationTimeUs
            // Empty buffers, such as an end-of-stream marker, are released without rendering.
            var doRender = bufferInfo.size != 0
            if (firstFrameAfterMicroseconds >= 0 && bufferInfo.presentationTimeUs < firstFrameAfterMicroseconds) {
                doRender = false
            }
            if (lastFrameBeforeMicroseconds > 0 && bufferInfo.presentationTimeUs > lastFrameBeforeMicroseconds) {
                doRender = false
            }

            val ignoreFrameForPartial = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                bufferInfo.flags.hasFlag(MediaCodec.BUFFER_FLAG_PARTIAL_FRAME)
            } else {
                false
            }

            // The buffer is rendered to the surface before the callback runs. Partial frames on
            // API 26 and above are still released, but they do not reach the callback.
            decoder.releaseOutputBuffer(decoderStatus, doRender)

            if (doRender && !ignoreFrameForPartial) {
                onFrameReached.invoke(bufferInfo)
            }

            // && binds tighter than ||, so this returns false on end of stream or once a frame is
            // past the end time.
            return (bufferInfo.flags.hasFlag(MediaCodec.BUFFER_FLAG_END_OF_STREAM) || lastFrameBeforeMicroseconds > 0 && bufferInfo.presentationTimeUs > lastFrameBeforeMicroseconds).not()
        }
        // Negative statuses, such as a timeout or a format or buffer change, keep the loop going.
        return true
    }

    private inline fun drainOutputRaw(decoder: MediaCodec, onFrameReached: (MediaCodec.BufferInfo, ByteArray) -> Unit): Boolean {
        val decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, DECODER_OUTPUT_TIMEOUT)
        if (decoderStatus >= 0) {
            val outputBuffers = decoderOutputBuffers ?: OutputBufferCompat(decoder).also {
                decoderOutputBuffers = it
            }

            // The bytes are copied out before the buffer goes back to the codec, because the codec
            // reuses the buffer once it is released.
            val chunk = ByteArray(bufferInfo.size)
            outputBuffers.get(decoderStatus)?.let {
                it.get(chunk)
                it.clear()
            }
            decoder.releaseOutputBuffer(decoderStatus, false)
            onFrameReached(bufferInfo, chunk)
            return (bufferInfo.flags.hasFlag(MediaCodec.BUFFER_FLAG_END_OF_STREAM)).not()
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Output buffer arrays can be replaced by the codec, so the cached wrapper is
            // refreshed.
            decoderOutputBuffers?.refresh()
        }
        return true
    }

    override fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Cleared so the sample is written from position 0.
        buffer.clear()
        val sampleSize = extractor.readSampleData(buffer, 0)
        if (sampleSize < 0) {
            // saw input EOS.
            info.flags = info.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
        }

        info.set(0, sampleSize.butMin(0), extractor.sampleTime, extractor.sampleFlags)
        // Advances after reading, so the next call reads the following sample.
        extractor.advance()
    }

    override fun createSampleBuffer(): ByteBuffer {
        return ByteBuffer.allocate(bufferSize)
    }

    /**
     * Fetches a decoder input and fills it with the next sample.
     *
     * @return 1 if a sample was queued, 0 if the end of stream was queued or no input buffer could be read,
     * 2 if no input buffer was free.
     */
    fun queueInput(decoder: MediaCodec): Int {
        // Process the next input buffer
        val inputBufIndex = decoder.dequeueInputBuffer(DECODER_INPUT_TIMEOUT)
        if (inputBufIndex >= 0) {
            // The input buffer wrapper is set only when the decoder is initialised.
            val inputBuf = decoderInputBuffers?.get(inputBufIndex) ?: return 0

            // Load the data to the buffer
            val chunkSize = extractor.readSampleData(inputBuf, 0)

            if (chunkSize >= 0) {
                // Get the INPUT time
                val timeInMicroseconds = extractor.sampleTime

                // Queue the input
                decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, timeInMicroseconds, 0)
                // Pull the next value out of the extractor
                extractor.advance()

                return 1
            } else {
                // Signal EOS
                decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                return 0
            }
        }
        // No free input buffer within the timeout. Callers treat this as input still available.
        return 2
    }

    /**
     * Creates a new decoder instance and starts this decoder.
     */
    internal fun initDecoder(surface: Surface?): MediaCodec {
        // set the current track index to process
        extractor.selectTrack(videoTrackIndex)
        return getDecoder(surface, excludedCodecs).also {
            //start the decoder
            it.start()
            // set decoder running
            isStoppedAtomic.set(false)
            // set buffers; the output wrapper of a former decoder is dropped and made again on use
            decoderInputBuffers = InputBufferCompat(it)
            decoderOutputBuffers = null
            // reset loop flags
            inputAvailable = true
            outputAvailable = true
            // reset actual extractor position
            seekTo(extractor.sampleTime)
        }
    }

    /**
     * Adds the current codec name to the exclusion list before destroying the decoder. The next
     * access then picks a different codec for the same stream.
     */
    fun swapBrokenDecoder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            decoderReference.getIfExists()?.name?.let {
                excludedCodecs.add(it)
            }
        }

        decoderReference.forceDestroy()
    }

    /**
     * Queues the next input and drains one raw decoder output.
     * Call this method repeatedly to pull out all this decoder's data.
     */
    @Throws(IOException::class)
    override fun pullNextRawData(onFrameReached: (MediaCodec.BufferInfo, ByteArray) -> Unit): Boolean {
        if (isDecoderRunning()) {
            val currentDecoder = decoderReference.value
            if (inputAvailable) {
                val createNewInput = queueInput(currentDecoder)
                // Zero means end of stream was queued or no buffer was read, so input stops. Two
                // only means no free buffer, so input continues.
                inputAvailable = createNewInput != 0
            }
            // The output is drained after the input has ended too, until the decoder gives its
            // end of stream, so the frames it still holds come out.
            if (outputAvailable) {
                outputAvailable = drainOutputRaw(currentDecoder, onFrameReached)
                return outputAvailable
            }
        } else {
            return true
        }
        return false
    }

    /**
     * Loops until a frame in the requested time frame has been reached or the decoder's output has ended.
     * Call this method repeatedly to pull out all this decoder's data.
     *
     * @param firstFrameAfterMicroseconds wait until sample time is reached and then return the data
     * @param lastFrameBeforeMicroseconds a time frame limitation where this frames should end
     * @param onFrameReached run this method for the reached frame
     * @return false if the output has reached the end of stream or the end time, true otherwise
     */
    @Throws(IOException::class)
    fun pullNextFrame(firstFrameAfterMicroseconds: Long = -1, lastFrameBeforeMicroseconds: Long = -1, onFrameReached: (MediaCodec.BufferInfo) -> Unit): Boolean {
        if (isDecoderRunning()) {
            val currentDecoder = decoderReference.value
            // check if we have to seek
            sampleTimeInMicroseconds.let { currentSampleTime ->
                if (currentSampleTime > -1 && firstFrameAfterMicroseconds > (currentSampleTime + keyFrameIntervalInMicroseconds)) {
                    this.seekTo(firstFrameAfterMicroseconds)
                }
            }
            var hasEnded = false
            // After the end of input has been queued, the loop goes on draining the frames the
            // decoder still holds until it gives its end of stream.
            while (hasEnded.not() && (inputAvailable || outputAvailable)) {
                if (inputAvailable) inputAvailable = queueInput(currentDecoder) != 0
                if (outputAvailable) {
                    // Duration is converted from nanoseconds to microseconds here so it matches
                    // the presentation times it is compared against.
                    val maxLengthInMicroSeconds = lastFrameBeforeMicroseconds.butMax(durationInNanoseconds / 1000)
                    outputAvailable = drainOutput(firstFrameAfterMicroseconds, maxLengthInMicroSeconds, currentDecoder) {
                        // The end flag is set only for a rendered frame, so each call delivers at
                        // most one frame to the callback.
                        hasEnded = true
                        onFrameReached.invoke(it)
                    }
                    if (hasEnded || !outputAvailable) {
                        return outputAvailable
                    }
                } else {
                    return false
                }
            }
        } else {
            return true
        }
        return false
    }

    /**
     * @param atTimeInMicroseconds Time for the video thumbnail.
     * @return Thumbnail ImageSource of this video at the given time
     */
    fun getThumbnailImageSource(atTimeInMicroseconds: Long = this.durationInNanoseconds / 2000): ImageSource {
        // The default time is the middle of the video, because nanoseconds divided by 2000 equals
        // half the duration in microseconds. For example, 10 s gives 5,000,000 µs, which is passed
        // on as 5000 ms.
        return ImageSource.create(this, atTimeInMicroseconds.convert(TimeUnit.MICROSECONDS, TimeUnit.MILLISECONDS).toInt())
    }

    /**
     * @param atTimeInMicroseconds Time for the video thumbnail.
     * @param thumbnailSize Size the thumbnail is scaled to.
     * @param thumbnailHeight Maximum height of the thumbnail on API 27 and above.
     * @return Thumbnail Bitmap or null if there was an error
     */
    @JvmOverloads
    fun getThumbnail(atTimeInMicroseconds: Long = this.durationInNanoseconds / 2000, thumbnailSize: Int = 512, thumbnailHeight: Int = thumbnailSize): Bitmap? {
        // A composition has no media data to take frames from.
        if (sourceType == SOURCE_TYPE.EMPTY) return null

        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                metadataRetriever.getScaledFrameAtTime(atTimeInMicroseconds, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, thumbnailSize, thumbnailHeight)
            } else {
                val frameAtTime =
                    metadataRetriever.getFrameAtTime(atTimeInMicroseconds, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
                // Before API 27, the frame is scaled so its height equals thumbnailSize. For
                // example, 1920×1080 at 512 becomes 910×512.
                val scale = thumbnailSize / frameAtTime.height.toFloat()
                val rightSize =
                    Bitmap.createScaledBitmap(frameAtTime, (frameAtTime.width * scale).roundToInt(), (frameAtTime.height * scale).roundToInt(), true)
                // createScaledBitmap may return the source itself when no scaling is needed
                if (rightSize !== frameAtTime) frameAtTime.recycle()
                rightSize
            }
        } catch (exception: Exception) {
            // Any failure to get a frame returns null instead of throwing.
            exception.printStackTrace()
            null
        }
    }

    /**
     * Will create a new prepared decoder. That means input and output is not running at this time
     * @return the prepared decoder
     */
    @WorkerThread
    fun getDecoder(surface: Surface?, excludedCodecs: List<String>? = null): MediaCodec {
        val decoder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findCodec(mimeType, width, height, excludedCodecs)?.also {
                    Log.i("VESDK", "Used codec is $it")
                }?.let {
                    MediaCodec.createByCodecName(it)
                } ?: run {
                    // When no codec is left after the exclusions, the list is emptied so a later
                    // search considers every codec again. Creation then falls back to the platform
                    // default for the mime type.
                    this.excludedCodecs.clear()
                    MediaCodec.createDecoderByType(mimeType)
                }
            } else {
                MediaCodec.createDecoderByType(mimeType)
            }
        // A null surface makes the decoder deliver frames into byte buffers, which is what the raw
        // data path reads.
        decoder.configure(
            videoFormat, surface,  /* crypto */null,  /* flags */0
        )
        return decoder
    }

    fun isDecoderRunning(): Boolean {
        // This is also true while no decoder exists yet, so the first pull creates and starts the
        // decoder through decoderReference.
        return !isStoppedAtomic.get() || !decoderReference.exists()
    }

    fun pause() {
        decoderReference.getIfExists()?.let { decoder ->
            if (isStoppedAtomic.compareAndSet(false, true)) {
                decoder.stop()
            }
        }
    }

    fun play() {
        decoderReference.getIfExists()?.let { decoder ->
            if (isStoppedAtomic.compareAndSet(true, false)) {
                // stop left the decoder unconfigured, so it is configured again before it starts,
                // and the extractor goes back to a sync sample the new session can decode from.
                decoder.configure(videoFormat, surface, null, 0)
                decoder.start()
                seekTo(extractor.sampleTime)
            }
        }
    }

    /**
     * @return The sample time in microseconds, if no sample time the value is -1
     */
    val sampleTimeInMicroseconds: Long
        get() = extractor.sampleTime

    /**
     * @return The sample time in nanoseconds, if no sample time the value is -1
     */
    val sampleTimeInNanoseconds: Long
        get() {
            val sampleTime = sampleTimeInMicroseconds
            return if (sampleTime > -1) sampleTime.convert(TimeUnit.MICROSECONDS, TimeUnit.NANOSECONDS) else -1
        }

    /**
     * Forwards this extractor and decoder to a given microseconds time.
     * Only time where is a sync frame is accessible. MediaExtractor.SEEK_TO_PREVIOUS_SYNC is default value
     * for seeking.
     *
     * @param timeUs    desired time in microseconds
     * @param mode  available are SEEK_TO_PREVIOUS_SYNC, SEEK_TO_CLOSEST_SYNC and SEEK_TO_NEXT_SYNC
     */
    fun seekTo(timeUs: Long, mode: Int = MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
        try {
            extractor.seekTo(timeUs, mode)
            // Flushing drops input and output queued for the old position. Errors here are printed
            // and not rethrown.
            decoderReference.getIfExists()?.flush()
            inputAvailable = true
            outputAvailable = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    val sourceAsUri: Uri
        get() = when (sourceType) {
            SOURCE_TYPE.RESOURCE -> Decoder.resourceToUri(IMGLY.getAppResource(), resourceId)
            SOURCE_TYPE.EMPTY -> LoadSettings.compositionSource(width, height, frameRate)
            SOURCE_TYPE.ASSET -> uri!!
            SOURCE_TYPE.URI -> uri!!
            SOURCE_TYPE.NONE -> Uri.EMPTY
        }

    /**
     * Release this source and all connected streams and objects.
     */
    override fun release() {
        release(false)
    }

    private fun release(ignoreSync: Boolean) {
        // The decoder is destroyed before the extractor that feeds it, and the retriever last.
        decoderReference.forceDestroy(ignoreSync)
        extractorReference.forceDestroy(ignoreSync)
        metadataRetrieverReference.forceDestroy(ignoreSync)
    }

    /**
     * Create a VideoSource from an resource id
     *
     * @param rawResourceId  The .apk resourceId
     */
    @AnyThread
    private constructor(@RawRes rawResourceId: Int) {
        // Resource id 0 gives a NONE source, not a resource.
        this.sourceType = if (rawResourceId == 0) SOURCE_TYPE.NONE else SOURCE_TYPE.RESOURCE
        this.resourceId = rawResourceId
    }

    /**
     * Create a VideoSource from an empty video with given format.
     *
     * @param videoFormat  The MediaFormat object who holds the required metadata.
     */
    @AnyThread
    private constructor(videoFormat: MediaFormat) {
        this.sourceType = SOURCE_TYPE.EMPTY
        // The format is stored directly and already has a mime type, so format lookups do not use
        // the extractor.
        this.videoFormat = videoFormat
    }

    /**
     * Create a VideoSource from an uri
     *
     * @param uri  The asset, file or content uri to load from.
     * @param headerMap Optional headers that is send to a networkUri
     */
    @AnyThread
    private constructor(uri: Uri, headerMap: Map<String, String>? = null) {
        this.sourceType = if (uri.isAssetResource()) SOURCE_TYPE.ASSET else SOURCE_TYPE.URI
        this.uri = uri
        headerMap?.let {
            this.headers.putAll(it)
        }
    }

    protected constructor(parcel: Parcel) {
        // The source type is stored by ordinal, so the order of the enum constants must stay
        // stable.
        this.sourceType = SOURCE_TYPE.values()[parcel.readInt()]
        this.resourceId = parcel.readInt()
        this.uri = parcel.readParcelable(Uri::class.java.classLoader)
        val headersSize = parcel.readInt()
        for (i in 0 until headersSize) {
            val key = parcel.readString()
            val value = parcel.readString()
            // Keys and values are never null, because writeToParcel writes them from a non-null
            // map.
            headers[key!!] = value!!
        }
    }

    companion object {
        /**
         * This property is used for making an estimation of the destination bitrate of a videoSource
         * in a composition.
         */
        @JvmField
        @Deprecated(message = "Please use VideoEditorSaveSettings.bitsPerPixel instead")
        var FALLBACK_BBP: Double = 0.08

        /**
         * The time for waiting and weak up for a decoder input state
         */
        const val DECODER_INPUT_TIMEOUT = 1000L

        /**
         * The time for waiting and weak up for a decoder output state
         */
        const val DECODER_OUTPUT_TIMEOUT = 1000L

        /**
         * The KEY to the MediaFormat from where you can read out the needed rotation
         * to display rotated video in the right direction.
         */
        const val KEY_ROTATION = "rotation-degrees"

        @JvmField
        val CREATOR: Parcelable.Creator<VideoSource> = object : Parcelable.Creator<VideoSource> {
            override fun createFromParcel(source: Parcel): VideoSource {
                return VideoSource(source)
            }

            override fun newArray(size: Int): Array<VideoSource?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        @AnyThread
        fun create(source: VideoSource): VideoSource {
            return when (source.sourceType) {
                SOURCE_TYPE.RESOURCE -> VideoSource(source.resourceId)
                SOURCE_TYPE.EMPTY -> createComposition(source.width, source.height, source.frameRate)
                SOURCE_TYPE.ASSET, SOURCE_TYPE.URI -> VideoSource(source.uri!!)
                // A NONE source holds resource id 0, so recreating it gives another NONE source.
                SOURCE_TYPE.NONE -> VideoSource(source.resourceId)
            }
        }

        @JvmStatic
        @AnyThread
        fun create(file: File): VideoSource {
            return VideoSource(Uri.fromFile(file))
        }

        @JvmStatic
        @AnyThread
        fun create(@RawRes resourceId: Int): VideoSource {
            return VideoSource(resourceId)
        }

        @JvmStatic
        @AnyThread
        @JvmOverloads
        fun create(uri: Uri, headers: Map<String, String>? = null): VideoSource {
            // The "vesdk" scheme is matched in any case. It describes a composition and must carry
            // width, height and fps parameters, otherwise creation throws.
            return if (uri.scheme?.uppercase(Locale.ROOT) == "VESDK") {
                val width = uri.paramInt("width") ?: throw RuntimeException("Empty Source URI has not width parameter")
                val height = uri.paramInt("height") ?: throw RuntimeException("Empty Source URI has not height parameter")
                val fps = uri.paramInt("fps") ?: throw RuntimeException("Empty Source URI has not fps parameter")
                createComposition(width, height, fps)
            } else VideoSource(uri, headers)
        }

        private val resources: Resources
            get() = IMGLY.getAppResource()

        @JvmStatic
        @AnyThread
        fun createComposition(width: Int, height: Int, framesPerSecond: Int): VideoSource {
            // Rotation is fixed at 0 so the rotation getter does not fall back to reading a track.
            val format = MediaFormat.createVideoFormat("video/composition", width, height).apply {
                setInteger(MediaFormat.KEY_FRAME_RATE, framesPerSecond)
                setInteger(KEY_ROTATION, 0)
            }

            return VideoSource(format)
        }

        val externalSchemes = arrayOf("http", "https", "ftp")

        /**
         * Searches in the List if a Format for video exist
         * NOTE: this method will not set the current trackID!
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        private fun findFirstVideoTrack(extractor: MediaExtractor): Int {
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                // Returns the first track whose mime starts with "video/", or -1 when there is
                // none.
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true) {
                    return i
                }
            }
            return -1
        }
    }
}
