package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve

/**
 * The transformation of the image: its rotation, and the crop aspect with its mask. The crop is the whole image, turned
 * with it.
 */
class TransformSettings : AbsLayerSettings {
  private val loadState by stateHandlerResolve<LoadState>()

  /**
   * The rotation of the image in degrees, around its centre.
   */
  var rotation: Float by value(0f, callOnChange = Event.ROTATION)

  /**
   * The crop aspect; a masked aspect draws [cropMaskColor] outside the crop.
   */
  var aspectConfig: CropAspectAsset by value(CropAspectAsset.FREE_CROP, callOnChange = Event.ASPECT)

  /**
   * The ARGB colour outside a masked crop.
   */
  var cropMaskColor: Int by value(Color.TRANSPARENT)

  constructor() : super()

  private constructor(parcel: Parcel) : super(parcel)

  override fun createLayer(): LayerI = TransformUILayer(settingsHandler)

  override fun getLayerToolId(): String? = null

  override fun isSingleton() = true

  /**
   * Writes the whole image, in image coordinates, into [dest].
   */
  fun getImageRect(dest: MultiRect): MultiRect {
    // The rect starts at 0,0 and has the source size, e.g. (0, 0, 4000, 3000) for a 4000 x 3000
    // source.
    val size = loadState.getSourceSize()
    dest.set(0f, 0f, size.width.toFloat(), size.height.toFloat())
    return dest
  }

  /**
   * Writes the crop rect into [dest]: the bounds of the whole image turned by [rotation] about its centre, in the
   * frame that [obtainImageTransformation] maps the image into.
   */
  fun getCropRect(dest: MultiRect): MultiRect {
    val imageTransformation = obtainImageTransformation()
    getFitRect(dest, imageTransformation)
    // Only the transformation is recycled here; dest belongs to the caller.
    imageTransformation.recycle()
    return dest
  }

  /**
   * The rect comes from MultiRect.obtain, so the caller recycles it.
   */
  fun obtainCropRect(): MultiRect = getCropRect(MultiRect.obtain())

  /**
   * Writes the image rect, mapped by [transformation], into [dest].
   */
  fun getFitRect(dest: MultiRect, transformation: Transformation): MultiRect =
    getImageRect(dest).mapRectWith(transformation)

  /**
   * The rect comes from MultiRect.obtain, so the caller recycles it.
   */
  fun obtainFitRect(transformation: Transformation): MultiRect = getFitRect(MultiRect.obtain(), transformation)

  /**
   * @return the transformation from image to canvas coordinates, which the caller recycles
   */
  fun obtainImageTransformation(): Transformation {
    val imageRect = getImageRect(MultiRect.obtain())
    return Transformation.obtain().also {
      // Turns about the image centre, e.g. (2000, 1500) for a 4000 x 3000 image.
      it.setRotate(rotation, imageRect.centerX(), imageRect.centerY())
      // Recycled once its centre has been read; the transformation keeps only the values.
      imageRect.recycle()
    }
  }

  @ImglyEvents
  object Event {
    private const val CLASS = "TransformSettings"
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
    const val ROTATION = "$CLASS.ROTATION"
    const val ASPECT = "$CLASS.ASPECT"
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<TransformSettings> {
      override fun createFromParcel(source: Parcel) = TransformSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<TransformSettings>(size)
    }
  }
}
