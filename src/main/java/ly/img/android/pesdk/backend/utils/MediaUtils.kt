package ly.img.android.pesdk.backend.utils

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.kotlin_extension.get

/**
 * Helpers for media formats and codecs.
 */
object MediaUtils {

  object Audio {
    /**
     * The AAC bit rate used when the source does not tell its own.
     */
    const val DEFAULT_BIT_RATE = 128000

    /**
     * Returns the format of the audio track of the [source].
     */
    fun extractFormat(source: AudioSource): MediaFormat = source.format

    /**
     * Creates an AAC encoder with the sample rate, channel count and bit rate of the [format], configured but not started.
     */
    fun configureMatchingEncoderFor(format: MediaFormat): MediaCodec {
      // Sample rate and channel count fall back to 44100 Hz and 2 channels when the source's
      // format lacks them.
      val encoderFormat = MediaFormat.createAudioFormat(
        MediaFormat.MIMETYPE_AUDIO_AAC,
        format[MediaFormat.KEY_SAMPLE_RATE, 44100],
        format[MediaFormat.KEY_CHANNEL_COUNT, 2]
      ).apply {
        // Always the AAC low-complexity profile, whatever profile the source used.
        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        setInteger(MediaFormat.KEY_BIT_RATE, format[MediaFormat.KEY_BIT_RATE, DEFAULT_BIT_RATE])
      }
      return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
        // There is no surface and no crypto: input comes through the codec's buffers, and the
        // output is not encrypted.
        configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      }
    }
  }
}
