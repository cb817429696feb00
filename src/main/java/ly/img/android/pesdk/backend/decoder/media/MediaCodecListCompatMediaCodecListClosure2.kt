package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodecList
import android.os.Build.VERSION_CODES
import androidx.annotation.RequiresApi

/**
 * Creates the list of the codecs that are usable for regular playback.
 */
@RequiresApi(VERSION_CODES.LOLLIPOP)
internal object MediaCodecListCompatMediaCodecListClosure2 : () -> MediaCodecList {
  override fun invoke() = MediaCodecList(MediaCodecList.REGULAR_CODECS)
}
