/*
 * Delivers the EditorShowState.TRANSFORMATION event to UILayer objects. It is registered as a
 * synchrony event, so onTransformationUpdated runs on the dispatching thread without being posted
 * to the main thread. add also replays the current state once for each new object.
 */
package ly.img.android.pesdk.backend.layer.base;

import ly.img.android.events.$EventCall_EditorShowState_TRANSFORMATION;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

@Deprecated
public class $UILayer_EventAccessor extends $EventSet implements $EventCall_EditorShowState_TRANSFORMATION.Synchrony<UILayer> {

    private static final String[] synchronyEventNames = {"EditorShowState.TRANSFORMATION"};
    private static final String[] mainThreadEventNames = {};
    private static final String[] workerThreadEventNames = {};

    @Override
    public synchronized void add(Object rawObject) {

        UILayer object = (UILayer)rawObject;
        super.add(object);

        // Runs directly on the thread calling add, while this synchronized method still holds the
        // set's lock.
        if (initStates.contains("EditorShowState.TRANSFORMATION")) {
            object.onTransformationUpdated(getStateModel(EditorShowState.class));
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
    public void $callEvent_EditorShowState_TRANSFORMATION(UILayer object, boolean revertEnabled) {
        object.onTransformationUpdated(getStateModel(EditorShowState.class));
    }
}
