package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.IMGLY
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMin

/**
 * Saves the export chain's result as a PNG image to [EditorSaveState.outputUri]. The result is read back from the
 * GPU tile by tile, a tile per chunk, into one bitmap, which is written when the last tile is in.
 */
internal open class RoxSaverPNG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

  protected val saveState by stateHandlerResolve<EditorSaveState>()
  private val transformSettings by stateHandlerResolve<TransformSettings>()
  private val progressState by stateHandlerResolve<ProgressState>()

  private val readBackTexture by SetupInit { GlFrameBufferTexture() }

  /**
   * The region of the chain's result that is saved: the crop of the transformed image.
   */
  private lateinit var region: MultiRect
  private lateinit var bitmap: Bitmap
  private var columns = 1
  private var tileCount = 1

  override fun startExport() {
    val imageTransformation = transformSettings.obtainImageTransformation()
    region = transformSettings.obtainFitRect(imageTransformation).also { it.roundOut() }
    imageTransformation.recycle()
    // At least 1 x 1, because createBitmap throws for a width or height of 0.
    bitmap = Bitmap.createBitmap(
      region.width.roundToInt() butMin 1,
      region.height.roundToInt() butMin 1,
      Bitmap.Config.ARGB_8888
    )
    // Tiles per row, rounded up so a narrower last column still counts: a bitmap 5000 px wide
    // gives ceil(5000 / 2048) = 3.
    columns = ceil(bitmap.width / TILE_SIZE.toFloat()).toInt()
    // All tiles, row by row. A 5000 x 3000 bitmap gives 3 x 2 = 6 steps, and processChunk returns
    // DONE on the sixth.
    tileCount = columns * ceil(bitmap.height / TILE_SIZE.toFloat()).toInt()
  }

  override fun startChunkBench() {}

  override fun processChunk(iterationStep: Int): ProcessResult {
    // Step n lies in column n % columns and row n / columns. With 3 columns, step 4 starts at
    // (2048, 2048) in the bitmap.
    val left = iterationStep % columns * TILE_SIZE
    val top = iterationStep / columns * TILE_SIZE
    // Edge tiles are clipped to the region, so the last column or row can be narrower than
    // TILE_SIZE.
    val tile = MultiRect.obtain(
      region.left + left,
      region.top + top,
      min(region.left + left + TILE_SIZE, region.right),
      min(region.top + top + TILE_SIZE, region.bottom)
    )
    val texture = requestTile(tile)
    tile.recycle()
    // The chain is not complete yet: the same tile is requested again.
    texture ?: return ProcessResult.INIT_PHASE

    // Only a frame buffer texture is read into a bitmap here, so any other texture is first copied
    // into readBackTexture.
    val tileBitmap = (texture as? GlFrameBufferTexture ?: readBackTexture.apply { copyFrom(texture) }).copyToBitmap()
    Canvas(bitmap).drawBitmap(tileBitmap, left.toFloat(), top.toFloat(), null)
    tileBitmap.recycle()

    progressState.setExportProgress(0, tileCount, iterationStep + 1)
    return if (iterationStep + 1 < tileCount) ProcessResult.PROCESSING else ProcessResult.DONE
  }

  override fun interruptChunkBench() {}

  override fun finishingExport() {
    // Without an output uri nothing is written, but the bitmap and the region are still recycled.
    saveState.outputUri?.let { writeImage(bitmap, it) }
    bitmap.recycle()
    region.recycle()
  }

  /**
   * Writes the whole result to [uri].
   */
  protected open fun writeImage(bitmap: Bitmap, uri: Uri) {
    IMGLY.getAppContext().contentResolver.openOutputStream(uri)!!.use {
      // PNG is lossless, so the quality of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
    }
  }

  private companion object {
    /**
     * The edge of a tile in pixels, below the texture size limit of every GPU.
     */
    const val TILE_SIZE = 2048
  }
}
