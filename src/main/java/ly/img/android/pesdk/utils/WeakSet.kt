package ly.img.android.pesdk.utils

import java.lang.ref.WeakReference

/**
 * A set of weakly held objects, read by index between [readLock] and [readUnlock].
 * Writes never wait for readers, so a reader may add or remove members while it iterates.
 */
class WeakSet<T> {
  /**
   * Replaced as a whole on every write, so readers keep the array they started with.
   */
  @Volatile
  private var references: Array<WeakReference<T>> = emptyArray()

  /**
   * The live members each reading thread holds, innermost read last.
   */
  private val readSnapshots: ThreadLocal<ArrayList<List<T>>> = ThreadLocal.withInitial { ArrayList<List<T>>() }

  /**
   * Adds [obj] unless this very instance is already a member.
   */
  @Synchronized
  fun addOnceStrict(obj: T) {
    // Dead references are dropped on every add.
    val live = references.filter { it.get() != null }
    // Membership here is by identity, while remove also matches by equals.
    if (live.none { it.get() === obj }) {
      references = (live + WeakReference(obj)).toTypedArray()
    } else if (live.size != references.size) {
      references = live.toTypedArray()
    }
  }

  /**
   * Removes [obj], returning whether it was a member.
   */
  @Synchronized
  fun remove(obj: Any?): Boolean {
    val old = references
    // This matches by identity or equals, and drops dead references as well.
    references = old.filter { it.get().let { member -> member != null && member !== obj && member != obj } }.toTypedArray()
    return old.any { it.get().let { member -> member != null && (member === obj || member == obj) } }
  }

  /**
   * Takes the live members for reading by [get]. False when there are none: then nothing is held and
   * [readUnlock] must not be called.
   */
  fun readLock(): Boolean {
    // The snapshot holds its members strongly until readUnlock, so indices stay valid through
    // removals and garbage collection.
    val snapshot = references.mapNotNull { it.get() }
    if (snapshot.isEmpty()) return false
    // Reads nest per thread, and get uses the innermost one.
    readSnapshots.get().add(snapshot)
    return true
  }

  fun readUnlock() {
    // Each readLock that returned true needs exactly one readUnlock on the same thread. An extra
    // call throws on the empty list.
    readSnapshots.get().let { it.removeAt(it.lastIndex) }
  }

  /**
   * The member at [index] of the current read, or null past the last one.
   */
  fun get(index: Int): T? = readSnapshots.get().lastOrNull()?.getOrNull(index)
}
