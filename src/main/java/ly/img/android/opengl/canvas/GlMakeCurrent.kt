package ly.img.android.opengl.canvas

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Helpers for values that belong to the thread, and so to the GL context, they are used on.
 */
object GlMakeCurrent {
  /**
   * A property whose value each thread creates for itself, on its first read, with [initializer].
   */
  class ThreadBound<T>(initializer: () -> T) : ReadOnlyProperty<Any?, T> {
    /**
     * Each thread runs initializer once, on its first read; threads never share a value.
     */
    private val local = ThreadLocal.withInitial(initializer)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = local.get()
  }
}
