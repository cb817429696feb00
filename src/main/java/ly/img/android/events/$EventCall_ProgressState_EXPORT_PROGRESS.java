/*
 * Registers a dispatcher for the "ProgressState.EXPORT_PROGRESS" event and relays each dispatch to
 * the items of the given event set. Every method follows one order: readLock, then get at index 0,
 * 1, 2 and onward until null, calling the set's matching callback with each item and isRevert,
 * then readUnlock. The set must implement whichever nested interface the chosen method casts to.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_ProgressState_EXPORT_PROGRESS implements EventCall {
    static {
        // This runs once at class initialization and stores the shared instance under the key.
        ImglyEventDispatcher.eventInterfaces.put("ProgressState.EXPORT_PROGRESS", new $EventCall_ProgressState_EXPORT_PROGRESS());
    }

    @Override
    public void call(EventSetInterface eventSet, boolean isRevert) {
        int i = 0;
        // If access is denied, the method returns without dispatching and without unlocking.
        if (eventSet.readLock()) {

            Object item;
            try {
                while ((item = eventSet.get(i++)) != null) {
                    ((Synchrony) eventSet).$callEvent_ProgressState_EXPORT_PROGRESS(item, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface eventSet, boolean isRevert) {
        int i = 0;
        if (eventSet.readLock()) {

            Object item;
            try {
                // Items x, y, null yield two callbacks, for x and then y, both with the same
                // isRevert value.
                while ((item = eventSet.get(i++)) != null) {
                    ((MainThread) eventSet).$callEvent_ProgressState_EXPORT_PROGRESS_MAIN_TREAD(item, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    @Override
    public void callOnWorkerThread(EventSetInterface eventSet, boolean isRevert) {
        int i = 0;
        if (eventSet.readLock()) {

            Object item;
            try {
                // An exception from this callback ends the loop early, but the finally block still
                // unlocks.
                while ((item = eventSet.get(i++)) != null) {
                    ((WorkerThread) eventSet).$callEvent_ProgressState_EXPORT_PROGRESS_WORKER_THREAD(item, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    /**
     * call casts the event set to this raw interface, so the item's type is not checked.
     */
    public interface Synchrony<T> {
        void $callEvent_ProgressState_EXPORT_PROGRESS(T i, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_ProgressState_EXPORT_PROGRESS_MAIN_TREAD(T i, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_ProgressState_EXPORT_PROGRESS_WORKER_THREAD(T i, boolean isRevert);
    }
}
