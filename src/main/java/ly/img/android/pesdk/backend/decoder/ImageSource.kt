package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.net.Uri
import android.util.TypedValue
import android.view.ContextThemeWrapper
import androidx.annotation.AnyThread
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.annotation.WorkerThread
import java.io.FileNotFoundException
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.system.NativeSupportedDecoder
import ly.img.android.pesdk.backend.decoder.vector.XmlDrawableDecoder
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState

/**
 * A still image source: a file, content, asset or web uri, a drawable resource or a frame of a video.
 * It picks the decoder of the source, tells its size and format and decodes it, turned upright by its EXIF rotation.
 * Creating it is cheap, everything else reads the source and belongs on a worker thread.
 */
class ImageSource private constructor(
  private val uri: Uri?,
  @DrawableRes private val resourceId: Int,
  private val videoSource: VideoSource?,
  private val timeInMilliseconds: Int
) {

  /**
   * The decoder is chosen on first use. A resource id wins over the uri. Video sources, a null uri
   * and the vesdk scheme get no decoder.
   */
  private val decoder: Decoder? by lazy {
    val resources = IMGLY.getAppResource()
    when {
      // An id of 0 means no resource, which is what the uri and video create methods pass.
      resourceId != 0 -> if (isXmlResource(resources, resourceId)) {
        XmlDrawableDecoder(resources, resourceId)
      } else {
        NativeSupportedDecoder(resources, resourceId)
      }
      uri == null || uri.scheme.equals("vesdk", ignoreCase = true) -> null
      else -> NativeSupportedDecoder(resources, uri)
    }?.also {
      // Raster decoders report the EXIF rotated size, so their bitmaps must come out rotated too.
      if (it is RasterDecoder) it.fixExifRotation()
    }
  }

  /**
   * The size of the upright image, [ImageSize.ZERO] if the source is not readable.
   */
  val size: ImageSize
    /**
     * A video comes first. Without a video or a decoder the size is ZERO, which isSupportedImage
     * reads as not supported.
     */
    @WorkerThread get() = videoSource?.size ?: decoder?.size ?: ImageSize.ZERO

  /**
   * The file format of the source. Vectors count as PNG, because they may be transparent.
   */
  val imageFormat: ImageFileFormat by lazy {
    val decoder = decoder
    when {
      decoder == null -> ImageFileFormat.UNSUPPORTED
      decoder.isVector -> ImageFileFormat.PNG
      else -> when (readMimeType(decoder)) {
        "image/png" -> ImageFileFormat.PNG
        "image/jpeg" -> ImageFileFormat.JPEG
        "image/gif" -> ImageFileFormat.GIF
        else -> ImageFileFormat.UNSUPPORTED
      }
    }
  }

  /**
   * True if a decoder can read this source. A video file is no supported image.
   */
  @WorkerThread
  fun isSupportedImage(): Boolean = !size.isZero

  /**
   * Decodes the whole upright image scaled to fit into the bounds, or to cover them if [fitIntoBounds] is false.
   */
  @WorkerThread
  @JvmOverloads
  fun getBitmap(width: Int, height: Int, fitIntoBounds: Boolean = true, state: DrawableState? = null): Bitmap? =
    if (videoSource != null) {
      // Milliseconds become microseconds as a Long. As an Int, anything above 2,147,483 ms (about
      // 36 minutes) would overflow.
      videoSource.getThumbnail(timeInMilliseconds * 1000L, width, height)
    } else {
      decoder?.getBitmap(width, height, fitIntoBounds, state)
    }

  /**
   * Decodes the region [slice] of the upright image, downsampled by [sampleSize]. Video frames have no regions.
   */
  @WorkerThread
  fun getBitmap(slice: MultiRect, sampleSize: Int): Bitmap? {
    val decoder = decoder ?: return null
    // The caller's slice stays unchanged. A mapped copy goes to the decoder and is recycled right
    // after.
    val storedSlice = storedRegion(slice, decoder.rotation, decoder.size)
    return decoder.getBitmap(storedSlice, sampleSize).also { storedSlice.recycle() }
  }

  /**
   * Maps a region of the upright image to the pixels of the stored image, which the decoder crops before it rotates.
   * Example: with a rotation of 90 and an upright width of 100, the upright region (0, 0, 10, 20) is (0, 90, 20, 100).
   */
  private fun storedRegion(slice: RectF, rotation: Int, size: ImageSize): MultiRect {
    val width = size.width.toFloat()
    val height = size.height.toFloat()
    // Rotations other than 90, 180 and 270 copy the slice unchanged.
    return when (rotation) {
      90 -> MultiRect.obtain(slice.top, width - slice.right, slice.bottom, width - slice.left)
      // Example for an upright 100x50 image: (0, 0, 10, 20) maps to (90, 30, 100, 50).
      180 -> MultiRect.obtain(width - slice.right, height - slice.bottom, width - slice.left, height - slice.top)
      // Example for an upright height of 50: (0, 0, 10, 20) maps to (30, 0, 50, 10).
      270 -> MultiRect.obtain(height - slice.bottom, slice.left, height - slice.top, slice.right)
      else -> MultiRect.obtain(slice)
    }
  }

  /**
   * This reads only the header, because inJustDecodeBounds allocates no pixels. A source that can
   * not be opened gives null.
   */
  private fun readMimeType(decoder: Decoder): String? = try {
    decoder.getInputStream().use {
      val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      // The returned bitmap is null in this mode. The result is in outMimeType, which is null for
      // unknown data.
      BitmapFactory.decodeStream(it, null, options)
      options.outMimeType
    }
  } catch (e: FileNotFoundException) {
    null
  }

  /**
   * Thrown by a decoder for a kind of source it can not read.
   */
  class UnsupportedSourceException : RuntimeException()

  companion object {
    /**
     * The context whose theme resolves the attributes of vector drawables.
     */
    @JvmField
    var defaultThemeContext: Context = IMGLY.getAppContext()

    /**
     * Makes the drawables loaded from now on use the editor theme.
     */
    @JvmStatic
    fun setTheme(@StyleRes themeResId: Int) {
      defaultThemeContext = ContextThemeWrapper(IMGLY.getAppContext(), themeResId)
    }

    /**
     * A source of an uri, a null uri gives a source that is not supported.
     */
    @JvmStatic
    @AnyThread
    fun create(uri: Uri?): ImageSource = ImageSource(uri, 0, null, 0)

    @JvmStatic
    @AnyThread
    fun create(@DrawableRes resourceId: Int): ImageSource = ImageSource(null, resourceId, null, 0)

    /**
     * A source of the frame of the [videoSource] at the given time.
     */
    @JvmStatic
    @AnyThread
    fun create(videoSource: VideoSource, timeInMilliseconds: Int): ImageSource =
      ImageSource(null, 0, videoSource, timeInMilliseconds)

    private fun isXmlResource(resources: Resources, resourceId: Int) = try {
      // References are resolved before the file name is checked. A missing resource counts as not
      // XML and falls to the native decoder.
      TypedValue().also { resources.getValue(resourceId, it, true) }.string?.endsWith(".xml") == true
    } catch (e: Resources.NotFoundException) {
      false
    }
  }
}
