package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Loading this class registers one shared instance under "AbstractSaveSettings.OUTPUT_URI".
 */
@SuppressWarnings({"ClassExplicitlyAnnotation", "deprecation"})
public class $EventCall_AbstractSaveSettings_OUTPUT_URI implements EventCall {

    static {
        // The dispatcher looks events up by this exact string.
        ImglyEventDispatcher.eventInterfaces.put("AbstractSaveSettings.OUTPUT_URI", new $EventCall_AbstractSaveSettings_OUTPUT_URI());
    }

    public $EventCall_AbstractSaveSettings_OUTPUT_URI() {
    }

    /**
     * Is called from the State-Object to notify the callback about an update in the given State- and EventSet-Object.
     *
     * @param eventSet The EventSetObject that have sent the generated Events.
     */
    @Override
    public void call(final EventSetInterface eventSet, boolean isRevert) {
        // Nothing is dispatched when the read lock cannot be taken.
        if (eventSet.readLock()) {
            try {
                // Callbacks are read in index order until the set returns null.
                int index = 0;
                Object callback;
                while ((callback = eventSet.get(index++)) != null) {
                    ((Synchrony) eventSet).$callEvent_AbstractSaveSettings_OUTPUT_URI(callback, isRevert);
                }
            } finally {
                // Unlocking in finally keeps the set usable after a callback throws.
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
        // The set must implement MainThread, otherwise the cast throws.
        if (eventSet.readLock()) {
            try {
                int index = 0;
                Object callback;
                while ((callback = eventSet.get(index++)) != null) {
                    ((MainThread) eventSet).$callEvent_AbstractSaveSettings_OUTPUT_URI_MAIN_TREAD(callback, isRevert);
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
        // The set must implement WorkerThread, otherwise the cast throws.
        if (eventSet.readLock()) {
            try {
                int index = 0;
                Object callback;
                while ((callback = eventSet.get(index++)) != null) {
                    ((WorkerThread) eventSet).$callEvent_AbstractSaveSettings_OUTPUT_URI_WORKER_THREAD(callback, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    // Direct dispatch hook; each callback gets the same isRevert flag.
    public interface Synchrony<T> {
        /**
         * This Event was called if the value that tag to the event {@link AbstractSaveSettings#OUTPUT_URI} change.
         */
        void $callEvent_AbstractSaveSettings_OUTPUT_URI(T callback, boolean isRevert);
    }

    public interface MainThread<T> {
        /**
         * This Event was called if the value that tag to the event {@link AbstractSaveSettings#OUTPUT_URI} change.
         */
        void $callEvent_AbstractSaveSettings_OUTPUT_URI_MAIN_TREAD(T callback, boolean isRevert);
    }

    public interface WorkerThread<T> {
        /**
         * This Event was called if the value that tag to the event {@link AbstractSaveSettings#OUTPUT_URI} change.
         */
        void $callEvent_AbstractSaveSettings_OUTPUT_URI_WORKER_THREAD(T callback, boolean isRevert);
    }
}
