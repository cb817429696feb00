package ly.img.android.pesdk.linker

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AbstractAsset

/**
 * The assets of one config type, by id, in the order they were added.
 *
 * @property configType the class of the assets
 */
class ConfigMap<T : AbstractAsset>(val configType: Class<T>) : Parcelable {
  private val assets = LinkedHashMap<String, T>()

  /**
   * Adds the asset unless one with its id is there.
   */
  fun add(asset: T) {
    // getOrPut keeps the first asset for an id, and that asset's place in the order.
    assets.getOrPut(asset.id) { asset }
  }

  /**
   * Adds the asset, replacing one with its id.
   */
  fun addOrReplace(asset: T) {
    // A replaced entry keeps its place, because a LinkedHashMap orders by first insertion.
    assets[asset.id] = asset
  }

  operator fun get(id: String?): T? = assets[id]

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // The class goes first because the reader needs it for the class loader and the cast of every
    // asset.
    dest.writeSerializable(configType)
    dest.writeInt(assets.size)
    assets.values.forEach { dest.writeParcelable(it, flags) }
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<ConfigMap<*>> {
      @Suppress("UNCHECKED_CAST")
      override fun createFromParcel(source: Parcel) = read(source, source.readSerializable() as Class<AbstractAsset>)
      override fun newArray(size: Int) = arrayOfNulls<ConfigMap<*>>(size)
    }

    /**
     * Rebuilt with add, so on duplicate ids the first one wins. A null asset, or one of another
     * type, throws.
     */
    private fun <T : AbstractAsset> read(source: Parcel, type: Class<T>) = ConfigMap(type).also { map ->
      repeat(source.readInt()) { map.add(type.cast(source.readParcelable(type.classLoader))!!) }
    }
  }
}
