/*
 * Delivers one event to all entries of an event set. Under the set's read lock, each entry found
 * by index is passed with the revert flag to a callback method that the set itself provides. The
 * synchronous, main-thread and worker-thread variants run the identical loop and differ only in
 * the nested interface they pick.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Dispatches the "EditorSaveState.EXPORT_START" event to the entries of an event set,
 * synchronously, on the main thread or on a worker thread.
 */
public class $EventCall_EditorSaveState_EXPORT_START implements EventCall {

    /**
     * Registers this call in {@link ImglyEventDispatcher#eventInterfaces}.
     */
    static {
        // Class initialization happens once per class loader, so one instance serves every
        // dispatch of this event.
        ImglyEventDispatcher.eventInterfaces.put("EditorSaveState.EXPORT_START", new $EventCall_EditorSaveState_EXPORT_START());
    }

    @Override
    public void call(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        if (eventCall.readLock()) {
            try {
                int i = 0;
                // Because i is incremented after each get, entries are read in order 0, 1, 2 and
                // so on; the first null stops the pass, and no higher index is read.
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_EditorSaveState_EXPORT_START.Synchrony) eventCall).$callEvent_EditorSaveState_EXPORT_START(object, isRevert);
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
                    (($EventCall_EditorSaveState_EXPORT_START.MainThread) eventCall).$callEvent_EditorSaveState_EXPORT_START_MAIN_TREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * Runs the loop on the calling thread; the event set has to implement WorkerThread as soon as
     * an entry is found.
     */
    @Override
    public void callOnWorkerThread(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        if (eventCall.readLock()) {
            try {
                int i = 0;
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_EditorSaveState_EXPORT_START.WorkerThread) eventCall).$callEvent_EditorSaveState_EXPORT_START_WORKER_THREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_EditorSaveState_EXPORT_START(T t, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_EditorSaveState_EXPORT_START_MAIN_TREAD(T t, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_EditorSaveState_EXPORT_START_WORKER_THREAD(T t, boolean isRevert);
    }
}
