package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

/**
 * Base class of every asset model.
 */
abstract class AbstractAsset : Parcelable {
    /**
     * @suppress
     */
    constructor(id: String) {
        this.idWithoutVersion = id
    }

    /**
     * @suppress
     */
    protected constructor(parcel: Parcel) {
        // Field order here must match writeToParcel exactly: parentId, then idWithoutVersion, then
        // the temporary flag as one byte.
        this.parentId = parcel.readString()
        this.idWithoutVersion = parcel.readString()!!
        // Only a byte of exactly 1 restores the flag; any other value reads as not temporary.
        this.isTemporary = parcel.readByte().toInt() == 1
    }

    /**
     * Returns the legacy version of this asset, or null if there is none.
     */
    open fun getLegacyVersion(): SemVersion? {
        return null
    }

    /**
     * Return the id, including the legacy version if there is one.
     *
     * @return the id of this asset
     */
    val id: String
        get() {
            // Without a legacy version the id is the plain id; with version 1.2.3 it becomes
            // "name-v1_2_3".
            val version = getLegacyVersion() ?: return idWithoutVersion
            return "$idWithoutVersion-v${version.major}_${version.minor}_${version.patch}"
        }

    /**
     * Returns the ID of this Entity without any version information
     *
     * @return the id of a image without any version information
     * @see .getId
     */
    val idWithoutVersion: String

    /**
     * Return `true` if edits of this image are temporary. To mark an edit as
     * temporary you need to flag the edits as temporary.
     *
     * @return `true` if edit of this image are temporary
     */
    var isTemporary: Boolean = false
        private set

    /**
     * The asset on which this asst depands on
     */
    var parentId: String? = null

    /**
     * Equality and hashCode use only idWithoutVersion, so assets of the same class differing in
     * version, parent or temporary flag count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Subclasses never equal each other even with the same id, because the runtime classes
        // must match.
        if (other == null || javaClass != other.javaClass) return false

        val that = other as AbstractAsset

        return idWithoutVersion == that.idWithoutVersion
    }

    override fun hashCode(): Int {
        return idWithoutVersion.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Read back in the same order by the Parcel constructor; adding a field means changing
        // both places.
        dest.writeString(this.parentId)
        dest.writeString(this.idWithoutVersion)
        dest.writeByte(if (this.isTemporary) 1.toByte() else 0.toByte())
    }

    /**
     * Return a Class with the finest for category for this asset.
     * This type will be used to identify a asset class and the group in witch the asset be saved.
     *
     * @return The config class
     */
    abstract fun getConfigType(): Class<out AbstractAsset>

    /**
     * This interface need to be implemented if the asset has multiple variant.
     */
    interface MultiAsset {
        /**
         * The number of different variants.
         */
        val variantCount: Int

        /**
         * Return the wished variant asset. for the given position.
         */
        fun getVariantAsset(index: Int): AbstractAsset?
    }

    /**
     * Flag this asset as temporary.
     */
    protected fun flagAsTemporary() {
        this.isTemporary = true
    }
}
