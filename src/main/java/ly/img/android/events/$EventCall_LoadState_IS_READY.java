/*
 * Fans out the "LoadState.IS_READY" event. A shared instance is put into
 * ImglyEventDispatcher.eventInterfaces when the class is initialized, and each dispatch method
 * reads the event set under its read lock, item by item, handing each item and the isRevert flag
 * to the set's own callback method.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_LoadState_IS_READY implements EventCall {
    static {
        ImglyEventDispatcher.eventInterfaces.put("LoadState.IS_READY", new $EventCall_LoadState_IS_READY());
    }

    @Override
    public void call(EventSetInterface eventSet, boolean isRevert) {
        int i = 0;
        // A false result skips the whole dispatch, including the unlock.
        if (eventSet.readLock()) {

            Object item;
            try {
                while ((item = eventSet.get(i++)) != null) {
                    ((Synchrony) eventSet).$callEvent_LoadState_IS_READY(item, isRevert);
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
                // The set is cast, not the item, so the set itself must implement MainThread.
                // Otherwise the first item triggers a ClassCastException inside the try, and the
                // lock is still released.
                while ((item = eventSet.get(i++)) != null) {
                    ((MainThread) eventSet).$callEvent_LoadState_IS_READY_MAIN_TREAD(item, isRevert);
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
                    ((WorkerThread) eventSet).$callEvent_LoadState_IS_READY_WORKER_THREAD(item, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_LoadState_IS_READY(T i, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_LoadState_IS_READY_MAIN_TREAD(T i, boolean isRevert);
    }

    /**
     * This is the callback target for callOnWorkerThread; like the other two, it receives the item
     * and the unchanged isRevert flag.
     */
    public interface WorkerThread<T> {
        void $callEvent_LoadState_IS_READY_WORKER_THREAD(T i, boolean isRevert);
    }
}
