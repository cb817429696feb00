package ly.img.android.pesdk.backend.model.chunk

import kotlin.math.abs

/**
 * A rect in coordinates relative to a reference size (0 to 1 across it).
 */
class RelativeRectFast(
  @JvmField var left: Double = 0.0,
  @JvmField var top: Double = 0.0,
  @JvmField var right: Double = 0.0,
  @JvmField var bottom: Double = 0.0
) {
  /**
   * True if [other] is a RelativeRectFast whose sides are almost equal to these.
   */
  fun similar(other: Any?): Boolean = other is RelativeRectFast &&
    abs(left - other.left) < EPSILON && abs(top - other.top) < EPSILON &&
    abs(right - other.right) < EPSILON && abs(bottom - other.bottom) < EPSILON

  private companion object {
    /**
     * Sides closer than 1e-5 of the reference size count as equal. On a 4000 px reference that is
     * 0.04 px.
     */
    const val EPSILON = 1e-5
  }
}
