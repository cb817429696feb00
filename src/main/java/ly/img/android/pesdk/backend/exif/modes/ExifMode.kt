package ly.img.android.pesdk.backend.exif.modes

import android.media.ExifInterface
import java.io.Serializable

/**
 * Decides which EXIF data of the source image goes into the exported image.
 */
abstract class ExifMode : Serializable {

  /**
   * Writes the EXIF tags of [source] that this mode keeps into [destination], which the exporter saves afterwards.
   */
  abstract fun apply(source: ExifInterface?, destination: ExifInterface)

  /**
   * Equality depends on the class alone, so two instances of the same mode are equal whatever
   * fields they hold.
   */
  override fun equals(other: Any?) = other != null && other.javaClass == javaClass

  override fun hashCode() = javaClass.hashCode()
}
