package ly.img.android.pesdk.utils

import android.util.Log

/**
 * Call-site helpers for log lines.
 */
object Trace {
  /**
   * Where the caller of the method calling this was called from, [depth] frames further up.
   */
  @JvmStatic
  @JvmOverloads
  fun calle(depth: Int = 0): String {
    // 0: getStackTrace, 1: this, 2: the synthetic overload or the method calling this.
    val stack = Thread.currentThread().stackTrace.dropWhile { it.className != Trace::class.java.name }
      .dropWhile { it.className == Trace::class.java.name }
    // After both drops, index 0 is the method that called calle and index 1 its caller. A depth
    // past the stack gives "unknown".
    return stack.getOrNull(1 + depth)?.toString() ?: "unknown"
  }

  @JvmStatic
  fun out(tag: String, message: String) {
    Log.d(tag, message)
  }

  /**
   * The whole stack of the current thread, a line a frame.
   */
  @JvmStatic
  fun stackAll(): String = Thread.currentThread().stackTrace.joinToString("\n")
}
