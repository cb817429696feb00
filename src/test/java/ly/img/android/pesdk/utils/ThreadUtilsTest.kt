/*
 * Checks ThreadUtils' worker queue, main-thread posting and the shared GL render thread under
 * Robolectric. Sequenced worker tasks of one name run in queue order, and a replace task drops a
 * queued task of its name. Main-thread runnables invoked off the main thread land on the main
 * looper, which the test drains by hand with idle(). The GL render thread ends on release, and a
 * later acquire yields a new one.
 */
package ly.img.android.pesdk.utils

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ThreadUtilsTest {
  private fun CountDownLatch.awaitOrFail() = assertTrue("timed out", await(5, TimeUnit.SECONDS))

  @Test
  fun sequencedTasksOfOneNameRunInOrderOneAtATime() {
    // Synchronized, because tasks append from worker threads.
    val order = Collections.synchronizedList(ArrayList<Int>())
    val done = CountDownLatch(1)
    repeat(20) { i ->
      ThreadUtils.getWorker().addTask(object : ThreadUtils.SequencedThreadRunnable("sequence") {
        override fun run() {
          order.add(i)
          // Only the last task opens the latch, and the order check then shows that all earlier
          // tasks ran before it.
          if (i == 19) done.countDown()
        }
      })
    }
    done.awaitOrFail()
    assertEquals((0 until 20).toList(), order)
  }

  @Test
  fun replaceTaskDropsTheQueuedOneOfItsName() {
    val ran = Collections.synchronizedList(ArrayList<String>())
    val started = CountDownLatch(1)
    val gate = CountDownLatch(1)
    val done = CountDownLatch(1)
    fun task(label: String, block: () -> Unit = {}) = object : ThreadUtils.ReplaceThreadRunnable("load") {
      override fun run() {
        ran.add(label)
        block()
      }
    }
    // This task blocks on the gate while running, so the next two tasks queue behind it; the
    // started latch makes sure it is running before they are added.
    task("running") {
      started.countDown()
      gate.await(5, TimeUnit.SECONDS)
    }()
    started.awaitOrFail()
    task("replaced")()
    // Queued while "replaced" still waits, this task of the same name takes its place, so only
    // "running" and "newest" appear.
    task("newest") { done.countDown() }()
    gate.countDown()
    done.awaitOrFail()
    assertEquals(listOf("running", "newest"), ran)
  }

  @Test
  fun mainThreadPostsRunOnTheMainLooper() {
    val ranOn = Collections.synchronizedList(ArrayList<Boolean>())
    val runnable = object : ThreadUtils.MainThreadRunnable() {
      override fun run() {
        ranOn.add(ThreadUtils.thisIsUiThread())
      }
    }
    val posted = CountDownLatch(1)
    Thread {
      // Called off the main thread, the runnable is only posted, so ranOn stays empty until the
      // looper idles.
      runnable()
      posted.countDown()
    }.start()
    posted.awaitOrFail()
    assertEquals(emptyList<Boolean>(), ranOn)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf(true), ranOn)

    // On the main thread runOnMainThread runs at once, while postToMainThread waits for the looper.
    ThreadUtils.runOnMainThread(runnable)
    ThreadUtils.postToMainThread(runnable)
    // Two entries: the run drained earlier plus the immediate one; the posted one arrives only
    // after the next idle().
    assertEquals(2, ranOn.size)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(3, ranOn.size)
  }

  @Test
  fun glRenderEndsWithItsLastHoldAndAnExtraReleaseIsHarmless() {
    ThreadUtils.acquireGlRender()
    val render = ThreadUtils.getGlRender()
    val ran = CountDownLatch(1)
    // The event runs on the render thread, so the latch shows that the thread is running.
    render.queueEvent { ran.countDown() }
    ran.awaitOrFail()

    ThreadUtils.safeReleaseGlRender()
    // The first release drops the only hold; this second one finds none and must not throw.
    ThreadUtils.safeReleaseGlRender()
    render.join(5000)
    assertFalse(render.isAlive)

    ThreadUtils.acquireGlRender()
    val next = ThreadUtils.getGlRender()
    // Acquiring after the old thread ended yields a different thread object.
    assertNotSame(render, next)
    ThreadUtils.releaseGlRender()
    next.join(5000)
    assertFalse(next.isAlive)
  }
}
