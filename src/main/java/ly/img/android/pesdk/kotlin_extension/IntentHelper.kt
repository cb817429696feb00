package ly.img.android.pesdk.kotlin_extension

import android.content.Intent
import android.os.Parcelable
import java.io.Serializable
import kotlin.reflect.KClass

/**
 * Reads and writes intent extras by their declared type; enums are stored by name.
 */
object IntentHelper {
  /**
   * The extra under [key] as [type], or null when there is none.
   */
  fun read(intent: Intent, key: String, type: KClass<*>): Any? {
    // Set before the extras are read, so Parcelable extras of this library's classes can be
    // unparcelled.
    intent.setExtrasClassLoader(IntentHelper::class.java.classLoader)
    @Suppress("DEPRECATION")
    val value = intent.extras?.get(key)
    val enumConstants = type.java.enumConstants
    // first throws NoSuchElementException when the stored name is no constant of type.
    return if (enumConstants != null && value is String) enumConstants.first { (it as Enum<*>).name == value } else value
  }

  /**
   * Puts [value] under [key]; null removes the extra.
   */
  fun write(intent: Intent, key: String, type: KClass<*>, value: Any?) {
    // Enum is tested before Serializable because every enum is Serializable. Writing the name is
    // what read expects for enum types.
    when (value) {
      null -> intent.removeExtra(key)
      is Enum<*> -> intent.putExtra(key, value.name)
      is Parcelable -> intent.putExtra(key, value)
      is Serializable -> intent.putExtra(key, value)
      else -> throw IllegalArgumentException("${type.java.name} can't be written to an Intent")
    }
  }
}
