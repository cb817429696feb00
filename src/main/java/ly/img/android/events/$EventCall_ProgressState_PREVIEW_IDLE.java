/*
 * Dispatches the "ProgressState.PREVIEW_IDLE" event to each receiver of an EventSetInterface. A
 * static initializer registers one instance of the class in ImglyEventDispatcher.eventInterfaces
 * under that key. The three dispatch methods take the set's read lock and iterate by index until
 * get returns null. They forward every receiver, together with doRevert, to a method of the set
 * reached by casting it to a nested interface, and release the lock in finally.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_ProgressState_PREVIEW_IDLE implements EventCall {

    static {ImglyEventDispatcher.eventInterfaces.put("ProgressState.PREVIEW_IDLE", new $EventCall_ProgressState_PREVIEW_IDLE());}

    @Override
    public void call(EventSetInterface eventCall, boolean doRevert) {
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object eventReceiver;
                while ((eventReceiver = eventCall.get(i++)) != null) {
                    ((Synchrony)eventCall).$callEvent_ProgressState_PREVIEW_IDLE(eventReceiver, doRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface eventCall, boolean doRevert) {
        // If the read lock cannot be taken, readLock() returns false and the method returns
        // without calling any receiver or readUnlock().
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object eventReceiver;
                // Because the first null ends the walk, a null at index 1 means that receivers
                // stored after it are not called.
                while ((eventReceiver = eventCall.get(i++)) != null) {
                    ((MainThread)eventCall).$callEvent_ProgressState_PREVIEW_IDLE_MAIN_TREAD(eventReceiver, doRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callOnWorkerThread(EventSetInterface eventCall, boolean doRevert) {
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object eventReceiver;
                while ((eventReceiver = eventCall.get(i++)) != null) {
                    ((WorkerThread)eventCall).$callEvent_ProgressState_PREVIEW_IDLE_WORKER_THREAD(eventReceiver, doRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * The event set implements this interface to receive each receiver as et, along with the
     * doRevert flag.
     */
    public interface MainThread<T> {
        void $callEvent_ProgressState_PREVIEW_IDLE_MAIN_TREAD(T et, boolean doRevert);
    }


    public interface WorkerThread<T> {
        void $callEvent_ProgressState_PREVIEW_IDLE_WORKER_THREAD(T et, boolean doRevert);
    }


    public interface Synchrony<T> {
        void $callEvent_ProgressState_PREVIEW_IDLE(T et, boolean doRevert);
    }
}
