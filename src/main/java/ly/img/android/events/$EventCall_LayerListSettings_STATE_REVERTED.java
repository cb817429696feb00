/*
 * Maps the key "LayerListSettings.STATE_REVERTED" to a dispatcher that hands one event to the
 * items of an event set. Each of the three methods takes the set's read lock, reads items from
 * index 0 until get returns null, passes each item with isRevert to a callback of one nested
 * interface, and then unlocks. The methods differ only in which interface the set is cast to, so
 * the set must implement that interface or the cast throws ClassCastException.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_LayerListSettings_STATE_REVERTED implements EventCall {
    static {
        ImglyEventDispatcher.eventInterfaces.put("LayerListSettings.STATE_REVERTED", new $EventCall_LayerListSettings_STATE_REVERTED());
    }

    @Override
    public void call(EventSetInterface eventSet, boolean isRevert) {
        int i = 0;
        // If readLock returns false, no callback runs and readUnlock is not called.
        if (eventSet.readLock()) {

            Object item;
            try {
                // With items a, b, then null, the callback runs for a and b and the loop stops at
                // index 2.
                while ((item = eventSet.get(i++)) != null) {
                    ((Synchrony) eventSet).$callEvent_LayerListSettings_STATE_REVERTED(item, isRevert);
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
                while ((item = eventSet.get(i++)) != null) {
                    ((MainThread) eventSet).$callEvent_LayerListSettings_STATE_REVERTED_MAIN_TREAD(item, isRevert);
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
                    ((WorkerThread) eventSet).$callEvent_LayerListSettings_STATE_REVERTED_WORKER_THREAD(item, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_LayerListSettings_STATE_REVERTED(T i, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_LayerListSettings_STATE_REVERTED_MAIN_TREAD(T i, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_LayerListSettings_STATE_REVERTED_WORKER_THREAD(T i, boolean isRevert);
    }
}
