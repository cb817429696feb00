/*
 * Routes four state events to an EditorShowState. A TransformSettings rotation change goes to
 * onImageRotationChanged, a TransformSettings revert goes to invalidateCrop, and a LoadState
 * source info or EditorShowState size change goes to invalidateImageRect with the LoadState model.
 * The three name arrays group these events by the callback interface kind they belong to, and each
 * name pairs with one $callEvent method below. When an object is added while initStates holds
 * either of the two invalidateImageRect events, add also runs invalidateImageRect.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.events.$EventCall_EditorShowState_CHANGE_SIZE;
import ly.img.android.events.$EventCall_LoadState_SOURCE_INFO;
import ly.img.android.events.$EventCall_TransformSettings_ROTATION;
import ly.img.android.events.$EventCall_TransformSettings_STATE_REVERTED;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

@Deprecated
public class $EditorShowState_EventAccessor extends $EventSet implements $EventCall_TransformSettings_ROTATION.MainThread<EditorShowState>, $EventCall_TransformSettings_STATE_REVERTED.Synchrony<EditorShowState>, $EventCall_LoadState_SOURCE_INFO.WorkerThread<EditorShowState>, $EventCall_EditorShowState_CHANGE_SIZE.WorkerThread<EditorShowState> {
    private static final String[] synchronyEventNames = new String[]{"TransformSettings.STATE_REVERTED"};
    private static final String[] mainThreadEventNames = new String[]{"TransformSettings.ROTATION"};
    private static final String[] workerThreadEventNames = new String[]{"LoadState.SOURCE_INFO", "EditorShowState.CHANGE_SIZE"};

    @Override
    public synchronized void add(Object o) {
        EditorShowState object = (EditorShowState) o;
        super.add(object);
        // Only the two invalidateImageRect events are checked here; the rotation and revert
        // handlers are not run on add.
        if (initStates.contains("LoadState.SOURCE_INFO") || initStates.contains("EditorShowState.CHANGE_SIZE")) {
            // The call is queued on the worker, as the WORKER_THREAD callbacks below are, instead
            // of running on the adding thread.
            ThreadUtils.getWorker().addTask(new ThreadUtils.SequencedThreadRunnable("EditorShowState.invalidateImageRect") {
                @Override
                public void run() {
                    object.invalidateImageRect(getStateModel(LoadState.class));
                }
            });
        }
    }

    @Override
    public String[] getSynchronyEventNames() {
        return synchronyEventNames;
    }

    @Override
    public String[] getMainThreadEventNames() {
        return mainThreadEventNames;
    }

    @Override
    public String[] getWorkerThreadEventNames() {
        return workerThreadEventNames;
    }

    /**
     * None of the four handlers reads isRevert, so a revert takes the same path.
     */
    @Override
    public void $callEvent_TransformSettings_ROTATION_MAIN_TREAD(EditorShowState object, boolean isRevert) {
        object.onImageRotationChanged(getStateModel(TransformSettings.class));
    }

    @Override
    public void $callEvent_TransformSettings_STATE_REVERTED(EditorShowState object, boolean isRevert) {
        object.invalidateCrop();
    }

    @Override
    public void $callEvent_LoadState_SOURCE_INFO_WORKER_THREAD(EditorShowState object, boolean isRevert) {
        object.invalidateImageRect(getStateModel(LoadState.class));
    }

    @Override
    public void $callEvent_EditorShowState_CHANGE_SIZE_WORKER_THREAD(EditorShowState object, boolean isRevert) {
        object.invalidateImageRect(getStateModel(LoadState.class));
    }
}
