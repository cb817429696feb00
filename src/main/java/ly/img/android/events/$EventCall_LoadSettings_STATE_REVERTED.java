/*
 * Dispatches the "LoadSettings.STATE_REVERTED" event to each item an event set yields, after
 * registering an instance in the dispatcher's key table. Every dispatch method guards the walk
 * with readLock and readUnlock, and differs from the others only in the nested interface it casts
 * the set to and the callback it calls.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_LoadSettings_STATE_REVERTED implements EventCall {
    static {
        ImglyEventDispatcher.eventInterfaces.put("LoadSettings.STATE_REVERTED", new $EventCall_LoadSettings_STATE_REVERTED());
    }

    @Override
    public void call(EventSetInterface eventSet, boolean isRevert) {
        int i = 0;
        if (eventSet.readLock()) {

            Object item;
            try {
                // get(0), get(1), and so on are read until the first null, so if get(1) returns
                // null, nothing from index 2 on is visited.
                while ((item = eventSet.get(i++)) != null) {
                    ((Synchrony) eventSet).$callEvent_LoadSettings_STATE_REVERTED(item, isRevert);
                }
            } finally {
                // This runs whether the loop ends normally or a callback throws, so once the read
                // lock is taken it is always released.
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
                while ((item = eventSet.get(i++)) != null) {
                    ((MainThread) eventSet).$callEvent_LoadSettings_STATE_REVERTED_MAIN_TREAD(item, isRevert);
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
                while ((item = eventSet.get(i++)) != null) {
                    ((WorkerThread) eventSet).$callEvent_LoadSettings_STATE_REVERTED_WORKER_THREAD(item, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    /**
     * The event set must implement this interface for call to work; call uses the raw type, so T
     * is not checked.
     */
    public interface Synchrony<T> {
        void $callEvent_LoadSettings_STATE_REVERTED(T i, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_LoadSettings_STATE_REVERTED_MAIN_TREAD(T i, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_LoadSettings_STATE_REVERTED_WORKER_THREAD(T i, boolean isRevert);
    }
}
