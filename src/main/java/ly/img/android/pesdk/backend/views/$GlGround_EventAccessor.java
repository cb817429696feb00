/*
 * Routes editor-state and layer-list events to GlGround views, each event name mapped to one view
 * method below. The three name arrays tell the event set which delivery interface each event uses:
 * three synchrony, four main-thread and no worker-thread events. When a view is added, add replays
 * the events already recorded in initStates that carry state. The view then starts with the
 * current background colour, resume state and transformation. Every callback ignores isRevert.
 */
package ly.img.android.pesdk.backend.views;

import ly.img.android.events.$EventCall_EditorShowState_PAUSE;
import ly.img.android.events.$EventCall_EditorShowState_RESUME;
import ly.img.android.events.$EventCall_EditorShowState_STAGE_OVERLAP;
import ly.img.android.events.$EventCall_EditorShowState_TRANSFORMATION;
import ly.img.android.events.$EventCall_EditorShowState_UI_OVERLAY_INVALID;
import ly.img.android.events.$EventCall_LayerListSettings_ADD_LAYER;
import ly.img.android.events.$EventCall_LayerListSettings_BACKGROUND_COLOR;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Accessor that delivers the background colour, the transformation, new layers, the stage overlap, overlay
 * redraws and pause/resume to a GlGround.
 */
@Deprecated
public class $GlGround_EventAccessor extends $EventSet implements $EventCall_LayerListSettings_BACKGROUND_COLOR.Synchrony<GlGround>, $EventCall_EditorShowState_PAUSE.Synchrony<GlGround>, $EventCall_EditorShowState_RESUME.Synchrony<GlGround>, $EventCall_EditorShowState_TRANSFORMATION.MainThread<GlGround>, $EventCall_LayerListSettings_ADD_LAYER.MainThread<GlGround>, $EventCall_EditorShowState_STAGE_OVERLAP.MainThread<GlGround>, $EventCall_EditorShowState_UI_OVERLAY_INVALID.MainThread<GlGround> {
    /**
     * These names must stay in step with the Synchrony interfaces this class implements and with
     * the handlers that have no suffix.
     */
    private static final String[] synchronyEventNames = new String[]{"LayerListSettings.BACKGROUND_COLOR", "EditorShowState.PAUSE", "EditorShowState.RESUME"};
    /**
     * These four names belong to the handlers with the _MAIN_TREAD suffix, which implement the
     * MainThread interfaces.
     */
    private static final String[] mainThreadEventNames = new String[]{"EditorShowState.TRANSFORMATION", "LayerListSettings.ADD_LAYER", "EditorShowState.STAGE_OVERLAP", "EditorShowState.UI_OVERLAY_INVALID"};
    /**
     * The array is empty, so no event here is handled on a worker thread.
     */
    private static final String[] workerThreadEventNames = new String[0];

    @Override
    public synchronized void add(Object o) {
        // Any object that is not a GlGround fails this cast with a ClassCastException before it
        // joins the set.
        GlGround object = (GlGround) o;
        // The view is registered before the replay, and synchronized keeps concurrent add calls
        // from interleaving their registration and replay.
        super.add(object);
        // Only states are replayed for a view added late; a pause, a new layer or a redraw request is a pulse.
        if (initStates.contains("LayerListSettings.BACKGROUND_COLOR")) {
            object.onSetBackgroundColor$pesdk_backend_core_release(getStateModel(LayerListSettings.class));
        }
        if (initStates.contains("EditorShowState.RESUME")) {
            object.onEditorResume();
        }
        if (initStates.contains("EditorShowState.TRANSFORMATION")) {
            // The transformation handler is a main-thread one, so its replay is posted to the main
            // thread, while the two replays above run on the caller's thread.
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onTransformationChanges(getStateModel(EditorShowState.class));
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
    public void $callEvent_LayerListSettings_BACKGROUND_COLOR(GlGround object, boolean isRevert) {
        // The handler reads the current LayerListSettings state model, not an event payload, so
        // add can replay it with the same call.
        object.onSetBackgroundColor$pesdk_backend_core_release(getStateModel(LayerListSettings.class));
    }

    @Override
    public void $callEvent_EditorShowState_PAUSE(GlGround object, boolean isRevert) {
        object.onEditorPause();
    }

    @Override
    public void $callEvent_EditorShowState_RESUME(GlGround object, boolean isRevert) {
        object.onEditorResume();
    }

    @Override
    public void $callEvent_EditorShowState_TRANSFORMATION_MAIN_TREAD(GlGround object, boolean isRevert) {
        object.onTransformationChanges(getStateModel(EditorShowState.class));
    }

    @Override
    public void $callEvent_LayerListSettings_ADD_LAYER_MAIN_TREAD(GlGround object, boolean isRevert) {
        object.onAttachLayer$pesdk_backend_core_release();
    }

    @Override
    public void $callEvent_EditorShowState_STAGE_OVERLAP_MAIN_TREAD(GlGround object, boolean isRevert) {
        object.updateStageOverlap();
    }

    @Override
    public void $callEvent_EditorShowState_UI_OVERLAY_INVALID_MAIN_TREAD(GlGround object, boolean isRevert) {
        // A stale UI overlay needs only a redraw of the view.
        object.invalidate();
    }
}
