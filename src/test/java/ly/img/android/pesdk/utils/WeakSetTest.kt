/*
 * Checks WeakSet's locked iteration: readLock reports whether there is anything to read, get(i)
 * yields members in order and null past the end, and readUnlock follows each successful readLock.
 * Collected members drop out without a gap. Members added or removed under a read lock are seen by
 * later readers, while the outer reader keeps its view.
 */
package ly.img.android.pesdk.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.ref.WeakReference

class WeakSetTest {
  private fun <T> WeakSet<T>.readAll(): List<T> {
    val members = ArrayList<T>()
    // A false readLock means the set is empty, so nothing is unlocked and the list stays empty.
    if (readLock()) {
      try {
        var i = 0
        while (true) members.add(get(i++) ?: break)
      } finally {
        readUnlock()
      }
    }
    return members
  }

  private fun collect(reference: WeakReference<*>) {
    // A single gc call may not collect the object, so it retries up to 100 times.
    repeat(100) {
      if (reference.get() == null) return
      System.gc()
      System.runFinalization()
    }
    throw AssertionError("not collected")
  }

  /** Adds a member that nothing else holds. */
  private fun addTemporary(set: WeakSet<Any>) = WeakReference(Any()).also { set.addOnceStrict(it.get()!!) }

  @Test
  fun collectedMemberLeavesNoGapInTheIteration() {
    val set = WeakSet<Any>()
    val first = Any()
    val last = Any()
    set.addOnceStrict(first)
    val collected = addTemporary(set)
    set.addOnceStrict(last)
    collect(collected)
    assertEquals(listOf(first, last), set.readAll())
  }

  @Test
  fun membersAddedOrRemovedDuringIterationWaitForTheNextPass() {
    val set = WeakSet<String>()
    // Built from char arrays, so each string is a distinct object rather than an interned literal.
    val a = String("a".toCharArray())
    val b = String("b".toCharArray())
    set.addOnceStrict(a)
    // Adding the same object again keeps one entry: one remove takes it out, and the later remove
    // returns false.
    set.addOnceStrict(a)
    assertTrue(set.readLock())
    try {
      set.addOnceStrict(b)
      assertTrue(set.remove(a))
      // A nested read on the same thread sees the new members and leaves the outer one as it was.
      assertEquals(listOf(b), set.readAll())
      assertEquals(a, set.get(0))
      assertEquals(null, set.get(1))
    } finally {
      set.readUnlock()
    }
    assertEquals(listOf(b), set.readAll())
    assertFalse(set.remove(a))
    set.remove(b)
    // With both members gone, readLock reports that there is nothing to read.
    assertFalse(set.readLock())
  }
}
