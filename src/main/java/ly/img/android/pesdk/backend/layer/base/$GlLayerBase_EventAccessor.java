/*
 * Delivers the EditorShowState.TRANSFORMATION event to GlLayerBase objects on the main thread. add
 * registers an object, and if initStates already holds that event name, it posts one immediate
 * callback so the object starts with the current world transformation. Later changes arrive
 * through the $callEvent method. The three name arrays tell the event set which thread each event
 * is delivered on.
 */
package ly.img.android.pesdk.backend.layer.base;

import ly.img.android.events.$EventCall_EditorShowState_TRANSFORMATION;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

@Deprecated
public class $GlLayerBase_EventAccessor extends $EventSet implements $EventCall_EditorShowState_TRANSFORMATION.MainThread<GlLayerBase> {

    private static final String[] synchronyEventNames = {};
    /**
     * This is the only event the set handles, and it is listed for main-thread delivery to match
     * the MainThread interface implemented above.
     */
    private static final String[] mainThreadEventNames = {"EditorShowState.TRANSFORMATION"};
    private static final String[] workerThreadEventNames = {};

    @Override
    public synchronized void add(Object rawObject) {

        GlLayerBase object = (GlLayerBase)rawObject;
        super.add(object);

        // Replays the event for objects added after it fired, so a new layer does not wait for the
        // next transformation change.
        if (initStates.contains("EditorShowState.TRANSFORMATION")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onWorldTransformationChanged(getStateModel(EditorShowState.class));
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



    @Override
    public void $callEvent_EditorShowState_TRANSFORMATION_MAIN_TREAD(GlLayerBase object, boolean revertEnabled) {
        object.onWorldTransformationChanged(getStateModel(EditorShowState.class));
    }

}
