package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import android.util.Log
import ly.img.android.opengl.egl.GLThread
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs work on the main thread, on the background worker and on the GL render thread.
 */
object ThreadUtils {
  private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
  private val sharedWorker by lazy { Worker() }

  /**
   * This counts the holds and never goes below zero.
   */
  private val glRenderHolds = AtomicInteger(0)
  /**
   * This is read and written only under this object's lock.
   */
  private var glRender: GLThread? = null

  @JvmStatic
  fun thisIsUiThread() = Looper.myLooper() == Looper.getMainLooper()

  /**
   * Runs [runnable] on the main thread: at once when called there, otherwise posted to the main looper.
   */
  @JvmStatic
  fun runOnMainThread(runnable: MainThreadRunnable) {
    // On the main thread the task runs synchronously, before the caller's next line.
    if (thisIsUiThread()) runnable.run() else mainHandler.post(runnable)
  }

  /**
   * Posts [runnable] to the main looper, also when called on the main thread.
   */
  @JvmStatic
  fun postToMainThread(runnable: MainThreadRunnable) {
    mainHandler.post(runnable)
  }

  @JvmStatic
  fun getWorker(): Worker = sharedWorker

  /**
   * The shared GL render thread, started and alive; a new one replaces one that has ended or is ending.
   */
  @JvmStatic
  @Synchronized
  fun getGlRender(): GLThread = glRender?.takeIf { it.isAlive && !it.isTerminating }
    ?: GLThread().also {
      it.start()
      glRender = it
    }

  /**
   * Holds the GL render thread: it stays until every hold is released.
   */
  @JvmStatic
  fun acquireGlRender() {
    glRenderHolds.incrementAndGet()
    // Also starts the thread if none is running.
    getGlRender()
  }

  /**
   * Releases one hold of the GL render thread, and is safe without one. When no hold remains, the
   * thread ends after its queued events and releases its EGL context; this call doesn't wait for it.
   */
  @JvmStatic
  fun safeReleaseGlRender() {
    // A release without any hold leaves the count at 0 and still ends the thread. For example, 2
    // holds become 1 and the thread stays; 1 becomes 0 and the thread ends.
    if (glRenderHolds.updateAndGet { if (it > 0) it - 1 else 0 } == 0) {
      synchronized(this) {
        glRender?.terminate()
        glRender = null
      }
    }
  }

  @JvmStatic
  fun releaseGlRender() = safeReleaseGlRender()

  /**
   * A task for the main thread; calling it posts it there with [runOnMainThread].
   */
  abstract class MainThreadRunnable : Runnable {
    operator fun invoke() = runOnMainThread(this)
  }

  /**
   * A task for the background worker; calling it queues it there. Tasks with one [name] run one at a
   * time, in their order.
   */
  abstract class WorkerThreadRunnable(val name: String) : Runnable {
    operator fun invoke() = getWorker().addTask(this)
  }

  /**
   * A worker task that runs after every task of the same name queued before it.
   */
  abstract class SequencedThreadRunnable(name: String) : WorkerThreadRunnable(name)

  /**
   * A worker task that drops the tasks of the same name still waiting in the queue: only the newest runs.
   */
  abstract class ReplaceThreadRunnable(name: String) : WorkerThreadRunnable(name)

  /**
   * The background worker. Each task name has its own queue, run in order on a pool thread; queues of
   * different names run side by side.
   */
  class Worker internal constructor() {
    private val queues = HashMap<String, ArrayDeque<WorkerThreadRunnable>>()
    /**
     * Threads are daemons, so they don't keep the process alive. The cached pool reuses idle
     * threads.
     */
    private val executor = Executors.newCachedThreadPool { Thread(it, "ImgLyWorker").also { t -> t.isDaemon = true } }

    fun addTask(task: WorkerThreadRunnable) {
      synchronized(queues) {
        val queue = queues[task.name]
        // A queue exists only while a runner serves it, so exactly one runQueue is started for
        // each name.
        if (queue == null) {
          queues[task.name] = ArrayDeque<WorkerThreadRunnable>().also { it.add(task) }
          executor.execute { runQueue(task.name) }
        } else {
          // Only waiting tasks are dropped. A task that is already running finishes.
          if (task is ReplaceThreadRunnable) queue.clear()
          queue.add(task)
        }
      }
    }

    private fun runQueue(name: String) {
      while (true) {
        val task = synchronized(queues) {
          // The queue is present here, because only its runner removes it.
          val queue = queues.getValue(name)
          queue.poll() ?: run {
            // The empty queue is removed under the same lock as addTask, so a task added
            // afterwards starts a new runner.
            queues.remove(name)
            null
          }
        } ?: return
        try {
          task.run()
        } catch (e: Exception) {
          // A task that throws an Exception is logged, and the tasks after it still run.
          Log.e("ThreadUtils", "Worker task ${task.name} failed", e)
        }
      }
    }
  }

  /**
   * Lets a thread wait for a job done on another thread, spinning instead of sleeping.
   */
  class HotWaitThreadSync<T> {
    /**
     * The flag starts as done, so waiting before any job returns at once.
     */
    @Volatile
    private var isDone = true
    @Volatile
    private var result: T? = null

    fun startJob() {
      // result is cleared before isDone is set false, so a waiter never gets the previous job's
      // result.
      result = null
      isDone = false
    }

    fun jobDone(result: T) {
      // result is written before isDone, so a waiter that sees isDone reads this result.
      this.result = result
      isDone = true
    }

    fun waitForJob(): T? {
      // This spins without a timeout. If jobDone never comes, it never returns.
      while (!isDone) Thread.yield()
      return result
    }
  }
}
