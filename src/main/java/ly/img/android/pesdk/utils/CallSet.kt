package ly.img.android.pesdk.utils

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A set of strongly held members, iterated in the order they were added. Iterating goes over the
 * members of that moment, so the loop may change the set.
 */
open class CallSet<T> : Iterable<T> {
  private val members = CopyOnWriteArrayList<T>()

  fun add(element: T) {
    // Each member is held once, and an element added again keeps its first position.
    members.addIfAbsent(element)
  }

  fun clear() = members.clear()

  override fun iterator(): Iterator<T> = members.iterator()
}
