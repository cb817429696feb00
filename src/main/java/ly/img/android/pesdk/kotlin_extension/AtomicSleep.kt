package ly.img.android.pesdk.kotlin_extension

/**
 * A boolean that threads can wait on until it turns true.
 */
class AtomicSleep(initial: Boolean) {
  private val lock = Object()
  private var value = initial

  /**
   * Sets the value; true wakes every waiting thread.
   */
  fun set(value: Boolean) = synchronized(lock) {
    this.value = value
    // Setting false wakes nobody, because waiters only return on true.
    if (value) lock.notifyAll()
  }

  /**
   * Returns at once if the value is true, otherwise waits until another thread sets it true.
   */
  fun waitUntilTrue() = synchronized(lock) {
    // A loop, not an if: wait can return spuriously, and the value may turn false again before the
    // woken thread holds the lock.
    while (!value) lock.wait()
  }
}
