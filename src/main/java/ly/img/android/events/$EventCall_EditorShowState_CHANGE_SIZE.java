/*
 * Passes every entry of an event set, along with the revert flag, back into the event set through
 * a callback from one of the nested interfaces. The read lock is held for the entire pass and
 * released in a finally block. The three dispatch methods are copies of the same loop bound to
 * different interfaces, and none of them moves work to another thread.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Dispatches the "EditorShowState.CHANGE_SIZE" event to the entries of an event set,
 * synchronously, on the main thread or on a worker thread.
 */
public class $EventCall_EditorShowState_CHANGE_SIZE implements EventCall {

    /**
     * Registers this call in {@link ImglyEventDispatcher#eventInterfaces}.
     */
    static {
        // Class initialization triggers this exactly once, so later dispatches reuse the same
        // instance from the map.
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.CHANGE_SIZE", new $EventCall_EditorShowState_CHANGE_SIZE());
    }

    @Override
    public void call(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        // If the lock cannot be taken, the method returns without reading any entry.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                // A null result is the end marker: with one entry, get(0) yields it and get(1)
                // returns null, so exactly one callback runs.
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_EditorShowState_CHANGE_SIZE.Synchrony) eventCall).$callEvent_EditorShowState_CHANGE_SIZE(object, isRevert);
                }
            } finally {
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
                    (($EventCall_EditorShowState_CHANGE_SIZE.MainThread) eventCall).$callEvent_EditorShowState_CHANGE_SIZE_MAIN_TREAD(object, isRevert);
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
                    (($EventCall_EditorShowState_CHANGE_SIZE.WorkerThread) eventCall).$callEvent_EditorShowState_CHANGE_SIZE_WORKER_THREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_EditorShowState_CHANGE_SIZE(T t, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_EditorShowState_CHANGE_SIZE_MAIN_TREAD(T t, boolean isRevert);
    }

    /**
     * Once an entry is present, callOnWorkerThread casts the event set to this interface, so the
     * set must implement it.
     */
    public interface WorkerThread<T> {
        void $callEvent_EditorShowState_CHANGE_SIZE_WORKER_THREAD(T t, boolean isRevert);
    }
}
