/*
 * Dispatches the "EditorShowState.IMAGE_RECT" event to the handlers held in an EventSetInterface,
 * one call per handler. It has three entry points that differ only in which nested interface the
 * set is cast to. Loading the class puts one shared instance into
 * ImglyEventDispatcher.eventInterfaces under that string key. Each entry point takes the set's
 * read lock, reads handlers by index until get returns null, and releases the lock in a finally
 * block.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_EditorShowState_IMAGE_RECT implements EventCall {

    static {
        // Runs once, at class initialization, so this entry is only present after the class has
        // been loaded and initialized.
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.IMAGE_RECT", new $EventCall_EditorShowState_IMAGE_RECT());
    }

    public $EventCall_EditorShowState_IMAGE_RECT() {

    }

    public void call(EventSetInterface eventCall, boolean isRevert) {
        // A false readLock skips the whole dispatch and readUnlock is then not called, so unlock
        // is paired only with a lock that succeeded.
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                // The post-increment reads index 0 first; with handlers at 0 and 1 and get(2)
                // returning null, two calls are made and the loop stops.
                while ((call = eventCall.get(index++)) != null) {
                    ((Synchrony) eventCall).$callEvent_EditorShowState_IMAGE_RECT(call, isRevert);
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
                    ((MainThread) eventCall).$callEvent_EditorShowState_IMAGE_RECT_MAIN_TREAD(call, isRevert);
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
                    ((WorkerThread) eventCall).$callEvent_EditorShowState_IMAGE_RECT_WORKER_THREAD(call, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface MainThread<T> {
        public void $callEvent_EditorShowState_IMAGE_RECT_MAIN_TREAD(T callback, boolean isRevert);
    }

    public interface WorkerThread<T> {
        public void $callEvent_EditorShowState_IMAGE_RECT_WORKER_THREAD(T callback, boolean isRevert);
    }

    public interface Synchrony<T> {
        public void $callEvent_EditorShowState_IMAGE_RECT(T callback, boolean isRevert);
    }
}
