/*
 * Fans the "EditorShowState.IS_READY" event out to the handlers of an EventSetInterface. The class
 * registers one instance of itself with ImglyEventDispatcher.eventInterfaces under that key when
 * it is initialized. Its three entry points share one pattern: lock the set for reading, pass each
 * handler and the isRevert flag to a method the set itself implements, then unlock. Only the
 * nested interface used for that call differs.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_EditorShowState_IS_READY implements EventCall {

    static {
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.IS_READY", new $EventCall_EditorShowState_IS_READY());
    }

    public $EventCall_EditorShowState_IS_READY() {

    }

    /**
     * Casts the set, not the handler, to Synchrony; a set that does not implement it throws
     * ClassCastException on the first handler, and the finally block still unlocks.
     */
    public void call(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                // Stops at the first null, so a null slot keeps any later handlers out of this
                // dispatch.
                while ((call = eventCall.get(index++)) != null) {
                    ((Synchrony) eventCall).$callEvent_EditorShowState_IS_READY(call, isRevert);
                }
            } finally {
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
                    ((MainThread) eventCall).$callEvent_EditorShowState_IS_READY_MAIN_TREAD(call, isRevert);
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
                    ((WorkerThread) eventCall).$callEvent_EditorShowState_IS_READY_WORKER_THREAD(call, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface MainThread<T> {
        public void $callEvent_EditorShowState_IS_READY_MAIN_TREAD(T callback, boolean isRevert);
    }

    public interface WorkerThread<T> {
        public void $callEvent_EditorShowState_IS_READY_WORKER_THREAD(T callback, boolean isRevert);
    }

    public interface Synchrony<T> {
        public void $callEvent_EditorShowState_IS_READY(T callback, boolean isRevert);
    }
}
