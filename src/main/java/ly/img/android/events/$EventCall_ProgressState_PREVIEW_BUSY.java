/*
 * Dispatches the "ProgressState.PREVIEW_BUSY" event across the receivers of an EventSetInterface.
 * The static initializer puts one instance of the class into ImglyEventDispatcher.eventInterfaces
 * under that key. call, callInMainThread and callOnWorkerThread each guard a loop over the set's
 * receivers with the set's read lock. For every receiver they invoke the matching method of
 * Synchrony, MainThread or WorkerThread on the set, passing the receiver and doRevert.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_ProgressState_PREVIEW_BUSY implements EventCall {

    static {ImglyEventDispatcher.eventInterfaces.put("ProgressState.PREVIEW_BUSY", new $EventCall_ProgressState_PREVIEW_BUSY());}

    @Override
    public void call(EventSetInterface eventCall, boolean doRevert) {
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object eventReceiver;
                // An empty set returns null from get(0), so no callback runs; with three receivers
                // the loop makes calls for indexes 0 to 2 and stops at get(3).
                while ((eventReceiver = eventCall.get(i++)) != null) {
                    ((Synchrony)eventCall).$callEvent_ProgressState_PREVIEW_BUSY(eventReceiver, doRevert);
                }
            } finally {
                // The finally block keeps the read lock from staying held if a callback or the
                // cast throws.
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface eventCall, boolean doRevert) {
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object eventReceiver;
                while ((eventReceiver = eventCall.get(i++)) != null) {
                    ((MainThread)eventCall).$callEvent_ProgressState_PREVIEW_BUSY_MAIN_TREAD(eventReceiver, doRevert);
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
                    ((WorkerThread)eventCall).$callEvent_ProgressState_PREVIEW_BUSY_WORKER_THREAD(eventReceiver, doRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface MainThread<T> {
        void $callEvent_ProgressState_PREVIEW_BUSY_MAIN_TREAD(T et, boolean doRevert);
    }


    public interface WorkerThread<T> {
        void $callEvent_ProgressState_PREVIEW_BUSY_WORKER_THREAD(T et, boolean doRevert);
    }


    /**
     * The callback used by call(); its boolean is the doRevert given to call, passed on unchanged.
     */
    public interface Synchrony<T> {
        void $callEvent_ProgressState_PREVIEW_BUSY(T et, boolean doRevert);
    }
}
