package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Loading this class registers one shared instance under "ColorPipetteState.COLOR".
 */
@SuppressWarnings({"ClassExplicitlyAnnotation", "deprecation"})
public class $EventCall_ColorPipetteState_COLOR implements EventCall {

    static {
        // The string key must match the event name exactly for lookup to succeed.
        ImglyEventDispatcher.eventInterfaces.put("ColorPipetteState.COLOR", new $EventCall_ColorPipetteState_COLOR());
    }

    public $EventCall_ColorPipetteState_COLOR() {
    }

    /**
     * Is called from the State-Object to notify the callback about an update in the given State- and EventSet-Object.
     *
     * @param eventSet The EventSetObject that have sent the generated Events.
     */
    @Override
    public void call(final EventSetInterface eventSet, boolean isRevert) {
        // A refused read lock means this event is skipped for every callback.
        if (eventSet.readLock()) {
            try {
                // The first null returned ends the walk over callbacks.
                int index = 0;
                Object callback;
                while ((callback = eventSet.get(index++)) != null) {
                    ((Synchrony) eventSet).$callEvent_ColorPipetteState_COLOR(callback, isRevert);
                }
            } finally {
                // Unlocking in finally runs even if a callback throws.
                eventSet.readUnlock();
            }
        }
    }

    /**
     * Is called from the State-Object to notify the callback about an update in the given State- and EventSet-Object on the main thread.
     *
     * @param eventSet The EventSetObject that have sent the generated Events.
     */
    @Override
    public void callInMainThread(final EventSetInterface eventSet, boolean isRevert) {
        // The set must implement MainThread, or the cast fails at runtime.
        if (eventSet.readLock()) {
            try {
                int index = 0;
                Object callback;
                while ((callback = eventSet.get(index++)) != null) {
                    ((MainThread) eventSet).$callEvent_ColorPipetteState_COLOR_MAIN_TREAD(callback, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    /**
     * Is called from the State-Object to notify the callback about an update in the given State- and EventSet-Object on the worker thread.
     *
     * @param eventSet The EventSetObject that have sent the generated Events.
     */
    @Override
    public void callOnWorkerThread(final EventSetInterface eventSet, boolean isRevert) {
        // The set must implement WorkerThread, or the cast fails at runtime.
        if (eventSet.readLock()) {
            try {
                int index = 0;
                Object callback;
                while ((callback = eventSet.get(index++)) != null) {
                    ((WorkerThread) eventSet).$callEvent_ColorPipetteState_COLOR_WORKER_THREAD(callback, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    // Direct dispatch hook called once per registered callback.
    public interface Synchrony<T> {
        /**
         * This Event was called if the value that tag to the event {@link ColorPipetteState#COLOR} change.
         */
        void $callEvent_ColorPipetteState_COLOR(T callback, boolean isRevert);
    }

    public interface MainThread<T> {
        /**
         * This Event was called if the value that tag to the event {@link ColorPipetteState#COLOR} change.
         */
        void $callEvent_ColorPipetteState_COLOR_MAIN_TREAD(T callback, boolean isRevert);
    }

    public interface WorkerThread<T> {
        /**
         * This Event was called if the value that tag to the event {@link ColorPipetteState#COLOR} change.
         */
        void $callEvent_ColorPipetteState_COLOR_WORKER_THREAD(T callback, boolean isRevert);
    }
}
