package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * The state of an export without a preview, on the state handler its worker renders with: where the result goes,
 * and who is told of the progress and of the result.
 */
class ExportState : ImglyState() {
  private var stateHandler: StateHandler? = null
  private var onResultSaved: EditorSaveState.OnResultSaved? = null
  private var sourceUri: Uri? = null
  private var workerStateHandler: StateHandler? = null

  /**
   * The Uri the result is saved to, reported with the result.
   */
  var outputUri: Uri? = null

  /**
   * Sets up the export.
   *
   * @param stateHandler the editor's state handler, the first argument of [EditorSaveState.OnResultSaved]
   * @param onResultSaved called on the main thread when the export is done
   * @param onProgress called on the main thread with the export's progress
   * @param sourceUri the source to report with the result; null for the source of the [LoadSettings]
   * @param workerStateHandler the state handler the export renders with
   * @param outputUri the Uri the result is saved to
   */
  fun init(
    stateHandler: StateHandler?,
    onResultSaved: EditorSaveState.OnResultSaved?,
    onProgress: ProgressState.OnResultSaveProgress?,
    sourceUri: Uri?,
    workerStateHandler: StateHandler,
    outputUri: Uri?
  ): ExportState {
    this.stateHandler = stateHandler
    this.onResultSaved = onResultSaved
    this.sourceUri = sourceUri
    this.workerStateHandler = workerStateHandler
    this.outputUri = outputUri
    // Set on the worker's ProgressState, since the progress of that handler's rendering is
    // reported there. A null onProgress leaves any earlier callback in place.
    if (onProgress != null) {
      workerStateHandler.getStateModel(ProgressState::class.java).setOnResultSaveProgressCallback(onProgress)
    }
    return this
  }

  /**
   * Hands the result to [EditorSaveState.OnResultSaved] on the main thread, once per export.
   */
  fun notifyResultSaved() {
    // Cleared before anything else, so a second call reports nothing.
    val callback = onResultSaved ?: return
    onResultSaved = null
    // Without init there is no worker handler, and the callback has already been dropped.
    val workerStateHandler = workerStateHandler ?: return
    // Without the editor's handler, the callback gets the worker's.
    val handler = stateHandler ?: workerStateHandler
    val source = sourceUri ?: workerStateHandler.getStateModel(LoadSettings::class.java).source
    // Captured now, so a later change of outputUri does not alter what this export reports.
    val output = outputUri
    object : ThreadUtils.MainThreadRunnable() {
      override fun run() = callback.resultSaved(handler, source, output)
    }()
  }
}
