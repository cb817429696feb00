/*
 * Routes one settings event, LoadState.SOURCE_INFO, to RoxLoadOperation. The three name arrays
 * tell the event set which events each thread delivers, and only the worker-thread array is
 * filled, so uploadImageToTexture runs off the main thread for the operation passed in.
 */
package ly.img.android.pesdk.backend.operator.rox;

import ly.img.android.events.$EventCall_LoadState_SOURCE_INFO;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

/**
 * Accessor that uploads the loaded source into the load operation's texture on a worker thread.
 */
@Deprecated
public class $RoxLoadOperation_EventAccessor extends $EventSet implements $EventCall_LoadState_SOURCE_INFO.WorkerThread<RoxLoadOperation> {
    private static final String[] synchronyEventNames = new String[0];
    private static final String[] mainThreadEventNames = new String[0];
    private static final String[] workerThreadEventNames = new String[]{"LoadState.SOURCE_INFO"};

    @Override
    public synchronized void add(Object o) {
        // The cast makes add throw ClassCastException for anything but a RoxLoadOperation, which
        // keeps the typed callback below valid.
        super.add((RoxLoadOperation) o);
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
    public void $callEvent_LoadState_SOURCE_INFO_WORKER_THREAD(RoxLoadOperation object, boolean isRevert) {
        object.uploadImageToTexture();
    }
}
