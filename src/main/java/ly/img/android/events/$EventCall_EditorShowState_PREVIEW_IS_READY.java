/*
 * Forwards the "EditorShowState.PREVIEW_IS_READY" event to each handler of an EventSetInterface.
 * Initializing the class stores one shared instance in ImglyEventDispatcher.eventInterfaces under
 * that key. Each entry point takes the set's read lock, walks handlers from index 0 until get
 * returns null, calls one method on the set per handler, and releases the lock in finally. Which
 * method runs depends only on the nested interface used.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_EditorShowState_PREVIEW_IS_READY implements EventCall {

    static {
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.PREVIEW_IS_READY", new $EventCall_EditorShowState_PREVIEW_IS_READY());
    }

    public $EventCall_EditorShowState_PREVIEW_IS_READY() {

    }

    public void call(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                // A null from get ends the walk, so an empty set makes no calls and index ends at
                // 1.
                while ((call = eventCall.get(index++)) != null) {
                    ((Synchrony) eventCall).$callEvent_EditorShowState_PREVIEW_IS_READY(call, isRevert);
                }
            } finally {
                // Paired with the successful readLock above; runs after normal completion and
                // after any exception from the loop.
                eventCall.readUnlock();
            }
        }
    }

    public void callInMainThread(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                while ((call = eventCall.get(index++)) != null) {
                    ((MainThread) eventCall).$callEvent_EditorShowState_PREVIEW_IS_READY_MAIN_TREAD(call, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public void callOnWorkerThread(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                while ((call = eventCall.get(index++)) != null) {
                    ((WorkerThread) eventCall).$callEvent_EditorShowState_PREVIEW_IS_READY_WORKER_THREAD(call, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface MainThread<T> {
        public void $callEvent_EditorShowState_PREVIEW_IS_READY_MAIN_TREAD(T callback, boolean isRevert);
    }

    public interface WorkerThread<T> {
        public void $callEvent_EditorShowState_PREVIEW_IS_READY_WORKER_THREAD(T callback, boolean isRevert);
    }

    /**
     * Used by call; a set that does not implement this interface makes call throw
     * ClassCastException once it has a handler.
     */
    public interface Synchrony<T> {
        public void $callEvent_EditorShowState_PREVIEW_IS_READY(T callback, boolean isRevert);
    }
}
