package ly.img.android.pesdk.kotlin_extension

import android.os.Parcel
import android.os.Parcelable

/**
 * A [Parcelable] without file descriptors; implementors only write themselves.
 */
interface KParcelable : Parcelable {
  override fun describeContents() = 0
}

/**
 * Writes [value], declared as [clazz], for [readSomething]; nothing is written when [clazz] is null.
 * Collections other than lists are written as lists.
 */
fun Parcel.writeSomething(value: Any?, clazz: Class<*>?) {
  // Read back, such a collection is an ArrayList, so the caller has to rebuild the declared type.
  // Reading and writing must agree on clazz being null, or the parcel gets out of step.
  if (clazz != null) writeValue(if (value is Collection<*> && value !is List<*>) ArrayList(value) else value)
}

/**
 * Reads back what [writeSomething] wrote for the same [clazz]; null when [clazz] is null.
 */
fun readSomething(parcel: Parcel, clazz: Class<*>?): Any? =
  if (clazz == null) null else parcel.readValue(KParcelable::class.java.classLoader)
