/*
 * Keeps the editor's source Uri as a parcelable settings value that fires the SOURCE event when it
 * is assigned. The companion supplies the Parcelable creator, which rebuilds instances through the
 * protected parcel constructor. It also builds a synthetic Uri that describes a video composition
 * instead of a real file.
 */
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class LoadSettings : ImglySettings {
    constructor()

    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * Holds the current source URI
     */
    var source: Uri? by ValueImp(
        null,
        Uri::class.java,
        RevertStrategy.PRIMITIVE,
        false,
        arrayOf(Event.SOURCE),
        null,
        null,
        null,
        null
    )

    /**
     * Events that are triggered from this class instance.
     */
    @ImglyEvents
    object Event {
        private const val CLASS = "LoadSettings"

        /**
         * Fired when the state revert was requested
         */
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"

        /**
         * fired if the source Uri is set
         *
         * @see LoadSettings.source
         */
        const val SOURCE = "$CLASS.SOURCE"
    }

    /**
     * Always answers false, so a set source never counts as a change from the defaults.
     */
    override fun hasNonDefaults(): Boolean {
        return false
    }

    companion object {
        /**
         * @see android.os.Parcelable.Creator
         */
        @JvmField
        val CREATOR: Parcelable.Creator<LoadSettings> = object : Parcelable.Creator<LoadSettings> {
            override fun createFromParcel(source: Parcel): LoadSettings {
                return LoadSettings(source)
            }

            // Returns an array of the requested size with every slot null, as Parcelable.Creator
            // expects.
            override fun newArray(size: Int): Array<LoadSettings?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun compositionSource(width: Int, height: Int, framesPerSecond: Int): Uri {
            return Uri.parse("VESDK://composition_video?width=$width&height=$height&fps=$framesPerSecond")
        }
    }
}
