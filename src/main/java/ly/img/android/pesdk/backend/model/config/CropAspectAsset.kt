package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

/**
 * A crop aspect, width to height; the free crop has none (-1, -1).
 *
 * @property isMaskedCrop true if the image is masked outside the crop (e.g. a round crop)
 */
class CropAspectAsset : AbstractAsset {
  val width: Int
  val height: Int
  val isMaskedCrop: Boolean

  constructor(id: String, width: Int, height: Int, isMaskedCrop: Boolean) : super(id) {
    this.width = width
    this.height = height
    this.isMaskedCrop = isMaskedCrop
  }

  private constructor(parcel: Parcel) : super(parcel) {
    width = parcel.readInt()
    height = parcel.readInt()
    // Must read in the order writeToParcel writes: width, height, then the flag as one byte.
    isMaskedCrop = parcel.readByte().toInt() == 1
  }

  /**
   * True if the mask is also drawn into the export, not only into the preview.
   */
  fun shouldExportCropMask() = true

  override fun getConfigType(): Class<out AbstractAsset> = CropAspectAsset::class.java

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(width)
    dest.writeInt(height)
    // Stored as a byte, 1 or 0, because Parcel.writeBoolean only exists from API 29.
    dest.writeByte(if (isMaskedCrop) 1 else 0)
  }

  /**
   * FREE_CROP's -1/-1 would read as a square 1:1 aspect, so it has to be checked before width and
   * height are used as a ratio.
   */
  companion object {
    /**
     * The crop without a fixed aspect.
     */
    @JvmField
    val FREE_CROP = CropAspectAsset("imgly_crop_free", -1, -1, false)

    @JvmField
    val CREATOR = object : Parcelable.Creator<CropAspectAsset> {
      // The only way to reach the private parcel constructor.
      override fun createFromParcel(source: Parcel) = CropAspectAsset(source)
      override fun newArray(size: Int) = arrayOfNulls<CropAspectAsset>(size)
    }
  }
}
