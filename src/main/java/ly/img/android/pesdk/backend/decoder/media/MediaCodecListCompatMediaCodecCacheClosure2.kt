package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodecInfo
import android.os.Build.VERSION_CODES
import androidx.annotation.RequiresApi

/**
 * Reads the codec infos of the list once, so indexes are served from an array.
 */
@RequiresApi(VERSION_CODES.LOLLIPOP)
internal object MediaCodecListCompatMediaCodecCacheClosure2 : () -> Array<MediaCodecInfo> {
  override fun invoke(): Array<MediaCodecInfo> = MediaCodecListCompat.mediaCodecList.codecInfos
}
