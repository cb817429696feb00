/*
 * Routes the "EditorShowState.LAYER_TOUCH_START" event to the handlers of an EventSetInterface. A
 * static block registers one instance in ImglyEventDispatcher.eventInterfaces under that key when
 * the class is initialized. Every entry point locks the set for reading, hands handlers one by one
 * to a method on the set until get returns null, and unlocks in a finally block. The three differ
 * only in the interface cast.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_EditorShowState_LAYER_TOUCH_START implements EventCall {

    static {
        // Runs the first time the class is initialized; until then this class has added nothing
        // under this key.
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.LAYER_TOUCH_START", new $EventCall_EditorShowState_LAYER_TOUCH_START());
    }

    public $EventCall_EditorShowState_LAYER_TOUCH_START() {

    }

    public void call(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                // index starts at 0 and grows by one per read, including the read that returns
                // null; with three handlers, get is called four times.
                while ((call = eventCall.get(index++)) != null) {
                    ((Synchrony) eventCall).$callEvent_EditorShowState_LAYER_TOUCH_START(call, isRevert);
                }
            } finally {
                // Releases the read lock even if a handler throws, so a failing handler does not
                // leave the set locked.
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
                    ((MainThread) eventCall).$callEvent_EditorShowState_LAYER_TOUCH_START_MAIN_TREAD(call, isRevert);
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
                    ((WorkerThread) eventCall).$callEvent_EditorShowState_LAYER_TOUCH_START_WORKER_THREAD(call, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface MainThread<T> {
        public void $callEvent_EditorShowState_LAYER_TOUCH_START_MAIN_TREAD(T callback, boolean isRevert);
    }

    public interface WorkerThread<T> {
        public void $callEvent_EditorShowState_LAYER_TOUCH_START_WORKER_THREAD(T callback, boolean isRevert);
    }

    public interface Synchrony<T> {
        public void $callEvent_EditorShowState_LAYER_TOUCH_START(T callback, boolean isRevert);
    }
}
