package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import androidx.annotation.RequiresApi

/**
 * Gives access to the available media codecs on old and new API levels.
 */
@RequiresApi(VERSION_CODES.JELLY_BEAN)
object MediaCodecListCompat {

  /**
   * Both lists are built on first use, not when the object loads.
   */
  internal val mediaCodecList: MediaCodecList by lazy { MediaCodecList(MediaCodecList.REGULAR_CODECS) }
  internal val mediaCodecCache: Array<MediaCodecInfo> by lazy { mediaCodecList.codecInfos }

  fun get(index: Int): MediaCodecInfo {
    return if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
      // From Lollipop on, indexes are served from the cached codec array.
      mediaCodecCache[index]
    } else {
      // Before Lollipop each lookup queries the static codec list directly.
      MediaCodecList.getCodecInfoAt(index)
    }
  }

  /**
   * Number of available codecs, computed once.
   */
  @Suppress("DEPRECATION")
  val codecCount: Int by lazy {
    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) mediaCodecCache.size else MediaCodecList.getCodecCount()
  }
}
