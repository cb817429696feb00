package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Loading this class registers one shared instance under "ColorPipetteState.POSITION".
 */
@SuppressWarnings({"ClassExplicitlyAnnotation", "deprecation"})
public class $EventCall_ColorPipetteState_POSITION implements EventCall {

    static {
        // The dispatcher finds this call only through this exact string.
        ImglyEventDispatcher.eventInterfaces.put("ColorPipetteState.POSITION", new $EventCall_ColorPipetteState_POSITION());
    }

    public $EventCall_ColorPipetteState_POSITION() {
    }

    /**
     * Is called from the State-Object to notify the callback about an update in the given State- and EventSet-Object.
     *
     * @param eventSet The EventSetObject that have sent the generated Events.
     */
    @Override
    public void call(final EventSetInterface eventSet, boolean isRevert) {
        // Without the read lock no callback is invoked.
        if (eventSet.readLock()) {
            try {
                // Callbacks are taken in index order and the loop ends at the first null.
                int index = 0;
                Object callback;
                while ((callback = eventSet.get(index++)) != null) {
                    ((Synchrony) eventSet).$callEvent_ColorPipetteState_POSITION(callback, isRevert);
                }
            } finally {
                // The finally block keeps the lock from staying held after an exception.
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
        // The set must implement MainThread, or the cast throws.
        if (eventSet.readLock()) {
            try {
                int index = 0;
                Object callback;
                while ((callback = eventSet.get(index++)) != null) {
                    ((MainThread) eventSet).$callEvent_ColorPipetteState_POSITION_MAIN_TREAD(callback, isRevert);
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
        // The set must implement WorkerThread, or the cast throws.
        if (eventSet.readLock()) {
            try {
                int index = 0;
                Object callback;
                while ((callback = eventSet.get(index++)) != null) {
                    ((WorkerThread) eventSet).$callEvent_ColorPipetteState_POSITION_WORKER_THREAD(callback, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    // Direct dispatch hook; isRevert is forwarded as given.
    public interface Synchrony<T> {
        /**
         * This Event was called if the value that tag to the event {@link ColorPipetteState#POSITION} change.
         */
        void $callEvent_ColorPipetteState_POSITION(T callback, boolean isRevert);
    }

    public interface MainThread<T> {
        /**
         * This Event was called if the value that tag to the event {@link ColorPipetteState#POSITION} change.
         */
        void $callEvent_ColorPipetteState_POSITION_MAIN_TREAD(T callback, boolean isRevert);
    }

    public interface WorkerThread<T> {
        /**
         * This Event was called if the value that tag to the event {@link ColorPipetteState#POSITION} change.
         */
        void $callEvent_ColorPipetteState_POSITION_WORKER_THREAD(T callback, boolean isRevert);
    }
}
