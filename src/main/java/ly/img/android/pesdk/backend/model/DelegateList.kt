/*
 * Presents a read-only List whose size and elements come from the two supplied functions, called
 * afresh on every access, so the list always shows what they return at that moment. Search,
 * sublist and iteration all go through get and size, costing one function call per element read.
 */
package ly.img.android.pesdk.backend.model

/**
 * This Class is a read only List That cant be changed.
 *
 * @param sizeGetter Method to Get the Size of the list
 * @param valueGetter Method to Get the Value of the list
 *
 */
open class DelegateList<T>(val sizeGetter: () -> Int, val valueGetter: (index: Int) -> T) :
  List<T> {

  override val size: Int
    get() = sizeGetter()

  override fun get(index: Int): T = valueGetter(index)

  override fun isEmpty() = size < 1

  /**
   * Copies into a new ArrayList rather than a view; for example, subList(2, 5) reads indices 2, 3
   * and 4.
   */
  override fun subList(fromIndex: Int, toIndex: Int): List<T> {
    val newList = ArrayList<T>(toIndex - fromIndex)
    for (i in 0 until toIndex - fromIndex) {
      newList.add(get(fromIndex + i))
    }
    return newList
  }

  /**
   * Linear scan comparing with ==, which uses equals.
   */
  override fun indexOf(element: T): Int {
    for (i in 0 until size) {
      if (get(i) == element) {
        return i
      }
    }
    return -1
  }

  override fun lastIndexOf(element: T): Int {
    for (i in (0 until size).reversed()) {
      if (get(i) == element) {
        return i
      }
    }
    return -1
  }

  override fun contains(element: T): Boolean = indexOf(element) != -1

  /**
   * Stops at the first missing element; an empty collection gives true.
   */
  override fun containsAll(elements: Collection<T>): Boolean {
    var hasAll = true
    for (element in elements) {
      hasAll = contains(element)
      if (!hasAll) {
        break
      }
    }
    return hasAll
  }

  override fun iterator(): ListIterator<T> {
    return listIterator()
  }

  override fun listIterator(): ListIterator<T> {
    return listIterator(0)
  }

  override fun listIterator(index: Int): ListIterator<T> {
    return object : ListIterator<T> {
      /**
       * Holds only a position and reads the list live, so later size changes show up in hasNext.
       */
      private var currentIndex = index

      override fun next(): T {
        return this@DelegateList[currentIndex++]
      }

      override fun hasNext(): Boolean {
        return this@DelegateList.size > currentIndex
      }

      override fun nextIndex(): Int {
        return currentIndex
      }

      override fun previous(): T {
        return this@DelegateList[--currentIndex]
      }

      override fun hasPrevious(): Boolean {
        return currentIndex > 0
      }

      override fun previousIndex(): Int {
        return currentIndex - 1
      }
    }
  }
}
