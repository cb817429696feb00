package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import ly.img.android.pesdk.utils.Trace
import kotlin.math.ceil
import kotlin.math.floor

/**
 * A pooled [RectF] with the rect maths the editor needs. Obtain it with [obtain], give it back with [recycle].
 */
class MultiRect private constructor() : RectF(), Recyclable, Resettable {
  /**
   * The next link when this rect is in a RecyclerMark chain; reset() clears it.
   */
  override var alsoRecyclable: Recyclable? = null

  /**
   * Long-lived instances set this; recycle() on them logs an error and keeps them out of the pool.
   */
  private var permanent = false
  /**
   * Guards against pooling the same instance twice; reset() clears it when the rect is handed out
   * again.
   */
  private var isRecycled = false
  private var limits: RectF? = null

  val width: Float
    get() = right - left

  val height: Float
    get() = bottom - top

  /**
   * A misuse is only logged, never thrown. Neither case puts the rect into the pool a second time.
   */
  override fun recycle() {
    when {
      permanent -> Log.e("IllegalState", "recycle of a permanent MultiRect is not allowed " + Trace.calle())
      isRecycled -> Log.e("IllegalState", "recycle twice " + Trace.calle())
      else -> {
        isRecycled = true
        Companion.recycle(this)
      }
    }
  }

  override fun reset() {
    set(0f, 0f, 0f, 0f)
    limits = null
    isRecycled = false
    permanent = false
    alsoRecyclable = null
  }

  /**
   * Keeps the rect inside [limits], now and on later size changes.
   */
  fun setLimits(limits: RectF) {
    // The limits are copied, so later changes to the caller's RectF do not move them.
    this.limits = RectF(limits)
    applyLimits()
  }

  private fun applyLimits() {
    limits?.let {
      // Each side is clamped on its own. Limits with left > right or top > bottom make coerceIn
      // throw.
      left = left.coerceIn(it.left, it.right)
      right = right.coerceIn(it.left, it.right)
      top = top.coerceIn(it.top, it.bottom)
      bottom = bottom.coerceIn(it.top, it.bottom)
    }
  }

  /**
   * Writing the public bottom field directly skips the limits; this setter applies them.
   */
  fun setBottom(bottom: Float) {
    this.bottom = bottom
    applyLimits()
  }

  /**
   * Sets the size, keeping [pivot] (null: the centre) at the same relative place in the rect.
   * A 1920x1080 rect set to 1080x1080 around its centre gives (420, 0, 1500, 1080).
   */
  fun setSize(width: Float, height: Float, pivot: PointF?) {
    // fx is the pivot's fraction across the width. A zero width has no fraction, so the centre
    // (0.5) is used. For (0, 0, 100, 100) with pivot (0, 0), size 50x50 gives (0, 0, 50, 50).
    val fx = if (pivot == null || this.width == 0f) 0.5f else (pivot.x - left) / this.width
    val fy = if (pivot == null || this.height == 0f) 0.5f else (pivot.y - top) / this.height
    val px = left + this.width * fx
    val py = top + this.height * fy
    set(px - width * fx, py - height * fy, px - width * fx + width, py - height * fy + height)
    applyLimits()
  }

  /**
   * Scales width and height, keeping left and top.
   */
  fun scaleSize(scale: Float) {
    // For example, (10, 10, 30, 20) scaled by 2 gives (10, 10, 50, 30).
    right = left + width * scale
    bottom = top + height * scale
    applyLimits()
  }

  /**
   * Swaps top and bottom, which gives a negative height; as a texture rect it turns the rows upside down.
   */
  fun flipVertical() {
    // The local top shadows the field and holds the old value across the swap. No limits are
    // applied here, since they would clamp the inverted sides.
    val top = top
    this.top = bottom
    bottom = top
  }

  /**
   * Maps this rect with [matrix] to the bounds of the mapped rect, in place.
   */
  fun mapRectWith(matrix: Matrix): MultiRect {
    // The result is the axis-aligned bounds. A square rotated by 45° comes back about 1.41 times
    // wider and higher.
    matrix.mapRect(this)
    return this
  }

  /**
   * Extends the sides outwards to whole pixels, in place: (0.2, 1.7, 10.1, 20) gives (0, 1, 11, 20).
   */
  fun roundOut() {
    set(floor(left), floor(top), ceil(right), ceil(bottom))
  }

  /**
   * A pooled [Rect] with the sides extended outwards to whole pixels; give it back with [RectRecycler.recycle].
   */
  fun obtainRoundOut(): Rect = RectRecycler.obtain().also { roundOut(it) }

  /**
   * A pooled [Rect] with each side rounded to the nearest pixel; give it back with [RectRecycler.recycle].
   */
  fun obtainRounded(): Rect = RectRecycler.obtain().also { round(it) }

  /**
   * Every obtain() hands out a rect set back by reset(): (0, 0, 0, 0), without limits, not
   * permanent.
   */
  companion object : Recycler<MultiRect>(1000, { MultiRect() }) {
    @JvmStatic
    fun obtain(rect: RectF): MultiRect = obtain().also { it.set(rect) }

    @JvmStatic
    fun obtain(left: Float, top: Float, right: Float, bottom: Float): MultiRect = obtain().also { it.set(left, top, right, bottom) }

    @JvmStatic
    fun obtain(left: Int, top: Int, right: Int, bottom: Int): MultiRect =
      obtain(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    /**
     * A long-lived rect, kept out of the pool.
     */
    @JvmStatic
    fun permanent(left: Float, top: Float, right: Float, bottom: Float): MultiRect =
      obtain(left, top, right, bottom).also { it.permanent = true }

    // The rect joins the chain of [mark] and goes back to the pool when the mark is recycled.
    @JvmStatic
    fun obtainIn(mark: RecyclerMark, rect: RectF): MultiRect = obtainIn(mark).also { it.set(rect) }

    @JvmStatic
    fun obtainIn(mark: RecyclerMark, left: Int, top: Int, right: Int, bottom: Int): MultiRect =
      obtainIn(mark).also { it.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat()) }
  }
}
