package ly.img.android.pesdk.backend.decoder

import android.content.ContentResolver
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.URL
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState
import ly.img.android.pesdk.utils.isAssetResource

/**
 * Base of every image decoder: it holds the source (a resource id or an uri) and decodes its size and bitmaps.
 */
abstract class Decoder {

  /**
   * Where the data of this decoder comes from.
   */
  enum class SOURCE_TYPE {
    RESOURCE, URI, NONE
  }

  @JvmField
  protected var sourceType: SOURCE_TYPE

  @JvmField
  protected var resourceId: Int = 0

  private val uri: Uri?

  val resources: Resources

  /**
   * Volatile so a size decoded on one worker thread is seen by the others. Two threads reading at
   * once may both decode it, and the last write stays.
   */
  @Volatile
  private var cachedSize: ImageSize? = null

  /**
   * The intrinsic size of the source, decoded once and cached.
   */
  val size: ImageSize
    /**
     * A ZERO result is cached as well, so an unreadable source is not decoded again until
     * invalidateSize.
     */
    @WorkerThread get() = cachedSize ?: decodeSize().also { cachedSize = it }

  open val isVector: Boolean = false

  abstract val drawable: Drawable?

  /**
   * Rotation of the source in degrees, read from its EXIF data.
   */
  open val rotation: Int
    get() = 0

  open val isStateful: Boolean
    get() = false

  open val stateList: Array<DrawableState>?
    get() = null

  /**
   * A decoder without a source, like a decoder that draws by itself.
   */
  @AnyThread
  protected constructor() {
    sourceType = SOURCE_TYPE.NONE
    uri = null
    resources = IMGLY.getAppResource()
  }

  @AnyThread
  constructor(resources: Resources, resourceId: Int) {
    sourceType = SOURCE_TYPE.RESOURCE
    this.resourceId = resourceId
    this.resources = resources
    uri = null
  }

  @AnyThread
  constructor(resources: Resources, uri: Uri) {
    sourceType = SOURCE_TYPE.URI
    this.resources = resources
    this.uri = uri
  }

  /**
   * Opens a new stream of the source data, the caller closes it.
   */
  @WorkerThread
  @Throws(FileNotFoundException::class)
  fun getInputStream(): InputStream {
    try {
      // Copied to a local so the branches below can use it as non-null.
      val uri = uri
      return when {
        // A resource source has no uri, so it is checked first.
        sourceType == SOURCE_TYPE.RESOURCE -> resources.openRawResource(resourceId)
        uri == null -> throw FileNotFoundException("Decoder has no source")
        // The asset name is the path after /android_asset/. Example: /android_asset/img/a.png
        // opens img/a.png.
        uri.isAssetResource() -> resources.assets.open(uri.path!!.substringAfter("/android_asset/"))
        // This opens a network connection, which is another reason the method needs a worker
        // thread.
        uri.scheme == "http" || uri.scheme == "https" -> URL(uri.toString()).openStream()
        else -> IMGLY.getAppContext().contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
      }
    } catch (e: Resources.NotFoundException) {
      // Every failure to open ends up as a FileNotFoundException, so callers catch only one type.
      throw FileNotFoundException(e.message)
    } catch (e: FileNotFoundException) {
      // This catch must stay before the IOException catch. FileNotFoundException is an
      // IOException, so it would otherwise be wrapped again.
      throw e
    } catch (e: IOException) {
      throw FileNotFoundException(e.message)
    }
  }

  /**
   * Drops the cached size, so the next read of [size] decodes it again.
   */
  protected fun invalidateSize() {
    cachedSize = null
  }

  /**
   * Decodes the intrinsic size of the source, [ImageSize.ZERO] if it is not readable.
   */
  @WorkerThread
  protected abstract fun decodeSize(): ImageSize

  /**
   * Decodes the region [slice] of the full sized image, downsampled by [sampleSize].
   */
  @WorkerThread
  abstract fun getBitmap(slice: MultiRect, sampleSize: Int): Bitmap?

  /**
   * Decodes the whole image scaled to fit into the bounds (or to cover them if [fitIntoBounds] is false).
   */
  @WorkerThread
  abstract fun getBitmap(boundsWidth: Int, boundsHeight: Int, fitIntoBounds: Boolean, state: DrawableState?): Bitmap?

  /**
   * Decodes the part [onImageRegion] of the image that lies on the screen at [screenSize], at screen resolution.
   */
  @WorkerThread
  abstract fun getBitmap(screenSize: RectF, onImageRegion: RectF): Bitmap?

  /**
   * Returns the divisor that scales the image size to the bounds. Example: 400x200 into 100x100 gives 4 to fit and 2 to cover.
   */
  @WorkerThread
  fun calculateExactSample(boundsWidth: Float, boundsHeight: Float, fitIntoBounds: Boolean): Float {
    val size = size
    // A zero bound gives an infinite sample rather than an exception.
    val widthSample = size.width / boundsWidth
    val heightSample = size.height / boundsHeight
    return if (fitIntoBounds) maxOf(widthSample, heightSample) else minOf(widthSample, heightSample)
  }

  @WorkerThread
  fun calculateExactSample(boundsWidth: Int, boundsHeight: Int, fitIntoBounds: Boolean): Float =
    calculateExactSample(boundsWidth.toFloat(), boundsHeight.toFloat(), fitIntoBounds)

  /**
   * Makes the following bitmaps come out rotated by the EXIF rotation of the source.
   */
  open fun fixExifRotation() {}

  /**
   * Frees cached render data.
   */
  open fun recycle() {}

  companion object {
    /**
     * Returns the `android.resource://` uri of a resource.
     */
    @JvmStatic
    fun resourceToUri(resources: Resources, resourceId: Int): Uri = Uri.Builder()
      .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
      .authority(resources.getResourcePackageName(resourceId))
      .appendPath(resources.getResourceTypeName(resourceId))
      .appendPath(resources.getResourceEntryName(resourceId))
      .build()
  }
}
