package ly.img.android.pesdk.utils

/**
 * A thread that runs [runnable] once, handing it a [TerminableLoop] that tells the loop when to end
 * or sleep. Termination never interrupts the thread; it wakes a sleeping loop instead.
 */
class TerminableThread(name: String, private val runnable: (TerminableLoop) -> Unit) : Thread(name) {
  private val loop = TerminableLoop()
  /**
   * This is guarded by the onTerminatedCallbacks lock together with the list. A callback is either
   * queued before the run ends or run by its caller.
   */
  private var isFinished = false
  private val onTerminatedCallbacks = ArrayList<() -> Unit>()

  override fun run() {
    try {
      runnable(loop)
    } finally {
      // The snapshot is taken under the lock and the callbacks are called outside it, so a
      // callback may call terminateAsync again.
      val callbacks = synchronized(onTerminatedCallbacks) {
        isFinished = true
        onTerminatedCallbacks.toList()
      }
      callbacks.forEach { it() }
    }
  }

  private fun requestTermination() {
    synchronized(loop.pauseLock) {
      loop.isAlive = false
      // Sleep is cleared together with isAlive under pauseLock, then all waiters are notified, so
      // a sleeping loop wakes and sees the end.
      loop.sleepEnacted = false
      loop.pauseLock.notifyAll()
    }
  }

  /**
   * Asks the loop to end and returns at once; [onTerminated] runs once the runnable has returned.
   */
  fun terminateAsync(onTerminated: (() -> Unit)? = null) {
    requestTermination()
    if (onTerminated != null) {
      // A thread that never started, or has already finished, won't reach the finally block later,
      // so the callback runs here at once.
      val runNow = synchronized(onTerminatedCallbacks) {
        (isFinished || state == State.NEW).also { if (!it) onTerminatedCallbacks.add(onTerminated) }
      }
      if (runNow) onTerminated()
    }
  }

  /**
   * Asks the loop to end and waits until the thread has finished (not when called on this thread itself).
   */
  fun terminateSync() {
    requestTermination()
    // Joining its own thread would wait forever, so a call from inside the loop only requests
    // termination.
    if (currentThread() !== this) join()
  }

  /**
   * Whether the thread runs and has not been asked to end.
   */
  fun willStayRunning() = isAlive && loop.isAlive

  /**
   * Lets the loop sleep at its next sleep point; doesn't block.
   */
  fun requestSleep() {
    loop.sleepEnacted = true
  }

  fun awakeIfSleeping() {
    synchronized(loop.pauseLock) {
      loop.sleepEnacted = false
      loop.pauseLock.notifyAll()
    }
  }
}

/**
 * The loop handle of a [TerminableThread]: the loop runs while [isAlive] and sleeps on [pauseLock]
 * while [sleepEnacted].
 */
class TerminableLoop internal constructor() {
  @Volatile
  var isAlive = true
    internal set

  @Volatile
  var sleepEnacted = false
    internal set

  /**
   * A loop must wait on this lock for terminateAsync, terminateSync and awakeIfSleeping to wake
   * it.
   */
  val pauseLock = Object()
}
