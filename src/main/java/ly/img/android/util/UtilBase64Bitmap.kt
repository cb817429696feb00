package ly.img.android.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64

/**
 * Turns image data that is written into a source file as Base64 text into a Bitmap.
 */
class UtilBase64Bitmap {

  /**
   * Decodes the Base64 encoded image [data], for example a PNG. Data that does not decode gives a
   * placeholder: one solid grey rectangle (stand-in for art that cannot be read).
   */
  fun toBmp(data: String): Bitmap {
    // Invalid Base64 throws IllegalArgumentException here. Only bytes that decode but aren't an
    // image get the placeholder.
    val bytes = Base64.decode(data, Base64.DEFAULT)
    // decodeByteArray gives null for unreadable bytes, which selects the 600 × 120 placeholder.
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
      ?: Bitmap.createBitmap(600, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }
  }
}
