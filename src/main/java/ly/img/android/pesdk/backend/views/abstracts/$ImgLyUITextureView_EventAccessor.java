/*
 * Connects ImgLyUITextureView instances to the EditorShowState.RESUME event by calling their
 * onEditorResume method. RESUME is its only synchronous event, and it names no events for the main
 * or worker thread.
 */
package ly.img.android.pesdk.backend.views.abstracts;

import ly.img.android.events.$EventCall_EditorShowState_RESUME;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

@Deprecated
public class $ImgLyUITextureView_EventAccessor extends $EventSet implements $EventCall_EditorShowState_RESUME.Synchrony<ImgLyUITextureView> {
    private final static String[] synchronyEventNames = new String[]{"EditorShowState.RESUME"};
    private static final String[] mainThreadEventNames = new String[0];
    private static final String[] workerThreadEventNames = new String[0];

    @Override
    public synchronized void add(Object o) {
        ImgLyUITextureView object = (ImgLyUITextureView) o;
        super.add(object);
        // A view added after RESUME is already among the inherited init states gets the call at
        // once instead of missing it.
        if (initStates.contains("EditorShowState.RESUME")) {
            object.onEditorResume$pesdk_backend_core_release();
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
    public void $callEvent_EditorShowState_RESUME(ImgLyUITextureView object, boolean isRevert) {
        object.onEditorResume$pesdk_backend_core_release();
    }
}
