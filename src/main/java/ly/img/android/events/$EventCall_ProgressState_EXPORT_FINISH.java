/*
 * Dispatches "ProgressState.EXPORT_FINISH" to an event set's items once the class's static block
 * has stored an instance under that key in ImglyEventDispatcher.eventInterfaces. call,
 * callInMainThread and callOnWorkerThread follow the same lock, iterate and unlock sequence, and
 * differ only in whether they cast the set to Synchrony, MainThread or WorkerThread before
 * invoking that interface's method for each item.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_ProgressState_EXPORT_FINISH implements EventCall {
    static {
        // A single instance is created and put into the table when the class is initialized.
        ImglyEventDispatcher.eventInterfaces.put("ProgressState.EXPORT_FINISH", new $EventCall_ProgressState_EXPORT_FINISH());
    }

    @Override
    public void call(EventSetInterface eventSet, boolean isRevert) {
        int i = 0;
        // Only a true result leads into the try; false returns at once and leaves the lock
        // untouched.
        if (eventSet.readLock()) {

            Object item;
            try {
                // The loop reads indexes 0, 1, 2 and so on and ends at the first null, so an empty
                // set costs one get call and no callbacks.
                while ((item = eventSet.get(i++)) != null) {
                    ((Synchrony) eventSet).$callEvent_ProgressState_EXPORT_FINISH(item, isRevert);
                }
            } finally {
                // The unlock sits in finally, so an exception from a callback does not leave the
                // set read-locked.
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
                    ((MainThread) eventSet).$callEvent_ProgressState_EXPORT_FINISH_MAIN_TREAD(item, isRevert);
                }
            } finally {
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
                    ((WorkerThread) eventSet).$callEvent_ProgressState_EXPORT_FINISH_WORKER_THREAD(item, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_ProgressState_EXPORT_FINISH(T i, boolean isRevert);
    }

    /**
     * callInMainThread requires the event set to implement this interface.
     */
    public interface MainThread<T> {
        void $callEvent_ProgressState_EXPORT_FINISH_MAIN_TREAD(T i, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_ProgressState_EXPORT_FINISH_WORKER_THREAD(T i, boolean isRevert);
    }
}
