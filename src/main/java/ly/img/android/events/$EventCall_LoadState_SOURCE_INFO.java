/*
 * Delivers the "LoadState.SOURCE_INFO" event to the items of an event set, using a single instance
 * stored in ImglyEventDispatcher.eventInterfaces under that key. A dispatch succeeds only if
 * readLock grants access; the items are then read in index order and passed, together with
 * isRevert, to the callback that the set itself implements, and the lock is given back at the end.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_LoadState_SOURCE_INFO implements EventCall {
    static {
        // This runs once when the class is initialized, so the key is stored only after the class
        // is loaded.
        ImglyEventDispatcher.eventInterfaces.put("LoadState.SOURCE_INFO", new $EventCall_LoadState_SOURCE_INFO());
    }

    @Override
    public void call(EventSetInterface eventSet, boolean isRevert) {
        int i = 0;
        // When the lock is refused, the method returns without touching any item.
        if (eventSet.readLock()) {

            Object item;
            try {
                // i starts at 0 and is post-incremented, so three items followed by null produce
                // callbacks for indexes 0, 1 and 2 and a final read at 3.
                while ((item = eventSet.get(i++)) != null) {
                    ((Synchrony) eventSet).$callEvent_LoadState_SOURCE_INFO(item, isRevert);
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
                    ((MainThread) eventSet).$callEvent_LoadState_SOURCE_INFO_MAIN_TREAD(item, isRevert);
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
                    ((WorkerThread) eventSet).$callEvent_LoadState_SOURCE_INFO_WORKER_THREAD(item, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_LoadState_SOURCE_INFO(T i, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_LoadState_SOURCE_INFO_MAIN_TREAD(T i, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_LoadState_SOURCE_INFO_WORKER_THREAD(T i, boolean isRevert);
    }
}
