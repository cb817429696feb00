/*
 * Connects GLSurfaceView instances to the pause and resume events of the editor show state. Both
 * events are delivered synchronously, to onPauseEvent and onResumeEvent, and no main-thread or
 * worker-thread events are declared.
 */
package ly.img.android.opengl.egl;

import ly.img.android.events.$EventCall_EditorShowState_PAUSE;
import ly.img.android.events.$EventCall_EditorShowState_RESUME;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

@Deprecated
public class $GLSurfaceView_EventAccessor extends $EventSet implements $EventCall_EditorShowState_PAUSE.Synchrony<GLSurfaceView>, $EventCall_EditorShowState_RESUME.Synchrony<GLSurfaceView> {
    /**
     * Matches the names under which the call classes register, such as "EditorShowState.RESUME".
     */
    private final static String[] synchronyEventNames = new String[]{"EditorShowState.PAUSE", "EditorShowState.RESUME"};
    private static final String[] mainThreadEventNames = new String[0];
    private static final String[] workerThreadEventNames = new String[0];

    @Override
    public synchronized void add(Object o) {
        // Anything other than a GLSurfaceView fails here with a ClassCastException.
        GLSurfaceView object = (GLSurfaceView) o;
        super.add(object);
        // Only the resume is replayed for a view added late; a pause is a pulse.
        if (initStates.contains("EditorShowState.RESUME")) {
            // onResumeEvent calls render(true), so a view added after the resume queues a frame at
            // once.
            object.onResumeEvent();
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
    public void $callEvent_EditorShowState_PAUSE(GLSurfaceView object, boolean isRevert) {
        object.onPauseEvent();
    }

    @Override
    public void $callEvent_EditorShowState_RESUME(GLSurfaceView object, boolean isRevert) {
        object.onResumeEvent();
    }
}
