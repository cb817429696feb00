package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Bitmap
import ly.img.android.opengl.textures.GlTexture

/**
 * The result an operation writes while it renders.
 */
interface ResultI {
  /**
   * Both flags have read-only counterparts in SourceResultI, the view the next operation reads.
   */
  var isDirtySource: Boolean

  /**
   * False while a source of the result was still missing parts.
   */
  var isComplete: Boolean

  fun setResult(result: GlTexture): ResultI

  fun setResult(result: Bitmap): ResultI

  fun hasResult(): Boolean

  /**
   * @return the result as the next operation reads it
   */
  fun asSourceResult(): SourceResultI

  fun recycle()
}
