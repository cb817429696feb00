package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Settings holding the theme ID of the editor.
 */
open class UiConfigTheme : ImglySettings {
    /**
     * The theme ID, 0 by default.
     */
    var theme: Int by value(0, revertStrategy = RevertStrategy.NONE)

    constructor() : super() {}
    /**
     * CREATOR uses this constructor to rebuild an instance from a parcel.
     */
    protected constructor(parcel: Parcel) : super(parcel) {}

    companion object {
        /**
         * This is the CREATOR object for UiConfigTheme
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigTheme> = object : Parcelable.Creator<UiConfigTheme> {
            override fun createFromParcel(parcel: Parcel): UiConfigTheme {
                return UiConfigTheme(parcel)
            }

            // Entries start as null and are filled in by the caller.
            override fun newArray(size: Int): Array<UiConfigTheme?> {
                return arrayOfNulls(size)
            }
        }
    }
}
