/*
 * Registers a handler for "LoadState.SOURCE_IS_BROKEN" with the event dispatcher and forwards that
 * event to each item in an event set. All three methods lock the set for reading, step through get
 * from 0 to the first null, cast the set to one nested interface and pass it each item plus
 * isRevert, then unlock in finally.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_LoadState_SOURCE_IS_BROKEN implements EventCall {
    static {
        // The static initializer places a new instance under this key when the class is
        // initialized.
        ImglyEventDispatcher.eventInterfaces.put("LoadState.SOURCE_IS_BROKEN", new $EventCall_LoadState_SOURCE_IS_BROKEN());
    }

    @Override
    public void call(EventSetInterface eventSet, boolean isRevert) {
        int i = 0;
        // Nothing is read, called or unlocked unless this returns true.
        if (eventSet.readLock()) {

            Object item;
            try {
                // A callback that throws stops the walk at that item; the items after it get no
                // call.
                while ((item = eventSet.get(i++)) != null) {
                    ((Synchrony) eventSet).$callEvent_LoadState_SOURCE_IS_BROKEN(item, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface eventSet, boolean isRevert) {
        int i = 0;
        if (eventSet.readLock()) {

            Object item;
            try {
                while ((item = eventSet.get(i++)) != null) {
                    ((MainThread) eventSet).$callEvent_LoadState_SOURCE_IS_BROKEN_MAIN_TREAD(item, isRevert);
                }
            } finally {
                // This runs on every path out of the try, normal or exceptional.
                eventSet.readUnlock();
            }
        }
    }

    @Override
    public void callOnWorkerThread(EventSetInterface eventSet, boolean isRevert) {
        int i = 0;
        if (eventSet.readLock()) {

            Object item;
            try {
                while ((item = eventSet.get(i++)) != null) {
                    ((WorkerThread) eventSet).$callEvent_LoadState_SOURCE_IS_BROKEN_WORKER_THREAD(item, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    /**
     * call casts the event set to this interface, so only a set implementing it can receive this
     * event through call.
     */
    public interface Synchrony<T> {
        void $callEvent_LoadState_SOURCE_IS_BROKEN(T i, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_LoadState_SOURCE_IS_BROKEN_MAIN_TREAD(T i, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_LoadState_SOURCE_IS_BROKEN_WORKER_THREAD(T i, boolean isRevert);
    }
}
