/*
 * Dispatches the "ProgressState.LOADING_START" event to the receivers of an EventSetInterface. The
 * class registers one instance of itself in ImglyEventDispatcher.eventInterfaces under that string
 * from its static initializer. Its three dispatch methods differ only in the nested interface they
 * cast the set to. Each runs the same sequence: read lock, walk the receivers from index 0 until
 * get returns null, forward each receiver and doRevert, then unlock in finally.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_ProgressState_LOADING_START implements EventCall {

    static {ImglyEventDispatcher.eventInterfaces.put("ProgressState.LOADING_START", new $EventCall_ProgressState_LOADING_START());}

    @Override
    public void call(EventSetInterface eventCall, boolean doRevert) {
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object eventReceiver;
                while ((eventReceiver = eventCall.get(i++)) != null) {
                    ((Synchrony)eventCall).$callEvent_ProgressState_LOADING_START(eventReceiver, doRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface eventCall, boolean doRevert) {
        // The cast below assumes the event set implements MainThread; if it does not, a
        // ClassCastException is thrown at the first receiver, while an empty set never reaches the
        // cast.
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object eventReceiver;
                while ((eventReceiver = eventCall.get(i++)) != null) {
                    ((MainThread)eventCall).$callEvent_ProgressState_LOADING_START_MAIN_TREAD(eventReceiver, doRevert);
                }
            } finally {
                // Unlocking in finally releases the read lock even when a callback throws.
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
                    ((WorkerThread)eventCall).$callEvent_ProgressState_LOADING_START_WORKER_THREAD(eventReceiver, doRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * Implemented by the event set object, which receives each receiver as et.
     */
    public interface MainThread<T> {
        void $callEvent_ProgressState_LOADING_START_MAIN_TREAD(T et, boolean doRevert);
    }


    public interface WorkerThread<T> {
        void $callEvent_ProgressState_LOADING_START_WORKER_THREAD(T et, boolean doRevert);
    }


    public interface Synchrony<T> {
        void $callEvent_ProgressState_LOADING_START(T et, boolean doRevert);
    }
}
