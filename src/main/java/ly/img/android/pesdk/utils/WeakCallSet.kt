package ly.img.android.pesdk.utils

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A set of weakly held members to call back. Iterating goes over the live members of that moment,
 * so a callback may change the set.
 */
abstract class WeakCallSet<T : Any> : Iterable<T> {
  private val members = CopyOnWriteArrayList<WeakReference<T>>()

  @Synchronized
  fun add(element: T) {
    // Dead references are dropped on every add and remove.
    members.removeAll { it.get() == null }
    // Membership is by equals, so an equal object is not added twice.
    if (members.none { it.get() == element }) members.add(WeakReference(element))
  }

  @Synchronized
  fun remove(element: T) {
    members.removeAll { it.get().let { member -> member == null || member == element } }
  }

  /**
   * This copies the live members at call time and holds them strongly while iterating.
   */
  override fun iterator(): Iterator<T> = members.mapNotNull { it.get() }.iterator()
}
