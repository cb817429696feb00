/*
 * Forwards each entry of an event set, plus the revert flag, to a callback that the event set
 * implements, holding the set's read lock for the whole pass. There are three copies of the loop,
 * one per nested interface. callInMainThread and callOnWorkerThread run on whatever thread calls
 * them.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Dispatches the "EditorSaveState.EXPORT_DONE" event to the entries of an event set,
 * synchronously, on the main thread or on a worker thread.
 */
public class $EventCall_EditorSaveState_EXPORT_DONE implements EventCall {

    /**
     * Registers this call in {@link ImglyEventDispatcher#eventInterfaces}.
     */
    static {
        // One instance serves every dispatch of this event; since the class has no fields, sharing
        // it carries no per-call state.
        ImglyEventDispatcher.eventInterfaces.put("EditorSaveState.EXPORT_DONE", new $EventCall_EditorSaveState_EXPORT_DONE());
    }

    @Override
    public void call(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        if (eventCall.readLock()) {
            try {
                int i = 0;
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_EditorSaveState_EXPORT_DONE.Synchrony) eventCall).$callEvent_EditorSaveState_EXPORT_DONE(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * Same pattern as call, but routed through the MainThread interface; the loop stops at the
     * first null returned by get.
     */
    @Override
    public void callInMainThread(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        if (eventCall.readLock()) {
            try {
                int i = 0;
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_EditorSaveState_EXPORT_DONE.MainThread) eventCall).$callEvent_EditorSaveState_EXPORT_DONE_MAIN_TREAD(object, isRevert);
                }
            } finally {
                // The finally block pairs this unlock with the successful readLock, even when a
                // callback throws.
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
                    (($EventCall_EditorSaveState_EXPORT_DONE.WorkerThread) eventCall).$callEvent_EditorSaveState_EXPORT_DONE_WORKER_THREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_EditorSaveState_EXPORT_DONE(T t, boolean isRevert);
    }

    /**
     * The event set must implement this to receive each entry and the revert flag through
     * callInMainThread.
     */
    public interface MainThread<T> {
        void $callEvent_EditorSaveState_EXPORT_DONE_MAIN_TREAD(T t, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_EditorSaveState_EXPORT_DONE_WORKER_THREAD(T t, boolean isRevert);
    }
}
