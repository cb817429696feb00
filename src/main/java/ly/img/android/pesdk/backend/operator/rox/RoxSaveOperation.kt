package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverJPEG
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverMP4
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverPNG

/**
 * The last operation of the export chain. Each render does a chunk of the work of the saver for the export format,
 * which requests the chain's result and writes it to [EditorSaveState.outputUri]. It flags itself dirty until the
 * saver is done, fires the export start, progress and finish of [ProgressState], and ends the export through
 * [EditorSaveState.notifyExportDone], unless it is rendered headless: then the headless export ends it.
 */
open class RoxSaveOperation : RoxGlOperation() {

  override val estimatedMemoryConsumptionFactor: Float = 1f

  private val saveState by stateHandlerResolve<EditorSaveState>()
  private val progressState by stateHandlerResolve<ProgressState>()

  private var saver: AbstractRoxSaver? = null

  override fun doOperation(requested: Requested): GlTexture? {
    // A saver is created on the first render after the previous one finished, so the export start
    // is announced once per saver.
    val saver = saver ?: createSaver().also {
      saver = it
      progressState.notifyExportStart()
    }

    val previewTexture = saver.doAChunkOfWork()

    if (saver.isFinished) {
      // Dropping the saver means the next render starts a new export.
      this.saver = null
      progressState.notifyExportFinish()
      if (!isHeadlessRendered) {
        saveState.notifyExportDone()
      }
    } else {
      // The dirty flag makes the chain render again, which runs the next chunk.
      flagAsDirty()
    }
    return previewTexture
  }

  /**
   * Every format other than MP4 and PNG is written as JPEG.
   */
  private fun createSaver(): AbstractRoxSaver = when (saveState.determineExportFormat()) {
    ExportFormat.VIDEO_MP4 -> RoxSaverMP4(this)
    ExportFormat.IMAGE_PNG -> RoxSaverPNG(this)
    else -> RoxSaverJPEG(this)
  }
}
