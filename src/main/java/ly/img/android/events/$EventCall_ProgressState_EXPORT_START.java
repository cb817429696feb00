/*
 * Relays the "ProgressState.EXPORT_START" event to every item an event set returns before its
 * first null, and stores an instance under that key in ImglyEventDispatcher.eventInterfaces. Each
 * dispatch method runs under the set's read lock and, for each item, calls the method of one
 * nested interface on the set itself with the item and isRevert.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_ProgressState_EXPORT_START implements EventCall {
    static {
        // This happens when the class is initialized; before that, nothing in this class adds the
        // key.
        ImglyEventDispatcher.eventInterfaces.put("ProgressState.EXPORT_START", new $EventCall_ProgressState_EXPORT_START());
    }

    @Override
    public void call(EventSetInterface eventSet, boolean isRevert) {
        int i = 0;
        // The whole walk depends on this returning true; otherwise no callback runs and readUnlock
        // is skipped.
        if (eventSet.readLock()) {

            Object item;
            try {
                while ((item = eventSet.get(i++)) != null) {
                    ((Synchrony) eventSet).$callEvent_ProgressState_EXPORT_START(item, isRevert);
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
                // The cast happens only when there is an item, so an empty set never needs to
                // implement MainThread.
                while ((item = eventSet.get(i++)) != null) {
                    ((MainThread) eventSet).$callEvent_ProgressState_EXPORT_START_MAIN_TREAD(item, isRevert);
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
                    ((WorkerThread) eventSet).$callEvent_ProgressState_EXPORT_START_WORKER_THREAD(item, isRevert);
                }
            } finally {
                // Lock release is guaranteed here once readLock has succeeded, whatever the
                // callbacks do.
                eventSet.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_ProgressState_EXPORT_START(T i, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_ProgressState_EXPORT_START_MAIN_TREAD(T i, boolean isRevert);
    }

    /**
     * callOnWorkerThread expects the event set to provide this method, called once per item.
     */
    public interface WorkerThread<T> {
        void $callEvent_ProgressState_EXPORT_START_WORKER_THREAD(T i, boolean isRevert);
    }
}
