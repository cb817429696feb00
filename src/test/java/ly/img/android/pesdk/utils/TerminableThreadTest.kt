/*
 * Exercises TerminableThread's sleep, wake and termination with a loop that requests sleep after
 * each pass and then waits on the loop's pauseLock. Latches tell the test thread when the loop
 * reached its sleep point and when a second pass began; each wait fails after five seconds instead
 * of hanging.
 */
package ly.img.android.pesdk.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class TerminableThreadTest {
  private fun CountDownLatch.awaitOrFail() = assertTrue("timed out", await(5, TimeUnit.SECONDS))

  /** A loop like the decoder threads': it asks to sleep after each pass and sleeps at its sleep point. */
  private class SleepingLoop : (TerminableLoop) -> Unit {
    // Set in start() just after construction, because the thread is built around this same loop
    // object.
    lateinit var thread: TerminableThread
    val passes = AtomicInteger()
    val sleeping = CountDownLatch(1)
    val secondPass = CountDownLatch(1)
    @Volatile
    var returned = false

    override fun invoke(loop: TerminableLoop) {
      while (loop.isAlive) {
        // A second pass can only happen after awakeIfSleeping let the loop leave its wait.
        if (passes.incrementAndGet() == 2) secondPass.countDown()
        thread.requestSleep()
        synchronized(loop.pauseLock) {
          sleeping.countDown()
          // Checking isAlive in the condition lets termination end the wait, and the while
          // rechecks after every wake.
          while (loop.isAlive && loop.sleepEnacted) loop.pauseLock.wait()
        }
      }
      // Volatile, because the test thread reads it after the loop thread writes it.
      returned = true
    }
  }

  private fun start() = SleepingLoop().also {
    it.thread = TerminableThread("test", it)
    it.thread.start()
  }

  @Test
  fun terminateSyncWakesTheSleepingLoopAndWaitsForItsEnd() {
    val loop = start()
    loop.sleeping.awaitOrFail()
    loop.thread.awakeIfSleeping()
    loop.secondPass.awaitOrFail()
    assertTrue(loop.thread.willStayRunning())

    loop.thread.terminateSync()
    assertFalse(loop.thread.isAlive)
    assertTrue(loop.returned)
    assertFalse(loop.thread.willStayRunning())
  }

  @Test
  fun terminateAsyncRunsItsCallbackAfterTheRunnableReturned() {
    val loop = start()
    loop.sleeping.awaitOrFail()
    val returnedBeforeCallback = ArrayList<Boolean>()
    val called = CountDownLatch(1)
    loop.thread.terminateAsync {
      returnedBeforeCallback.add(loop.returned)
      called.countDown()
    }
    // Already false right after terminateAsync, before the callback has run.
    assertFalse(loop.thread.willStayRunning())
    called.awaitOrFail()
    assertEquals(listOf(true), returnedBeforeCallback)

    // On a thread that has ended, the callback runs at once.
    loop.thread.join()
    var ranAtOnce = false
    // ranAtOnce is read without waiting, so the callback must run inside this call.
    loop.thread.terminateAsync { ranAtOnce = true }
    assertTrue(ranAtOnce)
    loop.thread.terminateSync()
  }
}
