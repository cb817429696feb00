package ly.img.android.pesdk.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.ExifInterface
import androidx.annotation.DrawableRes
import ly.img.android.PESDK
import ly.img.android.R
import java.io.InputStream

object BitmapFactoryUtils {
  /**
   * The placeholder shown for missing or broken content.
   */
  @JvmStatic
  fun missingOrBrokenIcon(): Bitmap = decodeResource(PESDK.getAppResource(), R.drawable.imgly_broken_or_missing_file)

  /**
   * Decodes a drawable resource; a vector or other XML drawable is drawn into a bitmap of its intrinsic size.
   */
  @JvmStatic
  fun decodeResource(resources: Resources, @DrawableRes resId: Int): Bitmap =
    BitmapFactory.decodeResource(resources, resId) ?: resources.getDrawable(resId, null).let { drawable ->
      Bitmap.createBitmap(drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888).also {
        // Each side is at least 1, because a drawable without intrinsic size reports -1 and
        // createBitmap needs positive sizes.
        drawable.setBounds(0, 0, it.width, it.height)
        drawable.draw(Canvas(it))
      }
    }

  /**
   * `[width, height]` of the resource image, read without decoding its pixels.
   */
  @JvmStatic
  fun decodeSize(resources: Resources, resId: Int): IntArray = BitmapFactory.Options().let {
    it.inJustDecodeBounds = true
    // With inJustDecodeBounds the call returns null and only fills outWidth and outHeight.
    BitmapFactory.decodeResource(resources, resId, it)
    intArrayOf(it.outWidth, it.outHeight)
  }

  /**
   * `[width, height]` of the image in [input], read without decoding its pixels; values of 0 or less mean
   * it can't be decoded. The stream stays open.
   */
  @JvmStatic
  fun decodeSize(input: InputStream): IntArray = BitmapFactory.Options().let {
    it.inJustDecodeBounds = true
    // The stream is left where decoding stopped; decoding it again needs a fresh or reset stream.
    BitmapFactory.decodeStream(input, null, it)
    intArrayOf(it.outWidth, it.outHeight)
  }

  /**
   * The rotation in degrees (0, 90, 180 or 270) that the EXIF orientation of the image asks for; 0 when unknown.
   */
  @JvmStatic
  fun getImageRotation(input: InputStream): Int = try {
    when (ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
      // Mirrored orientations map to their rotation alone and the mirror is dropped;
      // FLIP_HORIZONTAL gives 0.
      ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90
      ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
      ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270
      else -> 0
    }
  } catch (e: Exception) {
    // Any failure while reading the EXIF data counts as no rotation.
    0
  }
}
