package ly.img.android.pesdk.utils

import kotlin.reflect.KProperty

/**
 * A thread-safe lazy holder whose instance can be destroyed and is created again on the next read.
 *
 * @param destroy called with the instance when it is destroyed by [forceDestroy].
 * @param create makes the instance.
 */
class SingletonReference<T>(destroy: ((T) -> Unit)? = null, private val create: () -> T) {
  private val onDestroy = destroy
  private val lock = Any()

  /**
   * This is volatile so that the unlocked first read in value sees a fully created instance.
   */
  @Volatile
  private var instance: T? = null

  /**
   * The instance, created on first access or after a destroy.
   */
  val value: T
    get() = instance ?: synchronized(lock) {
      // The check is repeated under the lock, so threads that race past the first read create only
      // one instance.
      instance ?: create().also { instance = it }
    }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

  /**
   * The current instance, or null; never creates one.
   */
  fun getIfExists(): T? = instance

  fun exists() = instance != null

  /**
   * Makes sure an instance exists and returns it.
   */
  fun acquireAndGenerate(): T = value

  /**
   * Detaches the instance, if there is one, and hands it to the destroy callback of the constructor.
   *
   * @param ignoreSync skips the lock; for finalizers, which must not wait for it.
   */
  fun forceDestroy(ignoreSync: Boolean = false) {
    val destroyed = if (ignoreSync) detach() else synchronized(lock) { detach() }
    // The callback runs outside the lock, so it may read value again, which creates a new
    // instance.
    if (destroyed != null) onDestroy?.invoke(destroyed)
  }

  /**
   * Detaches the instance, if there is one, and hands it to [block] instead of the destroy callback.
   */
  fun destroy(block: (T) -> Unit) {
    synchronized(lock) { detach() }?.let(block)
  }

  /**
   * Returns the old instance, or null, and leaves the field null.
   */
  private fun detach(): T? = instance.also { instance = null }
}
