/*
 * Sends the "EditorShowState.PAUSE" event to each handler stored in an EventSetInterface, up to
 * the first null. Loading the class registers a single instance in
 * ImglyEventDispatcher.eventInterfaces under that key. The three dispatch methods run an identical
 * locked loop and differ only in which nested interface, Synchrony, MainThread or WorkerThread,
 * the set is cast to. The set must implement the one matching the method used.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_EditorShowState_PAUSE implements EventCall {

    static {
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.PAUSE", new $EventCall_EditorShowState_PAUSE());
    }

    public $EventCall_EditorShowState_PAUSE() {

    }

    /**
     * Handlers are called in index order on the calling thread; if one throws, the rest are
     * skipped and the exception leaves this method after the lock is released.
     */
    public void call(EventSetInterface eventCall, boolean isRevert) {
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                // Example: one handler at index 0 and get(1) returning null gives a single call
                // with the caller's isRevert value.
                while ((call = eventCall.get(index++)) != null) {
                    ((Synchrony) eventCall).$callEvent_EditorShowState_PAUSE(call, isRevert);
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
                    ((MainThread) eventCall).$callEvent_EditorShowState_PAUSE_MAIN_TREAD(call, isRevert);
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
                    ((WorkerThread) eventCall).$callEvent_EditorShowState_PAUSE_WORKER_THREAD(call, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * Target of the cast in callInMainThread; the set receives each handler as callback.
     */
    public interface MainThread<T> {
        public void $callEvent_EditorShowState_PAUSE_MAIN_TREAD(T callback, boolean isRevert);
    }

    public interface WorkerThread<T> {
        /**
         * Worker-thread variant invoked per handler by callOnWorkerThread with the original isRevert
         * flag.
         */
        public void $callEvent_EditorShowState_PAUSE_WORKER_THREAD(T callback, boolean isRevert);
    }

    public interface Synchrony<T> {
        public void $callEvent_EditorShowState_PAUSE(T callback, boolean isRevert);
    }
}
