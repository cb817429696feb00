/*
 * Delivers the EditorShowState transformation event to TransformUILayer objects. The add method
 * registers a layer and, when that event is among initStates, hands it the current EditorShowState
 * at once. Later events arrive through $callEvent_EditorShowState_TRANSFORMATION, which makes the
 * same call. The event is listed only under the synchrony names, with none for the main or worker
 * thread.
 */
package ly.img.android.pesdk.backend.layer;

import ly.img.android.events.$EventCall_EditorShowState_TRANSFORMATION;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

/**
 * Accessor that delivers the editor's transformation state to a TransformUILayer.
 */
@Deprecated
public class $TransformUILayer_EventAccessor extends $EventSet implements $EventCall_EditorShowState_TRANSFORMATION.Synchrony<TransformUILayer> {
    private static final String[] synchronyEventNames = new String[]{"EditorShowState.TRANSFORMATION"};
    private static final String[] mainThreadEventNames = new String[0];
    private static final String[] workerThreadEventNames = new String[0];

    @Override
    public synchronized void add(Object o) {
        // The cast throws ClassCastException for anything but a TransformUILayer.
        TransformUILayer object = (TransformUILayer) o;
        super.add(object);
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
    public void $callEvent_EditorShowState_TRANSFORMATION(TransformUILayer object, boolean isRevert) {
        object.onTransformationUpdated(getStateModel(EditorShowState.class));
    }
}
