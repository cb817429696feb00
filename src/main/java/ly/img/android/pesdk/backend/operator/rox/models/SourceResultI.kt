package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Bitmap
import ly.img.android.opengl.textures.GlTexture

/**
 * The result of an operation as the operation after it reads it: as a texture or as a bitmap, converted on demand.
 */
interface SourceResultI {
  val isDirtySource: Boolean
  val isComplete: Boolean

  /**
   * The form the result was written in.
   */
  val nativeType: Type

  /**
   * The bytes of a held bitmap.
   */
  val byteSize: Int

  /**
   * Converts from nativeType when it is the other form.
   */
  fun asBitmap(): Bitmap

  fun asGlTexture(): GlTexture

  fun hasResult(): Boolean

  fun recycle()

  enum class Type {
    // None is for a result that holds neither a texture nor a bitmap.
    None, GlTexture, Bitmap
  }
}
