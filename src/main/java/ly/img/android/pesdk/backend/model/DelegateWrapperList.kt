package ly.img.android.pesdk.backend.model

import java.util.WeakHashMap
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Releasable
import ly.img.android.pesdk.backend.model.chunk.Resettable
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.IDataSource

/**
 * This class is a read only list, used to wrap another list
 *
 * @param list The list to read from
 * @param extraItem A method to create the extra items at the end
 * @param extraEndItemCount The count of extra items
 * @param wrap A method to wrap the original objects to a wanted other object
 */
open class DelegateWrapperList<RawType, WrapperType>(
  val list: List<RawType>,
  extraItem: ((index: Int) -> WrapperType)? = null,
  private val extraEndItemCount: Int = 0,
  val wrap: (RawType) -> WrapperType) :
  List<WrapperType>, IDataSource {

  /**
   * Keyed by the raw value, so equal raw items share one wrapper, and an entry can vanish once its
   * raw key is no longer strongly held elsewhere.
   */
  private val wrapperValueCache = WeakHashMap<RawType, WrapperType>()

  /**
   * Extra items are built once at construction. Without a factory this list stays empty while size
   * still counts extraEndItemCount, so reading those slots throws.
   */
  private val extraItems: List<WrapperType> = if (extraItem != null) {
    val items = ArrayList<WrapperType>(extraEndItemCount)
    repeat(extraEndItemCount) {
      items.add(extraItem(it))
    }
    items
  } else ArrayList()

  override val size: Int
    get() = list.size + extraEndItemCount

  override fun get(index: Int): WrapperType {
    val size = list.size
    // Any index outside the wrapped list goes to the extras. For example, with list.size 5 and two
    // extras, index 6 maps to extras[1]; a negative index gives a negative extras index and
    // throws.
    return if (0 > index || size <= index) {
      extraItems[index - list.size]
    } else {
      val rawValue = list[index]
      itemCache(index, rawValue)
    }
  }

  /**
   * Clears the cache so don't need to hold all Wrapped objects,
   * if a wrapper implements Recyclable, Releasable or Resettable, its recycle, release or reset method is called
   */
  fun releaseWrapperCache() {
    // Only the first matching interface is handled, so a wrapper that is both Recyclable and
    // Releasable is recycled but not released.
    for (value in wrapperValueCache.values) {
      when (value) {
        is Recyclable -> value.recycle()
        is Releasable -> value.release()
        is Resettable -> value.reset()
      }
    }
    // Cleared after the loop so every cached wrapper is visited before removal; later reads wrap
    // afresh.
    wrapperValueCache.clear()
  }

  private fun itemCache(index: Int, rawValue: RawType): WrapperType {
    return wrapperValueCache.getOrPut(rawValue) {
      wrap(rawValue)
    }
  }

  override fun isEmpty() = size < 1

  override fun subList(fromIndex: Int, toIndex: Int): List<WrapperType> {
    val newList = ArrayList<WrapperType>(toIndex - fromIndex)
    for (i in 0 until toIndex - fromIndex) {
      newList.add(get(fromIndex + i))
    }
    return newList
  }

  override fun indexOf(element: WrapperType): Int {
    for (i in 0 until size) {
      if (get(i) == element) {
        return i
      }
    }
    return -1
  }

  override fun lastIndexOf(element: WrapperType): Int {
    for (i in (0 until size).reversed()) {
      if (get(i) == element) {
        return i
      }
    }
    return -1
  }

  override fun contains(element: WrapperType): Boolean = indexOf(element) != -1

  /**
   * Stops at the first missing element; an empty collection yields true.
   */
  override fun containsAll(elements: Collection<WrapperType>) = elements.all { contains(it) }

  override fun iterator(): ListIterator<WrapperType> {
    return listIterator()
  }

  override fun listIterator(): ListIterator<WrapperType> {
    return listIterator(0)
  }

  override fun listIterator(index: Int): ListIterator<WrapperType> {
    return object : ListIterator<WrapperType> {
      private var currentIndex = index

      override fun next(): WrapperType {
        return this@DelegateWrapperList[currentIndex++]
      }

      override fun hasNext(): Boolean {
        return this@DelegateWrapperList.size > currentIndex
      }

      override fun nextIndex(): Int {
        return currentIndex
      }

      override fun previous(): WrapperType {
        return this@DelegateWrapperList[--currentIndex]
      }

      override fun hasPrevious(): Boolean {
        return currentIndex > 0
      }

      override fun previousIndex(): Int {
        return currentIndex - 1
      }
    }
  }

  /**
   * Callbacks go straight to the wrapped list when it is a data source; otherwise they are
   * silently ignored.
   */
  override fun removeCallback(callback: DataSourceArrayList.Callback) {
    if (list is IDataSource) {
      list.removeCallback(callback)
    }
  }

  override fun addCallback(callback: DataSourceArrayList.Callback) {
    if (list is IDataSource) {
      list.addCallback(callback)
    }
  }
}
