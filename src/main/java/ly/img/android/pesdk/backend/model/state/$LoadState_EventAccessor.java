/*
 * Routes EditorShowState.IS_READY and LoadSettings.SOURCE to LoadState.loadSourceInfo with the
 * EditorShowState model. Both are listed as synchrony events, and the main-thread and worker
 * arrays are empty. When a LoadState is added while initStates holds IS_READY, loadSourceInfo runs
 * at once on the adding thread.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.events.$EventCall_EditorShowState_IS_READY;
import ly.img.android.events.$EventCall_LoadSettings_SOURCE;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

@Deprecated
public class $LoadState_EventAccessor extends $EventSet implements $EventCall_EditorShowState_IS_READY.Synchrony<LoadState>, $EventCall_LoadSettings_SOURCE.Synchrony<LoadState> {
    private static final String[] synchronyEventNames = new String[]{"EditorShowState.IS_READY", "LoadSettings.SOURCE"};
    private static final String[] mainThreadEventNames = new String[0];
    private static final String[] workerThreadEventNames = new String[0];

    @Override
    public synchronized void add(Object o) {
        LoadState object = (LoadState) o;
        super.add(object);
        // Only IS_READY is checked here: LoadSettings.SOURCE in initStates alone does not run
        // loadSourceInfo on add, although its event callback does.
        if (initStates.contains("EditorShowState.IS_READY")) {
            object.loadSourceInfo(getStateModel(EditorShowState.class));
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

    @Override
    public void $callEvent_EditorShowState_IS_READY(LoadState object, boolean isRevert) {
        // Neither handler reads isRevert.
        object.loadSourceInfo(getStateModel(EditorShowState.class));
    }

    @Override
    public void $callEvent_LoadSettings_SOURCE(LoadState object, boolean isRevert) {
        object.loadSourceInfo(getStateModel(EditorShowState.class));
    }
}
