/*
 * Routes the IMAGE_RECT and CHANGE_SIZE events of EditorShowState to
 * LayerListSettings.setImageRect, passing the EditorShowState model, through main-thread callbacks
 * in both cases. Only the main-thread name array is filled, matching the implemented interfaces,
 * which are main-thread only. When an object is added while initStates holds either event, add
 * runs the same setImageRect.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.events.$EventCall_EditorShowState_CHANGE_SIZE;
import ly.img.android.events.$EventCall_EditorShowState_IMAGE_RECT;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

@Deprecated
public class $LayerListSettings_EventAccessor extends $EventSet implements $EventCall_EditorShowState_IMAGE_RECT.MainThread<LayerListSettings>, $EventCall_EditorShowState_CHANGE_SIZE.MainThread<LayerListSettings> {
    private static final String[] synchronyEventNames = new String[0];
    private static final String[] mainThreadEventNames = new String[]{"EditorShowState.IMAGE_RECT", "EditorShowState.CHANGE_SIZE"};
    private static final String[] workerThreadEventNames = new String[0];

    @Override
    public synchronized void add(Object o) {
        LayerListSettings object = (LayerListSettings) o;
        super.add(object);
        if (initStates.contains("EditorShowState.IMAGE_RECT") || initStates.contains("EditorShowState.CHANGE_SIZE")) {
            // Posted with runOnMainThread instead of being called on the adding thread, which
            // keeps this path on the main thread like the two callbacks.
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.setImageRect(getStateModel(EditorShowState.class));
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

    /**
     * Both events lead to the same call, and isRevert is not read.
     */
    @Override
    public void $callEvent_EditorShowState_IMAGE_RECT_MAIN_TREAD(LayerListSettings object, boolean isRevert) {
        object.setImageRect(getStateModel(EditorShowState.class));
    }

    @Override
    public void $callEvent_EditorShowState_CHANGE_SIZE_MAIN_TREAD(LayerListSettings object, boolean isRevert) {
        object.setImageRect(getStateModel(EditorShowState.class));
    }
}
