/*
 * Delivers the "EditorShowState.STAGE_OVERLAP" event from a shared, registered dispatcher to each
 * listener of an event set. The set itself implements the Synchrony, MainThread or WorkerThread
 * interface and receives every listener in turn, together with the isRevert flag. The three call
 * methods pick which of these interfaces is used, and each holds the set's read lock while it
 * iterates.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_EditorShowState_STAGE_OVERLAP implements EventCall {

    static {
        // Puts the single instance into the dispatcher's map during class initialization, keyed by
        // the event name.
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.STAGE_OVERLAP", new $EventCall_EditorShowState_STAGE_OVERLAP());
    }

    public $EventCall_EditorShowState_STAGE_OVERLAP() {

    }

    public void call(EventSetInterface eventCall, boolean isRevert) {
        // A denied read lock skips delivery entirely.
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                // The index advances before each read, and a null entry ends the walk, so
                // listeners at indices 0, 1 and 2 followed by null get three calls.
                while ((call = eventCall.get(index++)) != null) {
                    ((Synchrony) eventCall).$callEvent_EditorShowState_STAGE_OVERLAP(call, isRevert);
                }
            } finally {
                // Released in finally, so a throwing callback does not leave the set locked.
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
                    ((MainThread) eventCall).$callEvent_EditorShowState_STAGE_OVERLAP_MAIN_TREAD(call, isRevert);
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
                    ((WorkerThread) eventCall).$callEvent_EditorShowState_STAGE_OVERLAP_WORKER_THREAD(call, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface MainThread<T> {
        public void $callEvent_EditorShowState_STAGE_OVERLAP_MAIN_TREAD(T callback, boolean isRevert);
    }

    public interface WorkerThread<T> {
        public void $callEvent_EditorShowState_STAGE_OVERLAP_WORKER_THREAD(T callback, boolean isRevert);
    }

    /**
     * Implemented by an event set that handles this event on the thread that calls call.
     */
    public interface Synchrony<T> {
        public void $callEvent_EditorShowState_STAGE_OVERLAP(T callback, boolean isRevert);
    }
}
