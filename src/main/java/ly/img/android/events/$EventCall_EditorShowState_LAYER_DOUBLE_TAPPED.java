/*
 * Invokes the handlers of an EventSetInterface for the "EditorShowState.LAYER_DOUBLE_TAPPED"
 * event. Class initialization stores a single instance in ImglyEventDispatcher.eventInterfaces,
 * keyed by that string. Dispatch only runs under the set's read lock. Each of the three entry
 * points loops over get(0), get(1) and so on until a null comes back, handing each element to a
 * method the set provides through Synchrony, MainThread or WorkerThread.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_EditorShowState_LAYER_DOUBLE_TAPPED implements EventCall {

    static {
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.LAYER_DOUBLE_TAPPED", new $EventCall_EditorShowState_LAYER_DOUBLE_TAPPED());
    }

    public $EventCall_EditorShowState_LAYER_DOUBLE_TAPPED() {

    }

    /**
     * Calls each handler in index order on the calling thread, passing the same isRevert flag to
     * every one.
     */
    public void call(EventSetInterface eventCall, boolean isRevert) {
        // No handler is called when readLock fails, and no unlock follows because no lock was
        // taken.
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                while ((call = eventCall.get(index++)) != null) {
                    ((Synchrony) eventCall).$callEvent_EditorShowState_LAYER_DOUBLE_TAPPED(call, isRevert);
                }
            } finally {
                // Reached after the last handler, after an exception from a handler, or after a
                // failed cast, so the read lock taken above is released in each case.
                eventCall.readUnlock();
            }
        }
    }

    /**
     * Same loop as call but through MainThread; this method posts nothing itself, so the loop runs
     * on the caller's thread.
     */
    public void callInMainThread(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                while ((call = eventCall.get(index++)) != null) {
                    ((MainThread) eventCall).$callEvent_EditorShowState_LAYER_DOUBLE_TAPPED_MAIN_TREAD(call, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * Worker variant of the same loop; this method does not switch threads.
     */
    public void callOnWorkerThread(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                while ((call = eventCall.get(index++)) != null) {
                    ((WorkerThread) eventCall).$callEvent_EditorShowState_LAYER_DOUBLE_TAPPED_WORKER_THREAD(call, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface MainThread<T> {
        public void $callEvent_EditorShowState_LAYER_DOUBLE_TAPPED_MAIN_TREAD(T callback, boolean isRevert);
    }

    public interface WorkerThread<T> {
        public void $callEvent_EditorShowState_LAYER_DOUBLE_TAPPED_WORKER_THREAD(T callback, boolean isRevert);
    }

    public interface Synchrony<T> {
        public void $callEvent_EditorShowState_LAYER_DOUBLE_TAPPED(T callback, boolean isRevert);
    }
}
