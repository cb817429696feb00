package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Loading this class registers one shared instance under the event name
 * "AbstractSaveSettings.JPEG_QUALITY".
 */
@SuppressWarnings({"ClassExplicitlyAnnotation", "deprecation"})
public class $EventCall_AbstractSaveSettings_JPEG_QUALITY implements EventCall {

    static {
        // The key must match the event name string exactly, or the dispatcher will not find this
        // call.
        ImglyEventDispatcher.eventInterfaces.put("AbstractSaveSettings.JPEG_QUALITY", new $EventCall_AbstractSaveSettings_JPEG_QUALITY());
    }

    public $EventCall_AbstractSaveSettings_JPEG_QUALITY() {
    }

    /**
     * Is called from the State-Object to notify the callback about an update in the given State- and EventSet-Object.
     *
     * @param eventSet The EventSetObject that have sent the generated Events.
     */
    @Override
    public void call(final EventSetInterface eventSet, boolean isRevert) {
        // If the read lock is not granted, no callback runs for this event.
        if (eventSet.readLock()) {
            try {
                // The loop walks callbacks from index 0 and stops at the first null, so no
                // callback after a null slot is reached.
                int index = 0;
                Object callback;
                while ((callback = eventSet.get(index++)) != null) {
                    ((Synchrony) eventSet).$callEvent_AbstractSaveSettings_JPEG_QUALITY(callback, isRevert);
                }
            } finally {
                // Released in finally so a throwing callback cannot leave the set locked.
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
        // Same walk as call, but the set must implement MainThread or the cast throws
        // ClassCastException.
        if (eventSet.readLock()) {
            try {
                int index = 0;
                Object callback;
                while ((callback = eventSet.get(index++)) != null) {
                    ((MainThread) eventSet).$callEvent_AbstractSaveSettings_JPEG_QUALITY_MAIN_TREAD(callback, isRevert);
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
        // Same walk again; the set must implement WorkerThread for this cast to succeed.
        if (eventSet.readLock()) {
            try {
                int index = 0;
                Object callback;
                while ((callback = eventSet.get(index++)) != null) {
                    ((WorkerThread) eventSet).$callEvent_AbstractSaveSettings_JPEG_QUALITY_WORKER_THREAD(callback, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    // Callback hook the event set implements for direct dispatch; isRevert is passed through
    // unchanged.
    public interface Synchrony<T> {
        /**
         * This Event was called if the value that tag to the event {@link AbstractSaveSettings#JPEG_QUALITY} change.
         */
        void $callEvent_AbstractSaveSettings_JPEG_QUALITY(T callback, boolean isRevert);
    }

    public interface MainThread<T> {
        /**
         * This Event was called if the value that tag to the event {@link AbstractSaveSettings#JPEG_QUALITY} change.
         */
        void $callEvent_AbstractSaveSettings_JPEG_QUALITY_MAIN_TREAD(T callback, boolean isRevert);
    }

    public interface WorkerThread<T> {
        /**
         * This Event was called if the value that tag to the event {@link AbstractSaveSettings#JPEG_QUALITY} change.
         */
        void $callEvent_AbstractSaveSettings_JPEG_QUALITY_WORKER_THREAD(T callback, boolean isRevert);
    }
}
