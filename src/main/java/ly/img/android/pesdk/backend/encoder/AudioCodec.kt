/*
 * Wraps a MediaCodec audio encoder configured to match an audio format, either given directly or
 * extracted from an AudioSource. Every method forwards unchanged to that codec, so the usual
 * MediaCodec call order applies: start, then exchange input and output buffers, then stop and
 * release.
 */
package ly.img.android.pesdk.backend.encoder

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build

import androidx.annotation.RequiresApi

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.utils.MediaUtils

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
class AudioCodec(val format: MediaFormat) {

    constructor(source: AudioSource) : this(MediaUtils.Audio.extractFormat(source))

    /**
     * Created and configured while the object is constructed. start() must still be called before
     * buffers are exchanged.
     */
    val native= MediaUtils.Audio.configureMatchingEncoderFor(format)

    fun releaseOutputBuffer(index: Int, render: Boolean) {
        native.releaseOutputBuffer(index,render)
    }

    /**
     * Requires a newer API level than the class itself.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun signalEndOfInputStream() {
        native.signalEndOfInputStream()
    }

    fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long) =  native.dequeueOutputBuffer(info, timeoutUs)

    @Throws(MediaCodec.CryptoException::class)
    fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        native.queueInputBuffer(index, offset, size, presentationTimeUs, flags)
    }

    fun dequeueInputBuffer(timeoutUs: Long) =     native.dequeueInputBuffer(timeoutUs)

    fun start() {
        native.start()
    }

    fun stop() {
        native.stop()
    }

    fun release() {
        native.release()
    }
}
