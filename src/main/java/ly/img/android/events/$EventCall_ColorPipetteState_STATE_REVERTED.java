/*
 * Walks an event set by index while holding its read lock and, for each entry, calls back into the
 * event set itself with that entry and the revert flag. The same loop appears three times, once
 * per nested interface. Which thread runs it is decided by the caller, not by this code.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Dispatches the "ColorPipetteState.STATE_REVERTED" event to the entries of an event set,
 * synchronously, on the main thread or on a worker thread.
 */
public class $EventCall_ColorPipetteState_STATE_REVERTED implements EventCall {

    /**
     * Registers this call in {@link ImglyEventDispatcher#eventInterfaces}.
     */
    static {
        // Being a static initializer, this creates and stores the instance only once, on first use
        // of the class.
        ImglyEventDispatcher.eventInterfaces.put("ColorPipetteState.STATE_REVERTED", new $EventCall_ColorPipetteState_STATE_REVERTED());
    }

    @Override
    public void call(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        // When readLock returns false the whole dispatch is skipped and readUnlock is not called.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                // The cast applies to the event set, not to the entry, and is evaluated only when
                // an entry exists; an empty set never reaches it, and a set lacking Synchrony
                // throws ClassCastException at the first entry.
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_ColorPipetteState_STATE_REVERTED.Synchrony) eventCall).$callEvent_ColorPipetteState_STATE_REVERTED(object, isRevert);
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
                    (($EventCall_ColorPipetteState_STATE_REVERTED.MainThread) eventCall).$callEvent_ColorPipetteState_STATE_REVERTED_MAIN_TREAD(object, isRevert);
                }
            } finally {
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
                    (($EventCall_ColorPipetteState_STATE_REVERTED.WorkerThread) eventCall).$callEvent_ColorPipetteState_STATE_REVERTED_WORKER_THREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * The raw cast above erases T, so entries reach the implementation without a compile-time type
     * check.
     */
    public interface Synchrony<T> {
        void $callEvent_ColorPipetteState_STATE_REVERTED(T t, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_ColorPipetteState_STATE_REVERTED_MAIN_TREAD(T t, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_ColorPipetteState_STATE_REVERTED_WORKER_THREAD(T t, boolean isRevert);
    }
}
