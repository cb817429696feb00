package ly.img.android.pesdk.utils

import androidx.annotation.ArrayRes
import ly.img.android.PESDK
import kotlin.reflect.KClass

object ResourceUtils {
  /**
   * The classes named in the array resource [resId], in their order; an entry that refers to another
   * array resource adds that array's classes in its place. Each class must be a [clazz].
   */
  @JvmStatic
  fun <T : Any> recursiveClassArrayLoad(@ArrayRes resId: Int, clazz: Class<T>): Array<Class<out T>> {
    val resources = PESDK.getAppResource()
    val classes = ArrayList<Class<out T>>()
    val entries = resources.obtainTypedArray(resId)
    try {
      for (i in 0 until entries.length()) {
        // This is 0 when the entry is a plain string rather than a reference.
        val refId = entries.getResourceId(i, 0)
        // Only references to arrays recurse. A reference of any other type is read as its string.
        if (refId != 0 && resources.getResourceTypeName(refId) == "array") {
          // Arrays must not refer back to themselves, directly or through a cycle, or the
          // recursion never ends.
          classes.addAll(recursiveClassArrayLoad(refId, clazz))
        } else {
          // Null entries are skipped. Loading initializes the class, and a class that isn't a
          // clazz throws ClassCastException.
          entries.getString(i)?.let { classes.add(Class.forName(it, true, clazz.classLoader).asSubclass(clazz)) }
        }
      }
    } finally {
      // The TypedArray is recycled even when loading a class throws.
      entries.recycle()
    }
    return classes.toTypedArray()
  }

  fun <T : Any> recursiveClassArrayLoad(@ArrayRes resId: Int, clazz: KClass<T>): Array<Class<out T>> =
    recursiveClassArrayLoad(resId, clazz.java)
}
