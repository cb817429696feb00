package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Holds the settings of the crop mask.
 */
class CropMaskSettings : ImglySettings {
    /**
     * The radius of the mask in the center.
     */
    var radius: Int by value(0, revertStrategy = RevertStrategy.PRIMITIVE, callOnChange = Event.RADIUS)


    /**
     * Passing null creates fresh settings rather than restoring them from a parcel.
     */
    constructor() : this(null)

    /**
     * @suppress
     */
    constructor(parcel: Parcel?) : super(parcel)

    /**
     * Event names of the settings.
     */
    object Event {
        private const val CLASS = "CropMaskSettings"

        /**
         * Event if the radius property was changed
         */
        const val RADIUS = "$CLASS.RADIUS"
    }

    companion object {
        /**
         * Creator for parcels.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<CropMaskSettings> {
            // Restores settings through the Parcel constructor, which hands the parcel to
            // ImglySettings.
            override fun createFromParcel(source: Parcel) = CropMaskSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<CropMaskSettings?>(size)
        }
    }
}
