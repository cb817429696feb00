package ly.img.android.pesdk.utils

/**
 * A list that tells its callbacks when its items change.
 */
interface IDataSource {
  /**
   * In DataSourceArrayList a callback hears nothing when added, only on later notifyDataChanged
   * calls.
   */
  fun addCallback(callback: DataSourceArrayList.Callback)
  fun removeCallback(callback: DataSourceArrayList.Callback)
}
