/*
 * Iterates the entries of an event set while holding its read lock and calls, for each entry, a
 * method on the event set with that entry and the revert flag. That method comes from one of three
 * nested interfaces, one per dispatch variant. Apart from the interface chosen, call,
 * callInMainThread and callOnWorkerThread behave the same and run on the caller's thread.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Dispatches the "EditorShowState.CANCELED_LAYER_EVENT" event to the entries of an event set,
 * synchronously, on the main thread or on a worker thread.
 */
public class $EventCall_EditorShowState_CANCELED_LAYER_EVENT implements EventCall {

    /**
     * Registers this call in {@link ImglyEventDispatcher#eventInterfaces}.
     */
    static {
        // The static block runs a single time per class loader, so the registered instance is
        // shared by all dispatches of this event.
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.CANCELED_LAYER_EVENT", new $EventCall_EditorShowState_CANCELED_LAYER_EVENT());
    }

    @Override
    public void call(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        // Only a true result from readLock enters the try block, which keeps each readUnlock
        // matched to a granted lock.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_EditorShowState_CANCELED_LAYER_EVENT.Synchrony) eventCall).$callEvent_EditorShowState_CANCELED_LAYER_EVENT(object, isRevert);
                }
            } finally {
                // Runs even if a callback or the cast throws, releasing the read lock before the
                // exception leaves the method.
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        if (eventCall.readLock()) {
            try {
                int i = 0;
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_EditorShowState_CANCELED_LAYER_EVENT.MainThread) eventCall).$callEvent_EditorShowState_CANCELED_LAYER_EVENT_MAIN_TREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callOnWorkerThread(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        if (eventCall.readLock()) {
            try {
                int i = 0;
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_EditorShowState_CANCELED_LAYER_EVENT.WorkerThread) eventCall).$callEvent_EditorShowState_CANCELED_LAYER_EVENT_WORKER_THREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_EditorShowState_CANCELED_LAYER_EVENT(T t, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_EditorShowState_CANCELED_LAYER_EVENT_MAIN_TREAD(T t, boolean isRevert);
    }

    /**
     * Required of the event set once callOnWorkerThread finds an entry; an empty set never
     * triggers the cast.
     */
    public interface WorkerThread<T> {
        void $callEvent_EditorShowState_CANCELED_LAYER_EVENT_WORKER_THREAD(T t, boolean isRevert);
    }
}
