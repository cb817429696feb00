/*
 * Runs one event across an event set. While the set's read lock is held, entries are fetched by
 * rising index and each is handed, with the revert flag, to a callback declared by a nested
 * interface that the set itself must implement. The three public methods repeat this loop with
 * different interfaces, and none of them schedules work onto another thread.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Dispatches the "EditorSaveState.EXPORT_START_IN_BACKGROUND" event to the entries of an event set,
 * synchronously, on the main thread or on a worker thread.
 */
public class $EventCall_EditorSaveState_EXPORT_START_IN_BACKGROUND implements EventCall {

    /**
     * Registers this call in {@link ImglyEventDispatcher#eventInterfaces}.
     */
    static {
        // Executed once, at class initialization, putting the single instance into the
        // dispatcher's static map under this key.
        ImglyEventDispatcher.eventInterfaces.put("EditorSaveState.EXPORT_START_IN_BACKGROUND", new $EventCall_EditorSaveState_EXPORT_START_IN_BACKGROUND());
    }

    @Override
    public void call(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        if (eventCall.readLock()) {
            try {
                int i = 0;
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_EditorSaveState_EXPORT_START_IN_BACKGROUND.Synchrony) eventCall).$callEvent_EditorSaveState_EXPORT_START_IN_BACKGROUND(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        // No entry is visited without the lock; a false result leaves the set untouched and skips
        // the unlock.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                // For a set holding three entries, callbacks run for indices 0, 1 and 2, and
                // get(3) returning null ends the loop, making four get calls in total.
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_EditorSaveState_EXPORT_START_IN_BACKGROUND.MainThread) eventCall).$callEvent_EditorSaveState_EXPORT_START_IN_BACKGROUND_MAIN_TREAD(object, isRevert);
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
                    (($EventCall_EditorSaveState_EXPORT_START_IN_BACKGROUND.WorkerThread) eventCall).$callEvent_EditorSaveState_EXPORT_START_IN_BACKGROUND_WORKER_THREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * Generic only in declaration: the caller uses the raw type, so T is not checked when an entry
     * is passed in.
     */
    public interface Synchrony<T> {
        void $callEvent_EditorSaveState_EXPORT_START_IN_BACKGROUND(T t, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_EditorSaveState_EXPORT_START_IN_BACKGROUND_MAIN_TREAD(T t, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_EditorSaveState_EXPORT_START_IN_BACKGROUND_WORKER_THREAD(T t, boolean isRevert);
    }
}
