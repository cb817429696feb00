package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodecList
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES

/**
 * Counts the available codecs, from the cached array from Lollipop on.
 */
internal object MediaCodecListCompatCodecCountClosure2 : () -> Int {
  @Suppress("DEPRECATION")
  override fun invoke() = if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
    MediaCodecListCompat.mediaCodecCache.size
  } else {
    MediaCodecList.getCodecCount()
  }
}
