package ly.img.android.opengl.textures

import android.graphics.RectF
import androidx.annotation.WorkerThread
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * The editor's source as a texture: an image is decoded into one tile, at a preview resolution or, for an export, at
 * its full size, and the requested regions of it are drawn into frame buffers. A video plays through the
 * [GlVideoTexture] it extends.
 */
class GlSourceTileTexture : GlVideoTexture() {

  private var imageSource: ImageSource? = null
  /**
   * True if the tile was decoded at the source's full size.
   */
  private var tileIsFullSize = false
  private val tile: GlImageTexture by lazy { GlImageTexture() }
  private val tileShape: GlRect by lazy { GlRect() }
  private val tileProgram: GlProgramShapeDraw by lazy { GlProgramShapeDraw() }
  private var tileLoaded = false

  /**
   * True once an image source is set.
   */
  fun hasSource(): Boolean = imageSource != null

  /**
   * Replaces the source and drops the loaded tile; [isExport] loads the full size at once.
   */
  @WorkerThread
  fun setSource(source: ImageSource, isExport: Boolean) {
    imageSource = source
    // The old tile stays until the next load replaces it.
    tileLoaded = false
    if (isExport) loadTile(true)
  }

  private fun loadTile(fullSize: Boolean) {
    val source = imageSource ?: return
    val size = source.size
    val bitmap = if (fullSize) {
      source.getBitmap(size.width, size.height)
    } else {
      source.getBitmap(PREVIEW_TILE_SIZE, PREVIEW_TILE_SIZE)
    } ?: return
    tile.setBitmap(bitmap)
    tileIsFullSize = fullSize
    tileLoaded = true
  }

  /**
   * Draws the [region] of the source, in pixels of the upright image, into [target].
   * @return false if there is no source to draw
   */
  fun loadBufferedTexture(region: MultiRect, target: GlFrameBufferTexture, isExport: Boolean): Boolean {
    val source = imageSource ?: return false
    // A preview tile is replaced by a full-size one for an export; a full-size tile also serves
    // previews.
    if (!tileLoaded || (isExport && !tileIsFullSize)) loadTile(isExport)
    // False if the load did not succeed.
    if (!tileLoaded) return false
    val size = source.size
    // The tile holds its top row first, the target its bottom row, so the region is handed in upside down.
    tileShape.setTexture(RectF(region.left, region.bottom, region.right, region.top), null, size.width, size.height)
    // Clears the target to transparent before drawing.
    target.record(true) {
      tileShape.drawWith(tileProgram) { it.setUniformImage(tile) }
    }
    return true
  }

  companion object {
    /**
     * Both sides are requested at this size for previews.
     */
    private const val PREVIEW_TILE_SIZE = 2048
  }
}
