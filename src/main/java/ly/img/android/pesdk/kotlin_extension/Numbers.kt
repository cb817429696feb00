package ly.img.android.pesdk.kotlin_extension

import android.media.MediaFormat

/**
 * This value, but at least [minimum].
 */
infix fun Int.butMin(minimum: Int) = if (this < minimum) minimum else this
infix fun Long.butMin(minimum: Long) = if (this < minimum) minimum else this
/**
 * NaN fails every comparison, so NaN butMin x stays NaN; butMax behaves the same.
 */
infix fun Float.butMin(minimum: Float) = if (this < minimum) minimum else this

/**
 * This value, but at most [maximum].
 */
infix fun Int.butMax(maximum: Int) = if (this > maximum) maximum else this
infix fun Long.butMax(maximum: Long) = if (this > maximum) maximum else this
infix fun Float.butMax(maximum: Float) = if (this > maximum) maximum else this

/**
 * Whether every bit of [flag] is set.
 */
infix fun Int.hasFlag(flag: Int) = this and flag == flag

/**
 * The value under [key], or [default] when the format has none or holds another type there.
 */
operator fun MediaFormat.get(key: String, default: Int): Int =
  if (containsKey(key)) (getNumber(key) ?: default).toInt() else default

/**
 * An Int stored under key is widened to Long here. The Int form narrows a Long and drops its high
 * bits.
 */
operator fun MediaFormat.get(key: String, default: Long): Long =
  if (containsKey(key)) (getNumber(key) ?: default).toLong() else default

operator fun MediaFormat.get(key: String, default: String): String =
  if (containsKey(key)) getString(key) ?: default else default
