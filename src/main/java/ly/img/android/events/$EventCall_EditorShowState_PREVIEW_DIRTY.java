/*
 * Dispatches the "EditorShowState.PREVIEW_DIRTY" event to the handlers of an EventSetInterface,
 * passing each one with the isRevert flag to a method the set implements. When the class is
 * initialized it puts one instance into ImglyEventDispatcher.eventInterfaces under that key. All
 * three entry points hold the set's read lock for the whole loop and read handlers by index until
 * get returns null.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_EditorShowState_PREVIEW_DIRTY implements EventCall {

    static {
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.PREVIEW_DIRTY", new $EventCall_EditorShowState_PREVIEW_DIRTY());
    }

    public $EventCall_EditorShowState_PREVIEW_DIRTY() {

    }

    public void call(EventSetInterface eventCall, boolean isRevert) {
        // When readLock returns false nothing runs, not even readUnlock, which keeps lock and
        // unlock calls balanced.
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                // The set itself is cast to Synchrony on each pass; handler order follows the
                // indexes 0, 1, 2 and so on.
                while ((call = eventCall.get(index++)) != null) {
                    ((Synchrony) eventCall).$callEvent_EditorShowState_PREVIEW_DIRTY(call, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * Identical loop to call, through MainThread; this method does not move the work to another
     * thread itself.
     */
    public void callInMainThread(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                while ((call = eventCall.get(index++)) != null) {
                    ((MainThread) eventCall).$callEvent_EditorShowState_PREVIEW_DIRTY_MAIN_TREAD(call, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * Identical loop through WorkerThread, run on whichever thread calls this method.
     */
    public void callOnWorkerThread(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                while ((call = eventCall.get(index++)) != null) {
                    ((WorkerThread) eventCall).$callEvent_EditorShowState_PREVIEW_DIRTY_WORKER_THREAD(call, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface MainThread<T> {
        public void $callEvent_EditorShowState_PREVIEW_DIRTY_MAIN_TREAD(T callback, boolean isRevert);
    }

    public interface WorkerThread<T> {
        public void $callEvent_EditorShowState_PREVIEW_DIRTY_WORKER_THREAD(T callback, boolean isRevert);
    }

    public interface Synchrony<T> {
        public void $callEvent_EditorShowState_PREVIEW_DIRTY(T callback, boolean isRevert);
    }
}
