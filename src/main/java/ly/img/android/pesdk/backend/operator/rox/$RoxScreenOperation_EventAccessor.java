/*
 * Routes two events, ColorPipetteState.POSITION and EditorShowState.TRANSFORMATION, to
 * RoxScreenOperation in the synchrony list, while the main-thread and worker-thread lists stay
 * empty. Both callbacks end in flagAsDirty, so a pipette move or a change of the view
 * transformation marks the operation to be rendered again.
 */
package ly.img.android.pesdk.backend.operator.rox;

import ly.img.android.events.$EventCall_ColorPipetteState_POSITION;
import ly.img.android.events.$EventCall_EditorShowState_TRANSFORMATION;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

/**
 * Accessor that flags the screen operation dirty when the colour pipette moves or the view transformation changes.
 */
@Deprecated
public class $RoxScreenOperation_EventAccessor extends $EventSet implements $EventCall_ColorPipetteState_POSITION.Synchrony<RoxScreenOperation>, $EventCall_EditorShowState_TRANSFORMATION.Synchrony<RoxScreenOperation> {
    private static final String[] synchronyEventNames = new String[]{"ColorPipetteState.POSITION", "EditorShowState.TRANSFORMATION"};
    private static final String[] mainThreadEventNames = new String[0];
    private static final String[] workerThreadEventNames = new String[0];

    @Override
    public synchronized void add(Object o) {
        // The cast rejects any other type with ClassCastException, so both callbacks can take a
        // RoxScreenOperation.
        super.add((RoxScreenOperation) o);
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
    public void $callEvent_ColorPipetteState_POSITION(RoxScreenOperation object, boolean isRevert) {
        object.flagAsDirty();
    }

    @Override
    public void $callEvent_EditorShowState_TRANSFORMATION(RoxScreenOperation object, boolean isRevert) {
        // isRevert is not read: a transformation that is undone marks the operation dirty the same
        // way as one that is applied.
        object.flagAsDirty();
    }
}
