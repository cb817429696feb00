package ly.img.android.pesdk.utils

import kotlin.math.abs

object MathUtils {
  /**
   * NaN passes through unchanged. If min is above max, values below min give min and all others
   * give max.
   */
  @JvmStatic
  fun clamp(value: Float, min: Float, max: Float) = if (value < min) min else if (value > max) max else value

  /**
   * True if both are numbers that differ by less than a float rounding error.
   */
  @JvmStatic
  fun numbersAlmostEqual(a: Any, b: Any) = a is Number && b is Number && abs(a.toDouble() - b.toDouble()) < 1e-6
}
