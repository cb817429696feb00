/*
 * Turns settings.values into an array of each entry's isHasChangesMarker in index order;
 * changeMarkerListInit returns a lambda that rebuilds this snapshot on every call.
 */
package ly.img.android.pesdk.backend.model.state.manager

/**
 * Internal use only
 * @suppress
 */
internal class ImglySettingsChangeMarkerListClosure(private val settings: ImglySettings) :
    () -> Array<Boolean?> {
    override fun invoke(): Array<Boolean?> {
        val size = settings.values.size
        // Slots start null; requireNoNulls in the initializer throws IllegalArgumentException if
        // any slot stays null.
        val result = arrayOfNulls<Boolean>(size)

        for (i in 0 until size) {
            result[i] = settings.values[i].isHasChangesMarker
        }
        return result
    }

}

/**
 * The initializer of [ImglySettings.changeMarkerList].
 */
internal fun changeMarkerListInit(settings: ImglySettings): () -> Array<Boolean> =
    { ImglySettingsChangeMarkerListClosure(settings)().requireNoNulls() }
