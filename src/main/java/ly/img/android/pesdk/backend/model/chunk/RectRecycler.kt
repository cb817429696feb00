/*
 * Wraps one shared Recycler of Rect objects. Every obtain sets the sides of the Rect it hands out,
 * so values from earlier use never leak through, and recycle returns the Rect to the pool.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect

/**
 * The pool of [Rect] objects.
 */
object RectRecycler {
  private val recycler = Recycler(1000) { Rect() }

  /**
   * An empty pooled Rect.
   */
  @JvmStatic
  fun obtain(): Rect = recycler.obtain().also { it.setEmpty() }

  @JvmStatic
  fun obtain(rect: Rect): Rect = recycler.obtain().also { it.set(rect) }

  @JvmStatic
  fun obtain(left: Int, top: Int, right: Int, bottom: Int): Rect = recycler.obtain().also { it.set(left, top, right, bottom) }

  @JvmStatic
  fun recycle(rect: Rect) = recycler.recycle(rect)
}
