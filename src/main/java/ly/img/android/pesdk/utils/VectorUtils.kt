package ly.img.android.pesdk.utils

import kotlin.math.atan2
import kotlin.math.hypot

/**
 * getAngle gives -180 to 180. For example, point (0, 10) from (0, 0) gives 90, which points down.
 */
object VectorUtils {
  fun distance(x1: Float, y1: Float, x2: Float, y2: Float) = hypot(x1 - x2, y1 - y2)

  /**
   * The direction from point 2 towards point 1 in degrees, clockwise in canvas coordinates (y down).
   */
  fun getAngle(x1: Float, y1: Float, x2: Float, y2: Float) = Math.toDegrees(atan2(y1 - y2, x1 - x2).toDouble()).toFloat()
}
