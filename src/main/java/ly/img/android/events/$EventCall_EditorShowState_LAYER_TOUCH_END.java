/*
 * Delivers the "EditorShowState.LAYER_TOUCH_END" event to each handler an EventSetInterface
 * yields, one at a time, in index order. Initializing the class adds a single instance to
 * ImglyEventDispatcher.eventInterfaces under that key. call, callInMainThread and
 * callOnWorkerThread all run the same guarded loop: read lock, indexed get until null, then read
 * unlock in finally. They differ only in the nested interface the set is cast to before each call.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_EditorShowState_LAYER_TOUCH_END implements EventCall {

    static {
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.LAYER_TOUCH_END", new $EventCall_EditorShowState_LAYER_TOUCH_END());
    }

    public $EventCall_EditorShowState_LAYER_TOUCH_END() {

    }

    public void call(EventSetInterface eventCall, boolean isRevert) {
        // Dispatch happens only once readLock has returned true; otherwise the method returns
        // without calling anything.
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                // Handlers arrive as Object through a raw cast, so the type parameter T of the
                // nested interfaces is not checked at this point.
                while ((call = eventCall.get(index++)) != null) {
                    ((Synchrony) eventCall).$callEvent_EditorShowState_LAYER_TOUCH_END(call, isRevert);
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
                    ((MainThread) eventCall).$callEvent_EditorShowState_LAYER_TOUCH_END_MAIN_TREAD(call, isRevert);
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
                    ((WorkerThread) eventCall).$callEvent_EditorShowState_LAYER_TOUCH_END_WORKER_THREAD(call, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface MainThread<T> {
        /**
         * Implemented by the event set, not by handlers; each handler object is passed in as
         * callback.
         */
        public void $callEvent_EditorShowState_LAYER_TOUCH_END_MAIN_TREAD(T callback, boolean isRevert);
    }

    /**
     * Implemented by the event set, whose method receives each handler in turn together with the
     * unchanged isRevert flag.
     */
    public interface WorkerThread<T> {
        public void $callEvent_EditorShowState_LAYER_TOUCH_END_WORKER_THREAD(T callback, boolean isRevert);
    }

    public interface Synchrony<T> {
        public void $callEvent_EditorShowState_LAYER_TOUCH_END(T callback, boolean isRevert);
    }
}
