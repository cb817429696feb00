/*
 * Routes EditorSaveState.EXPORT_START, its only synchrony event, to VideoState.onStartExport; the
 * main-thread and worker arrays are empty. add only casts and registers the object. Unlike the
 * accessors that check initStates, it runs nothing at the moment of adding.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.events.$EventCall_EditorSaveState_EXPORT_START;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

@Deprecated
public class $VideoState_EventAccessor extends $EventSet implements $EventCall_EditorSaveState_EXPORT_START.Synchrony<VideoState> {
    private static final String[] synchronyEventNames = new String[]{"EditorSaveState.EXPORT_START"};
    private static final String[] mainThreadEventNames = new String[0];
    private static final String[] workerThreadEventNames = new String[0];

    @Override
    public synchronized void add(Object o) {
        super.add((VideoState) o);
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
     * isRevert is not read.
     */
    @Override
    public void $callEvent_EditorSaveState_EXPORT_START(VideoState object, boolean isRevert) {
        object.onStartExport();
    }
}
