package ly.img.android.pesdk.kotlin_extension

import java.lang.reflect.Modifier
import java.util.ArrayDeque
import java.util.TreeSet

/**
 * Adds the receiver to [b] and returns it.
 */
fun <A, B : MutableCollection<A>> A.alsoAddTo(b: B): A {
  // The result of add is dropped, so an element the collection already holds is still returned.
  b.add(this)
  return this
}

/**
 * Adds the receiver's items to [b] and returns it.
 */
fun <A : Collection<C>, B : MutableCollection<C>, C> A.alsoAddTo(b: B): A {
  b.addAll(this)
  return this
}

/**
 * Adds the receiver's values to [b] and returns it.
 */
fun <A : Map<*, C>, B : MutableCollection<C>, C> A.alsoAddTo(b: B): A {
  b.addAll(this.values)
  return this
}

/**
 * A class with a no-argument constructor for the collection type [clazz]: the class itself when it is
 * concrete, otherwise ArrayList, LinkedHashSet, TreeSet or ArrayDeque, whichever [clazz] accepts first.
 */
fun getInstantiableClass(clazz: Class<*>): Class<*> = when {
  !clazz.isInterface && !Modifier.isAbstract(clazz.modifiers) -> clazz
  // Checked from the widest type down. List, Collection and Iterable get ArrayList, and Set gets
  // LinkedHashSet. SortedSet and NavigableSet get TreeSet, and Queue and Deque get ArrayDeque. A
  // type none of these fit, such as Map, is returned unchanged.
  clazz.isAssignableFrom(ArrayList::class.java) -> ArrayList::class.java
  clazz.isAssignableFrom(LinkedHashSet::class.java) -> LinkedHashSet::class.java
  clazz.isAssignableFrom(TreeSet::class.java) -> TreeSet::class.java
  clazz.isAssignableFrom(ArrayDeque::class.java) -> ArrayDeque::class.java
  else -> clazz
}
