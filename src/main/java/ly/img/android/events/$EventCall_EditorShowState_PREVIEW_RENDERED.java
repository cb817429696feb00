/*
 * Notifies the handlers of an EventSetInterface of the "EditorShowState.PREVIEW_RENDERED" event.
 * One instance is placed in ImglyEventDispatcher.eventInterfaces under that key when the class is
 * initialized. Each of the three dispatch methods guards its loop with the set's read lock and
 * fetches handlers by increasing index until a null comes back. It asks the set, cast to the
 * matching nested interface, to run each handler with the caller's isRevert value.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_EditorShowState_PREVIEW_RENDERED implements EventCall {

    static {
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.PREVIEW_RENDERED", new $EventCall_EditorShowState_PREVIEW_RENDERED());
    }

    public $EventCall_EditorShowState_PREVIEW_RENDERED() {

    }

    /**
     * Runs the handlers synchronously on the caller's thread through Synchrony, in index order.
     */
    public void call(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                // Each pass reads get(index) and then adds one; with two handlers, get is called
                // with 0, 1 and 2, and the loop ends on the null at 2.
                while ((call = eventCall.get(index++)) != null) {
                    ((Synchrony) eventCall).$callEvent_EditorShowState_PREVIEW_RENDERED(call, isRevert);
                }
            } finally {
                // Reached whenever readLock has succeeded, including when a handler throws, so the
                // lock is not left held.
                eventCall.readUnlock();
            }
        }
    }

    /**
     * Uses the MainThread interface of the event set; the isRevert flag is passed to each handler
     * unchanged.
     */
    public void callInMainThread(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                while ((call = eventCall.get(index++)) != null) {
                    ((MainThread) eventCall).$callEvent_EditorShowState_PREVIEW_RENDERED_MAIN_TREAD(call, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * Same locked loop through WorkerThread; the method runs it on the calling thread without
     * switching.
     */
    public void callOnWorkerThread(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                while ((call = eventCall.get(index++)) != null) {
                    ((WorkerThread) eventCall).$callEvent_EditorShowState_PREVIEW_RENDERED_WORKER_THREAD(call, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface MainThread<T> {
        public void $callEvent_EditorShowState_PREVIEW_RENDERED_MAIN_TREAD(T callback, boolean isRevert);
    }

    public interface WorkerThread<T> {
        public void $callEvent_EditorShowState_PREVIEW_RENDERED_WORKER_THREAD(T callback, boolean isRevert);
    }

    public interface Synchrony<T> {
        public void $callEvent_EditorShowState_PREVIEW_RENDERED(T callback, boolean isRevert);
    }
}
