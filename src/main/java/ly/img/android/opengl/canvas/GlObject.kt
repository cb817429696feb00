package ly.img.android.opengl.canvas

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Base of everything that owns names in a GL context (textures, buffers, programs, operations).
 * Each instance is registered weakly on creation; when the GL context goes away, [onRelease] is
 * called on the GL thread while the context is still current, and when a lost context is built
 * anew, [onRebound] tells the object that its old names are gone. Objects recreate their names
 * lazily on their next use.
 */
abstract class GlObject {

  /**
   * Runs before subclass initializers, so each object is tracked from the start of its
   * construction.
   */
  init {
    register(this)
  }

  /**
   * Frees the GL names of this object. Called on the GL thread when its context is destroyed or
   * on an explicit [releaseGlContext].
   */
  abstract fun onRelease()

  /**
   * Called on the GL thread when the object is bound to a new context after the old one lost its
   * data; the names it held are invalid and must not be deleted.
   */
  open fun onRebound() {
  }

  /**
   * Releases the GL names now and stops tracking this object.
   */
  fun releaseGlContext() {
    // Only this object is released; afterwards releaseAll and reboundAll skip it.
    onRelease()
    unregister(this)
  }

  /**
   * One value per GL context: after the context is released, the next read gives the value of
   * [initializer] again.
   */
  class GlContextBound<T>(private val initializer: () -> T) : GlObject(), ReadWriteProperty<Any?, T> {
    private var value: T = initializer()

    override fun onRelease() {
      // A fresh initial value, so nothing from the gone context is handed out.
      value = initializer()
    }

    override fun onRebound() {
      value = initializer()
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
      this.value = value
    }
  }

  companion object {
    private val objects = ArrayList<WeakReference<GlObject>>()

    private fun register(glObject: GlObject) = synchronized(objects) {
      // Cleared references are dropped on every register, so the list does not grow with collected
      // objects.
      objects.removeAll { it.get() == null }
      objects.add(WeakReference(glObject))
    }

    private fun unregister(glObject: GlObject) = synchronized(objects) {
      // Also drops cleared references; an object not in the list changes nothing else.
      objects.removeAll { it.get().let { obj -> obj == null || obj === glObject } }
    }

    private fun aliveObjects(): List<GlObject> = synchronized(objects) {
      // A snapshot taken under the lock, so callbacks run without it and may register or
      // unregister objects.
      objects.mapNotNull { it.get() }
    }

    /**
     * Runs [block] with a GL context current: at once on the GL render thread, otherwise queued to
     * it. The caller does not wait.
     */
    @JvmStatic
    fun runWithGlContext(block: () -> Unit) {
      // On the GL thread block runs at once, ahead of events already queued.
      if (Thread.currentThread() is GLThread) {
        block()
      } else {
        ThreadUtils.getGlRender().queueEvent(Runnable(block))
      }
    }

    /**
     * Called by the GL thread before it destroys its context: every living object frees its names.
     */
    @JvmStatic
    fun releaseAll() {
      aliveObjects().forEach { it.onRelease() }
    }

    /**
     * Called by the GL thread after a lost context was created anew: every living object drops its
     * stale names.
     */
    @JvmStatic
    fun reboundAll() {
      aliveObjects().forEach { it.onRebound() }
    }
  }
}
