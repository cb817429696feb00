package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.linker.ConfigMap
import kotlin.reflect.KClass

/**
 * This ImglySettings class can be used to store the asset config files like some width, scales, colors and such. This
 * values should not change when the user changes a setting.
 */
class AssetConfig @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * The hashmap of all assets sorted by type.
     */
    private var assetMaps: HashMap<Class<*>, ConfigMap<*>> by value(createAssetMaps(), revertStrategy = RevertStrategy.NONE)

    fun <T : AbstractAsset> getAssetMap(type: KClass<T>) = getAssetMap<T>(type.java)

    /**
     * Return the searchTree that holds all the elements.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : AbstractAsset> getAssetMap(type: Class<T>): ConfigMap<T> {
        // Creates and stores an empty map for a type on first request, so later calls for that
        // type return the same instance.
        return assetMaps[type] as ConfigMap<T>? ?: ConfigMap<T>(type).also {
            assetMaps[type] = it
        }
    }

    /**
     * Return the searchTree that holds all the elements.
     */
    @Suppress("UNCHECKED_CAST")
    private fun internalGetAssetMap(configType: Class<out AbstractAsset>): ConfigMap<in AbstractAsset> {
        // Same lazy creation as getAssetMap, but typed to accept any AbstractAsset so addAsset can
        // insert mixed subclasses.
        return assetMaps[configType] as ConfigMap<in AbstractAsset>? ?: ConfigMap(configType as Class<AbstractAsset>).also {
            assetMaps[configType] = it
        }
    }

    /**
     * Add a Asset to the config. This will not override any existing asset
     */
    fun addAsset(vararg configs: AbstractAsset) {
        addAsset(false, *configs)
    }

    /**
     * Add a Asset to the config. If override is `true` you override existing asses.
     *
     * @param overrideExisting `true` to override
     */
    fun addAsset(overrideExisting: Boolean, vararg configs: AbstractAsset) {
        // Caches the last map used so consecutive assets of the same config type skip the hash
        // lookup.
        var configMap: ConfigMap<in AbstractAsset>? = null
        configs.forEach {
            val assetConfigType = it.getConfigType()
            // A new map is fetched only when the config type differs from the cached map's type.
            configMap = if (configMap == null || assetConfigType != configMap?.configType) {
                internalGetAssetMap(assetConfigType)
            } else {
                configMap
            }
            // Without overrideExisting, add is used, so an asset already present is left as it is.
            if (overrideExisting) {
                configMap?.addOrReplace(it)
            } else {
                configMap?.add(it)
            }
        }

    }

    /**
     * Throws instead of returning null when no asset with that id exists for the type.
     */
    fun <T : AbstractAsset> requireAssetById(type: Class<T>, id: String): T = getAssetById(type, id)
            ?: throw RuntimeException("No asset found with ID \"$id\" and type \"$type\"")

    /**
     * Return AbstractAsset by a given id.
     * If there is no asset with the given id null is return.
     *
     * @param id the id of the searched config
     * @return the search config
     */
    fun <T : AbstractAsset> getAssetById(type: KClass<T>, id: String?): T? =
            getAssetById(type.java, id)

    /**
     * Return AbstractAsset by a given id.
     * If there is no asset with the given id null is return.
     *
     * @param id the id of the searched config
     * @return the search config
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : AbstractAsset> getAssetById(type: Class<T>, id: String?): T? =
            (assetMaps[type] as ConfigMap<T>?)?.get(id)

    override fun describeContents() = 0

    /**
     * Assets are not user edits, so this settings object never reports changes or non-defaults.
     */
    override fun hasChanges() = false

    override fun hasNonDefaults() = false

    companion object {
        /**
         * Creator for parcels.
         * @suppress
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AssetConfig> = object : Parcelable.Creator<AssetConfig> {
            override fun createFromParcel(source: Parcel): AssetConfig = AssetConfig(source)
            override fun newArray(size: Int): Array<AssetConfig?> = arrayOfNulls(size)
        }

        /**
         * Default content: only crop aspects are registered, starting with free crop, then fixed
         * ratios in portrait and landscape pairs.
         */
        private fun createAssetMaps(): HashMap<Class<*>, ConfigMap<*>> {
            val maps = HashMap<Class<*>, ConfigMap<*>>()

            // Add CropAspects
            val cropAspectSearchTree = ConfigMap<CropAspectAsset>(CropAspectAsset::class.java)
            cropAspectSearchTree.add(CropAspectAsset.FREE_CROP)
            cropAspectSearchTree.add(CropAspectAsset("imgly_crop_1_1", 1, 1, false))
            cropAspectSearchTree.add(CropAspectAsset("imgly_crop_16_9", 16, 9, false))
            cropAspectSearchTree.add(CropAspectAsset("imgly_crop_9_16", 9, 16, false))
            cropAspectSearchTree.add(CropAspectAsset("imgly_crop_4_3", 4, 3, false))
            cropAspectSearchTree.add(CropAspectAsset("imgly_crop_3_4", 3, 4, false))
            cropAspectSearchTree.add(CropAspectAsset("imgly_crop_3_2", 3, 2, false))
            cropAspectSearchTree.add(CropAspectAsset("imgly_crop_2_3", 2, 3, false))

            // Keyed by CropAspectAsset's class, so lookups must pass exactly that class.
            maps[CropAspectAsset::class.java] = cropAspectSearchTree

            return maps
        }
    }
}
