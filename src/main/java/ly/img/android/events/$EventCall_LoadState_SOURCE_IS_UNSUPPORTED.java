/*
 * Forwards the "LoadState.SOURCE_IS_UNSUPPORTED" event to the items of an event set and registers
 * a shared instance under that key in ImglyEventDispatcher.eventInterfaces. Each of the three
 * dispatch methods holds the set's read lock while it fetches items by index until null and calls
 * one nested interface's method on the set for each of them; they differ only in that interface
 * and method.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_LoadState_SOURCE_IS_UNSUPPORTED implements EventCall {
    static {
        // This executes once, when the class is first initialized.
        ImglyEventDispatcher.eventInterfaces.put("LoadState.SOURCE_IS_UNSUPPORTED", new $EventCall_LoadState_SOURCE_IS_UNSUPPORTED());
    }

    @Override
    public void call(EventSetInterface eventSet, boolean isRevert) {
        int i = 0;
        // A refused lock turns the call into a no-op: no cast, no callback, no unlock.
        if (eventSet.readLock()) {

            Object item;
            try {
                while ((item = eventSet.get(i++)) != null) {
                    ((Synchrony) eventSet).$callEvent_LoadState_SOURCE_IS_UNSUPPORTED(item, isRevert);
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
                // Each call passes isRevert through unchanged. For items p and q and then null,
                // the callback gets (p, isRevert) and then (q, isRevert).
                while ((item = eventSet.get(i++)) != null) {
                    ((MainThread) eventSet).$callEvent_LoadState_SOURCE_IS_UNSUPPORTED_MAIN_TREAD(item, isRevert);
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
                    ((WorkerThread) eventSet).$callEvent_LoadState_SOURCE_IS_UNSUPPORTED_WORKER_THREAD(item, isRevert);
                }
            } finally {
                // Releasing the lock in finally keeps it balanced with the successful readLock,
                // even if a callback or the cast throws.
                eventSet.readUnlock();
            }
        }
    }

    /**
     * This is the callback that call needs on the event set; without it the cast fails at the
     * first item.
     */
    public interface Synchrony<T> {
        void $callEvent_LoadState_SOURCE_IS_UNSUPPORTED(T i, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_LoadState_SOURCE_IS_UNSUPPORTED_MAIN_TREAD(T i, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_LoadState_SOURCE_IS_UNSUPPORTED_WORKER_THREAD(T i, boolean isRevert);
    }
}
