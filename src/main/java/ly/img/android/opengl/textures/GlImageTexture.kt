package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLUtils
import androidx.annotation.DrawableRes
import ly.img.android.PESDK

/**
 * A 2D texture holding a bitmap. The bitmap's top row is stored first, at t = 0.
 */
class GlImageTexture() : GlTexture() {

  /**
   * Kept so onAttach can upload it again when the texture name is created anew.
   */
  private var bitmap: Bitmap? = null

  /**
   * Loads the drawable [resId] of the app.
   */
  constructor(@DrawableRes resId: Int) : this() {
    setBitmap(BitmapFactory.decodeResource(PESDK.getAppResource(), resId))
  }

  /**
   * Sets the image; it is uploaded on the next use.
   */
  fun setBitmap(bitmap: Bitmap) {
    this.bitmap = bitmap
    width = bitmap.width
    height = bitmap.height
    if (isAttached()) {
      // Uploads go to the bound texture on the active unit.
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
      upload(bitmap)
    }
  }

  override fun onAttach(handle: Int) {
    super.onAttach(handle)
    bitmap?.let { upload(it) }
  }

  private fun upload(bitmap: Bitmap) {
    // Uploads level 0; the format follows the bitmap.
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
  }
}
