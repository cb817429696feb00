package ly.img.android.pesdk.backend.model.chunk

/**
 * Releasable can implement functionality for class objects that needed to be unset
 */
interface Releasable {
    /**
     * Release the objects resources
     */
    fun release()
}
