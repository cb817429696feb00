package ly.img.android.pesdk.backend.model.state;

import java.util.concurrent.atomic.AtomicBoolean;

import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.backend.model.state.manager.ImglyState;
import ly.img.android.pesdk.utils.LevelProgress;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * This is the class responsible for tracking the export and loading progress values
 */
public class ProgressState extends ImglyState {


  /**
   * This {@link ImglyEvents} class provides you with couple of different events.
   * <p>
   * {@link #PREVIEW_IDLE} and {@link #PREVIEW_BUSY} will be called each time the
   * busy state of the preview canvas change.
   * <p>
   * {@link #LOADING_START} and {@link #LOADING_FINISH} will be called once, before
   * and after the data is loaded into the editor.
   * <p>
   * {@link #EXPORT_START} and {@link #EXPORT_FINISH} will be called once, before
   * the export is started and after it is finished.
   * <p>
   * {@link #EXPORT_PROGRESS} will be triggered on each work step.
   */
  @ImglyEvents
  public static final class Event {

    private static final String CLASS = "ProgressState.";
    public static final String PREVIEW_BUSY = CLASS + "PREVIEW_BUSY";
    public static final String PREVIEW_IDLE = CLASS + "PREVIEW_IDLE";
    public static final String LOADING_START = CLASS + "LOADING_START";
    public static final String LOADING_FINISH = CLASS + "LOADING_FINISH";
    public static final String EXPORT_START = CLASS + "EXPORT_START";
    public static final String EXPORT_FINISH = CLASS + "EXPORT_FINISH";
    public static final String EXPORT_PROGRESS = CLASS + "EXPORT_PROGRESS";
  }

  /**
   * Atomic flags let start and finish calls from different threads each take effect only once per
   * cycle.
   */
  private AtomicBoolean exportRunning = new AtomicBoolean(false);
  private AtomicBoolean loadingDataRunning = new AtomicBoolean(false);
  private AtomicBoolean previewBusy = new AtomicBoolean(false);
  private LevelProgress levelProgress = new LevelProgress();

  private OnResultSaveProgress onResultSaveProgressCallback = null;

  public void setOnImageSaveProgressCallback(final OnResultSaveProgress onImageSaveProgressCallback) {
    this.onResultSaveProgressCallback = onImageSaveProgressCallback::onResultSaveProgress;
  }
  public void setOnResultSaveProgressCallback(OnResultSaveProgress onResultSaveProgressCallback) {
    this.onResultSaveProgressCallback = onResultSaveProgressCallback;
  }

  /**
   * To notify if something is present on the GLThread.
   *
   * @param busy true if the preview is busy, false if it is idle.
   */
  public void setPreviewBusy(boolean busy) {
    // This succeeds only when the value really changes, so repeated calls with the same state
    // dispatch nothing.
    if (previewBusy.compareAndSet(!busy, busy)) {
      dispatchEvent(busy ? Event.PREVIEW_BUSY : Event.PREVIEW_IDLE);
    }
  }

  /**
   * Mark that the editor know start loading data, like images and exporter data
   */
  public void notifyLoadingStart() {
    // A second start before finish is ignored, so LOADING_START fires once per load.
    if (loadingDataRunning.compareAndSet(false, true)) {
      dispatchEvent(Event.LOADING_START);
    }
  }

  /**
   * Mark that the editor know stop loading data, like images and exporter data
   */
  public void notifyLoadingFinish() {
    if (loadingDataRunning.compareAndSet(true, false)) {
      dispatchEvent(Event.LOADING_FINISH);
      // The reset comes after LOADING_FINISH, so listeners still read the final progress.
      levelProgress.reset();
    }
  }

  /**
   * Mark that the editor is exporting result data
   */
  public void notifyExportStart() {
    if (exportRunning.compareAndSet(false, true)) {
      dispatchEvent(Event.EXPORT_START);
    }
  }

  /**
   * Mark that the editor not anymore exporting result data
   */
  public synchronized void notifyExportFinish() {
    if (exportRunning.compareAndSet(true, false)) {
      dispatchEvent(Event.EXPORT_FINISH);
      levelProgress.reset();
    }
  }

  /**
   * Update the export progress and notify the listeners.
   *
   * @param level     for tracking how deep the work is already done. This is a ascending value.
   *                  try to keep it between 0 and 10 and don't let it go backwards. Up is fine.
   *                  Many ActionTask will be processed on level 0 afterwards.
   *                  Like filters or effects will always use same level.
   * @param stepCount the maximum count of steps that is need to a progress is done.
   *                  Note: you need to call this from all nodes with the same maximum count!!!
   * @param step      the step that is current done
   */
  public void setExportProgress(int level, long stepCount, long step) {
    // Progress is stored before the event, so listeners calling getExportProgress see the new
    // value.
    levelProgress.setLevelProgress(level, stepCount, step);
    dispatchEvent(Event.EXPORT_PROGRESS);
    if (onResultSaveProgressCallback != null) {
      // The callback runs later on the main thread and reads the progress at that moment, not the
      // value set here.
      ThreadUtils.runOnMainThread(updateProgressCallback);
    }

  }

  public void setExportProgress(int level, int stepCount, int step) {
    // The int values are widened to long, so the same level tracking is used.
    setExportProgress(level, (long) stepCount, (long) step);
  }

  private ThreadUtils.MainThreadRunnable updateProgressCallback = new ThreadUtils.MainThreadRunnable() {
    @Override
    public void run() {
      // The field is read once, so a change to null after the check cannot reach the call.
      OnResultSaveProgress callback = onResultSaveProgressCallback;
      if (callback != null) {
        callback.onResultSaveProgress(getExportProgress());
      }
    }
  };


  /**
   * Use this method for checking if the final product is still being exported.
   *
   * @return true if the exporter is still working
   */
  public boolean isExportRunning() {
    return exportRunning.get();
  }

  /**
   * Use this method for checking if data is still being loaded.
   *
   * @return true if the loading data is still working
   */
  public boolean isLoadingDataRunning() {
    return loadingDataRunning.get();
  }

  /**
   * You can get the current Progress by using this method.
   *
   * @return the current progress of the export.
   */
  public float getExportProgress() {
    return levelProgress.getProgressF();
  }

  public interface OnResultSaveProgress {
    void onResultSaveProgress(float progress);
  }
}
