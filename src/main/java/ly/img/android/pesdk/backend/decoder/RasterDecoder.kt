package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin

/**
 * Make a Bitmap from a raster source, decoding it with a power of two sample size and scaling the rest.
 */
abstract class RasterDecoder : Decoder {

  @AnyThread
  constructor(resources: Resources, resourceId: Int) : super(resources, resourceId)

  @AnyThread
  constructor(resources: Resources, uri: Uri) : super(resources, uri)

  /**
   * Decodes the [slice] (in pixels of the full sized source) with the given sample size, or the whole source if it is null.
   */
  @WorkerThread
  protected abstract fun decodeAsBitmap(slice: MultiRect?, sampleSize: Int): Bitmap?

  /**
   * Crops the [slice] out of a [bitmap] that was decoded with [sampleSize]. Returns the bitmap itself if [slice] is null.
   */
  protected fun fallbackCrop(bitmap: Bitmap, slice: MultiRect?, sampleSize: Int): Bitmap {
    if (slice == null) return bitmap
    // Converts full size pixels to sampled pixels and keeps them inside the bitmap. Example: left
    // 1000 with sample size 4 becomes 250.
    val left = (slice.left / sampleSize).roundToInt().butMax(bitmap.width - 1) butMin 0
    val top = (slice.top / sampleSize).roundToInt().butMax(bitmap.height - 1) butMin 0
    // At least 1 px, because createBitmap rejects empty areas.
    val width = (slice.width() / sampleSize).roundToInt().butMax(bitmap.width - left) butMin 1
    val height = (slice.height() / sampleSize).roundToInt().butMax(bitmap.height - top) butMin 1
    return Bitmap.createBitmap(bitmap, left, top, width, height)
  }

  @WorkerThread
  override fun getBitmap(slice: MultiRect, sampleSize: Int): Bitmap? = decodeAsBitmap(slice, sampleSize)

  @WorkerThread
  override fun getBitmap(boundsWidth: Int, boundsHeight: Int, fitIntoBounds: Boolean, state: DrawableState?): Bitmap? {
    // Decodes at the largest power of two sample, then scales the rest. Example: 5.5 decodes at 4,
    // and a 4000 px width scales to 727.
    val exactSample = calculateExactSample(boundsWidth, boundsHeight, fitIntoBounds)
    val bitmap = decodeAsBitmap(null, powerOfTwoSample(exactSample)) ?: return null
    return scaled(bitmap, (size.width / exactSample).roundToInt(), (size.height / exactSample).roundToInt())
  }

  @WorkerThread
  override fun getBitmap(screenSize: RectF, onImageRegion: RectF): Bitmap? {
    // Screen pixels to image pixels. Example: a 4000 px wide image shown 1000 px wide gives 4.
    val scale = size.width / screenSize.width()
    val slice = MultiRect.obtain(
      (onImageRegion.left - screenSize.left) * scale,
      (onImageRegion.top - screenSize.top) * scale,
      (onImageRegion.right - screenSize.left) * scale,
      (onImageRegion.bottom - screenSize.top) * scale
    )
    val bitmap = decodeAsBitmap(slice, powerOfTwoSample(scale))
    // The slice is only needed for the decode and goes back right after.
    slice.recycle()
    return bitmap?.let { scaled(it, onImageRegion.width().roundToInt(), onImageRegion.height().roundToInt()) }
  }

  private fun scaled(bitmap: Bitmap, width: Int, height: Int): Bitmap {
    // Non-positive targets return the bitmap as is, because createScaledBitmap rejects them.
    if (bitmap.width == width && bitmap.height == height || width < 1 || height < 1) return bitmap
    return Bitmap.createScaledBitmap(bitmap, width, height, true).also {
      // createScaledBitmap may return its input, so only a new bitmap lets the old one be
      // recycled.
      if (it !== bitmap) bitmap.recycle()
    }
  }

  /**
   * The biggest power of two that is not above [exactSample], at least 1. Example: 5.5 gives 4.
   */
  private fun powerOfTwoSample(exactSample: Float): Int {
    var sampleSize = 1
    // A sample below 2 gives 1, so the source is never decoded larger.
    while (sampleSize * 2 <= exactSample) sampleSize *= 2
    return sampleSize
  }
}
