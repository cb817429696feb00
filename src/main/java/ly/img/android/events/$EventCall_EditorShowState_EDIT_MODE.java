/*
 * Sends one event to every entry of an event set. While holding the set's read lock, it reads
 * entries by rising index and calls a method on the set itself for each entry, passing the revert
 * flag along. The method is taken from one of three nested interfaces, depending on which dispatch
 * variant is used. The thread is the caller's in all three.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Dispatches the "EditorShowState.EDIT_MODE" event to the entries of an event set,
 * synchronously, on the main thread or on a worker thread.
 */
public class $EventCall_EditorShowState_EDIT_MODE implements EventCall {

    /**
     * Registers this call in {@link ImglyEventDispatcher#eventInterfaces}.
     */
    static {
        // One instance with no fields, created during class initialization, is enough for every
        // dispatch of this event.
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.EDIT_MODE", new $EventCall_EditorShowState_EDIT_MODE());
    }

    @Override
    public void call(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        // A false result skips both the loop and readUnlock, since the try block is never entered.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                // Entries are read from index 0 upward until get returns null; for three entries
                // that is four get calls and three callbacks.
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_EditorShowState_EDIT_MODE.Synchrony) eventCall).$callEvent_EditorShowState_EDIT_MODE(object, isRevert);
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
                    (($EventCall_EditorShowState_EDIT_MODE.MainThread) eventCall).$callEvent_EditorShowState_EDIT_MODE_MAIN_TREAD(object, isRevert);
                }
            } finally {
                // Always reached after a granted lock, including when a callback or the cast
                // throws.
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
                    (($EventCall_EditorShowState_EDIT_MODE.WorkerThread) eventCall).$callEvent_EditorShowState_EDIT_MODE_WORKER_THREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * The raw cast in call means entries arrive unchecked against T, and the event set must
     * implement this interface before the first entry is passed.
     */
    public interface Synchrony<T> {
        void $callEvent_EditorShowState_EDIT_MODE(T t, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_EditorShowState_EDIT_MODE_MAIN_TREAD(T t, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_EditorShowState_EDIT_MODE_WORKER_THREAD(T t, boolean isRevert);
    }
}
