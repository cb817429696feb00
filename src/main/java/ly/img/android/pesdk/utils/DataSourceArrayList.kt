package ly.img.android.pesdk.utils

/**
 * An [ArrayList] that is an [IDataSource]: [notifyDataChanged] tells its callbacks about changes.
 */
open class DataSourceArrayList<T> : ArrayList<T>(), IDataSource {
  private val callbacks = LinkedHashSet<Callback>()

  override fun addCallback(callback: Callback) {
    callbacks.add(callback)
  }

  override fun removeCallback(callback: Callback) {
    callbacks.remove(callback)
  }

  /**
   * The callbacks are copied first, so one may remove itself or add another while being told.
   */
  fun notifyDataChanged() = callbacks.toList().forEach { it.onDataChanged(this) }

  interface Callback {
    fun onDataChanged(list: List<*>)
  }
}
