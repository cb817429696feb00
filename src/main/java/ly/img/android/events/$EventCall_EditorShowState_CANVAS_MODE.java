/*
 * Hands each entry of an event set, together with the revert flag, to a callback declared in a
 * nested interface that the event set itself implements, all under the set's read lock. The
 * entries are read by index from 0 until get returns null. The three dispatch variants differ only
 * in which interface method they call.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Dispatches the "EditorShowState.CANVAS_MODE" event to the entries of an event set,
 * synchronously, on the main thread or on a worker thread.
 */
public class $EventCall_EditorShowState_CANVAS_MODE implements EventCall {

    /**
     * Registers this call in {@link ImglyEventDispatcher#eventInterfaces}.
     */
    static {
        // Runs when the class is first initialized and stores its one instance, which has no
        // fields, under this event's key.
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.CANVAS_MODE", new $EventCall_EditorShowState_CANVAS_MODE());
    }

    @Override
    public void call(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        if (eventCall.readLock()) {
            try {
                int i = 0;
                // The post-increment reads index 0 first; with two entries, two callbacks run and
                // the third get, returning null, ends the loop.
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_EditorShowState_CANVAS_MODE.Synchrony) eventCall).$callEvent_EditorShowState_CANVAS_MODE(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        if (eventCall.readLock()) {
            try {
                int i = 0;
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_EditorShowState_CANVAS_MODE.MainThread) eventCall).$callEvent_EditorShowState_CANVAS_MODE_MAIN_TREAD(object, isRevert);
                }
            } finally {
                // Placed in finally so that an exception from a callback cannot leave the read
                // lock held.
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callOnWorkerThread(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        if (eventCall.readLock()) {
            try {
                int i = 0;
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_EditorShowState_CANVAS_MODE.WorkerThread) eventCall).$callEvent_EditorShowState_CANVAS_MODE_WORKER_THREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * Because the cast is raw, the entry is passed as Object and T is not checked at the call
     * site.
     */
    public interface Synchrony<T> {
        void $callEvent_EditorShowState_CANVAS_MODE(T t, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_EditorShowState_CANVAS_MODE_MAIN_TREAD(T t, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_EditorShowState_CANVAS_MODE_WORKER_THREAD(T t, boolean isRevert);
    }
}
