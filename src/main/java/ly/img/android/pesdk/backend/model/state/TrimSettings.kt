package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The [TrimSettings] is a helper [ImglySettings] that save the starting and end of a video. It also takes care about
 * that mute settings. So you can request here the audio track mute state during the export process.
 *
 * @see VideoState
 */
open class TrimSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * True if the audio track is muted.
     */
    var isMuted: Boolean by value(
            false,
            revertStrategy = RevertStrategy.NONE,
            callOnChange = Event.MUTE_STATE
    )

    /**
     * Start of the trimmed range.
     */
    var startTimeInNanoseconds: Long by value(
            0L, revertStrategy = RevertStrategy.PRIMITIVE,
            callOnChange = Event.START_TIME
    )

    /**
     * End of the trimmed range, a value of zero or less means the end of the video.
     */
    var endTimeInNanoseconds: Long by value(
            -1L, revertStrategy = RevertStrategy.PRIMITIVE,
            callOnChange = Event.END_TIME
    )

    /**
     * Returns the absolute end time of the video that should be exported
     * Default this is the duration of the video see [VideoState.durationInNanoseconds] but then you trim the video
     * at the end this will be trim value of [TrimSettings]
     */
    val absoluteEndTimeInNanoseconds: Long
        get() {
            // Zero or a negative end time falls back to the full video duration, so the default of
            // -1 exports up to the end. The duration itself may still be -1 while the video source
            // is unknown.
            val endTime: Long = endTimeInNanoseconds.takeIf { it > 0 }
                    ?: getStateModel(VideoState::class).durationInNanoseconds
            // Example: an end of 0 and a duration of 10_000_000_000 give an end time of
            // 10_000_000_000.
            return endTime
        }


    /**
     * Returns the actual used export time
     * = [absoluteEndTimeInNanoseconds] - [startTimeInNanoseconds]
     */
    val trimDurationInNanoseconds: Long
        get() = absoluteEndTimeInNanoseconds - startTimeInNanoseconds

    /**
     * Events from [TrimSettings]
     *
     * @see TrimSettings
     */
    @ImglyEvents
    object Event {
        /**
         * Event names are prefixed with the class name so they stay distinct from events of other
         * states.
         */
        private const val CLASS = "TrimSettings"
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
        const val START_TIME = "$CLASS.START_TIME"
        const val END_TIME = "$CLASS.END_TIME"
        const val MUTE_STATE = "$CLASS.MUTE_STATE"
    }

    /**
     * Trim settings count only when the license includes the trim feature.
     */
    override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.TRIM)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrimSettings> = object : Parcelable.Creator<TrimSettings> {
            // Restores the settings through the Parcel constructor, which passes the parcel to
            // ImglySettings.
            override fun createFromParcel(source: Parcel): TrimSettings {
                return TrimSettings(source)
            }

            // Used by Parcelable array creation; the slots start as null.
            override fun newArray(size: Int): Array<TrimSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
