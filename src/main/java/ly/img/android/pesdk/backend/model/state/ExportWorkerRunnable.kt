package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Runs an export without a preview on the GL thread: [onResult] renders and saves the result with the worker's
 * state handler, then [onDone] ends the export, the result is reported through the [exportState] (so
 * [EditorSaveState.OnResultSaved] hears of it after the export is done) and the hold on the GL render thread taken
 * for it is released.
 */
class ExportWorkerRunnable(
  private val workerInstance: WorkerInstance,
  private val exportState: ExportState,
  private val onResult: (workerState: StateHandler) -> Unit,
  private val onDone: (exportState: ExportState) -> Unit
) : Runnable {

  override fun run() {
    try {
      onResult(workerInstance.stateHandler)
    } finally {
      onDone(exportState)
      exportState.notifyResultSaved()
      ThreadUtils.releaseGlRender()
    }
  }
}
