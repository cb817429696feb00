/*
 * Connects two event names to the crop mask operation: when a TransformSettings aspect change or
 * an EditorShowState edit mode change is triggered, each registered RoxCropMaskOperation gets
 * flagAsDirty, whether or not the event comes from a revert. The StateHandler picks this accessor
 * from the accessor map by the nearest class in a listener's class chain.
 */
package ly.img.android.pesdk.backend.operator.rox;

import ly.img.android.events.$EventCall_TransformSettings_ASPECT;
import ly.img.android.events.$EventCall_EditorShowState_EDIT_MODE;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

/**
 * Accessor that flags the crop mask operation dirty when the crop aspect or the edit mode changes.
 */
@Deprecated
public class $RoxCropMaskOperation_EventAccessor extends $EventSet implements $EventCall_TransformSettings_ASPECT.Synchrony<RoxCropMaskOperation>, $EventCall_EditorShowState_EDIT_MODE.Synchrony<RoxCropMaskOperation> {
    /**
     * These strings must equal the dispatched event names, e.g. TransformSettings.Event.ASPECT
     * builds "TransformSettings.ASPECT".
     */
    private static final String[] synchronyEventNames = new String[]{"TransformSettings.ASPECT", "EditorShowState.EDIT_MODE"};
    private static final String[] mainThreadEventNames = new String[0];
    private static final String[] workerThreadEventNames = new String[0];

    @Override
    public synchronized void add(Object o) {
        // The cast makes adding any object that is not a RoxCropMaskOperation fail with a
        // ClassCastException.
        super.add((RoxCropMaskOperation) o);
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
    public void $callEvent_TransformSettings_ASPECT(RoxCropMaskOperation object, boolean isRevert) {
        object.flagAsDirty();
    }

    @Override
    public void $callEvent_EditorShowState_EDIT_MODE(RoxCropMaskOperation object, boolean isRevert) {
        object.flagAsDirty();
    }
}
