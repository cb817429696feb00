package ly.img.android.pesdk.utils

import java.util.concurrent.TimeUnit

/**
 * Follows the same rules as the Float clamp: if min is above max, values below min give min and
 * all others give max.
 */
fun clamp(value: Int, min: Int, max: Int) = if (value < min) min else if (value > max) max else value

/**
 * This time, given in [from] units, in [to] units.
 */
fun Long.convert(from: TimeUnit, to: TimeUnit): Long = to.convert(this, from)

/**
 * The Int is widened to Long first, so 3 seconds in milliseconds gives 3000. A result too large
 * for a Long saturates at Long.MAX_VALUE.
 */
fun Int.convert(from: TimeUnit, to: TimeUnit): Long = to.convert(this.toLong(), from)
