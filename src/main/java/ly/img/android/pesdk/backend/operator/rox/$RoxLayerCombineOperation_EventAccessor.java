/*
 * Connects five event names to the layer combine operation, each by calling its flagAsDirty, so a
 * change to the layer list, to either preview dirty flag, to the canvas mode or to the rotation
 * marks it for rendering again. The revert flag is ignored, and every event is listed as
 * synchrony, with none for the main or worker thread.
 */
package ly.img.android.pesdk.backend.operator.rox;

import ly.img.android.events.$EventCall_EditorShowState_PREVIEW_DIRTY;
import ly.img.android.events.$EventCall_LayerListSettings_PREVIEW_DIRTY;
import ly.img.android.events.$EventCall_LayerListSettings_LAYER_LIST;
import ly.img.android.events.$EventCall_EditorShowState_CANVAS_MODE;
import ly.img.android.events.$EventCall_TransformSettings_ROTATION;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

/**
 * Accessor that flags the layer combine operation dirty when the layers, the canvas mode or the rotation change.
 */
@Deprecated
public class $RoxLayerCombineOperation_EventAccessor extends $EventSet implements $EventCall_EditorShowState_PREVIEW_DIRTY.Synchrony<RoxLayerCombineOperation>, $EventCall_LayerListSettings_PREVIEW_DIRTY.Synchrony<RoxLayerCombineOperation>, $EventCall_LayerListSettings_LAYER_LIST.Synchrony<RoxLayerCombineOperation>, $EventCall_EditorShowState_CANVAS_MODE.Synchrony<RoxLayerCombineOperation>, $EventCall_TransformSettings_ROTATION.Synchrony<RoxLayerCombineOperation> {
    /**
     * "TransformSettings.ROTATION" equals TransformSettings.Event.ROTATION; the two PREVIEW_DIRTY
     * names differ only by their class prefix, so each needs its own entry and its own call
     * method.
     */
    private static final String[] synchronyEventNames = new String[]{"EditorShowState.PREVIEW_DIRTY", "LayerListSettings.PREVIEW_DIRTY", "LayerListSettings.LAYER_LIST", "EditorShowState.CANVAS_MODE", "TransformSettings.ROTATION"};
    private static final String[] mainThreadEventNames = new String[0];
    private static final String[] workerThreadEventNames = new String[0];

    @Override
    public synchronized void add(Object o) {
        // The cast makes adding any object that is not a RoxLayerCombineOperation fail with a
        // ClassCastException.
        super.add((RoxLayerCombineOperation) o);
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
    public void $callEvent_EditorShowState_PREVIEW_DIRTY(RoxLayerCombineOperation object, boolean isRevert) {
        object.flagAsDirty();
    }

    @Override
    public void $callEvent_LayerListSettings_PREVIEW_DIRTY(RoxLayerCombineOperation object, boolean isRevert) {
        object.flagAsDirty();
    }

    @Override
    public void $callEvent_LayerListSettings_LAYER_LIST(RoxLayerCombineOperation object, boolean isRevert) {
        object.flagAsDirty();
    }

    @Override
    public void $callEvent_EditorShowState_CANVAS_MODE(RoxLayerCombineOperation object, boolean isRevert) {
        object.flagAsDirty();
    }

    /**
     * TransformSettings names ROTATION as the change event of its rotation value, so turning the
     * image reaches this operation.
     */
    @Override
    public void $callEvent_TransformSettings_ROTATION(RoxLayerCombineOperation object, boolean isRevert) {
        object.flagAsDirty();
    }
}
