/*
 * Holds an image's pixel size together with a rotation and a bitmap config, and can travel through
 * a Parcel. The constructors keep the given sizes as realWidth and realHeight and, for a
 * quarter-turn rotation, swap them into width and height, so width, height and aspect describe the
 * image as displayed. Equality and hashing look only at the displayed width, height and config.
 * Parceling writes all six fields in a fixed order that the Parcel constructor reads back
 * directly, without redoing the swap.
 */
package ly.img.android.pesdk.backend.model

import android.graphics.Bitmap.Config
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.IntRange
import androidx.annotation.Size
import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

/**
 * This class can hold an image size.
 */
class ImageSize : Parcelable {
  /**
   * Width of the image or the sizes
   */
  @IntRange(from = 0)
  @JvmField
  val width: Int

  /**
   * Height of the image or the sizes
   */
  @IntRange(from = 0)
  @JvmField
  val height: Int

  /**
   * Real width of the image or the sizes
   */
  @IntRange(from = 0)
  @JvmField
  val realWidth: Int

  /**
   * Real height of the image or the sizes
   */
  @IntRange(from = 0)
  @JvmField
  var realHeight: Int

  /**
   * Rotation of the image
   */
  val rotation: Int

  /**
   * Bitmap config of the image
   */
  @JvmField
  val config: Config

  /**
   * A zero-sized image reports 1f instead of dividing by zero; for example, 1920x1080 with
   * rotation 90 gives 1080 / 1920 = 0.5625.
   */
  val aspect: Float
    get() = if (isZero) 1f else width / height.toFloat()

  val isZero: Boolean
    get() = width <= 0 || height <= 0

  constructor(@IntRange(from = 0) width: Int, @IntRange(from = 0) height: Int, rotation: Int = 0) : this(width, height, Config.ARGB_8888, rotation)
  @JvmOverloads
  constructor(@IntRange(from = 0) width: Int, @IntRange(from = 0) height: Int, config: Config = Config.ARGB_8888, rotation: Int = 0) {
    // The real sizes always keep the unrotated input, whatever the rotation.
    realWidth = width
    realHeight = height

    this.rotation = rotation

    // A quarter turn swaps the visible width and height
    if (rotation % 180 == 90) {
      // Only remainders of exactly 90 swap, as with 90 or 270; -90 leaves a remainder of -90, so
      // its sizes are kept as given.
      this.width = height
      this.height = width
    } else {
      this.width = width
      this.height = height
    }
    this.config = config
  }

  constructor(@Size(2) size: IntArray, rotation: Int = 0) : this(size, Config.ARGB_8888, rotation)
  @JvmOverloads
  constructor(@Size(2) size: IntArray, config: Config = Config.ARGB_8888, rotation: Int = 0) : this(size[0], size[1], config, rotation)

  /**
   * Rotation and the real sizes are ignored, so 1920x1080 at 0 degrees and 1080x1920 at 90 degrees
   * are unequal, while 1080x1920 at 0 degrees equals the latter.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other == null || javaClass != other.javaClass) {
      return false
    }
    val imageSize = other as ImageSize
    if (width != imageSize.width) {
      return false
    }
    return if (height != imageSize.height) {
      false
    } else config === imageSize.config
  }

  /**
   * Built from the same three fields as equals, so equal sizes hash alike.
   */
  override fun hashCode(): Int {
    var result = width
    result = 31 * result + height
    result = 31 * result + config.hashCode()
    return result
  }

  /**
   * Parcelable Code
   */

  override fun describeContents(): Int {
    return 0
  }

  /**
   * The write order must match the read order in the Parcel constructor below.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(realWidth)
    dest.writeInt(realHeight)
    dest.writeInt(width)
    dest.writeInt(height)
    dest.writeInt(rotation)
    dest.writeSerializable(config)
  }

  override fun toString(): String {
    return "ImageSize(width=$width, height=$height, realWidth=$realWidth, realHeight=$realHeight, rotation=$rotation, config=$config)"
  }

  companion object {
    @JvmField
    val ZERO = ImageSize(0, 0, 0)

    @JvmField
    val CREATOR: Parcelable.Creator<ImageSize> = object : Parcelable.Creator<ImageSize> {
      override fun createFromParcel(source: Parcel): ImageSize {
        return ImageSize(source)
      }

      override fun newArray(size: Int): Array<ImageSize?> {
        return arrayOfNulls(size)
      }
    }
  }

  /**
   * The displayed width and height are read back as stored, so the rotation swap is not applied a
   * second time.
   */
  @Suppress("MemberVisibilityCanBePrivate", "unused")
  protected constructor(parcel: Parcel) {
    realWidth = parcel.readInt()
    realHeight = parcel.readInt()
    width = parcel.readInt()
    height = parcel.readInt()
    rotation = parcel.readInt()
    config = parcel.readSerializable() as Config
  }
}
