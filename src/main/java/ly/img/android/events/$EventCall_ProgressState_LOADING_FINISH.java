/*
 * Dispatches the "ProgressState.LOADING_FINISH" event to every receiver that an EventSetInterface
 * holds. A static initializer stores one instance of the class in
 * ImglyEventDispatcher.eventInterfaces under that key when the class is initialized. Each of the
 * three dispatch methods takes the set's read lock and walks the receivers from index 0. It passes
 * each receiver, with doRevert, to a callback on the set itself, reached by casting the set to one
 * of the nested interfaces.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_ProgressState_LOADING_FINISH implements EventCall {

    static {ImglyEventDispatcher.eventInterfaces.put("ProgressState.LOADING_FINISH", new $EventCall_ProgressState_LOADING_FINISH());}

    @Override
    public void call(EventSetInterface eventCall, boolean doRevert) {
        // When readLock() returns false nothing is dispatched and readUnlock() is skipped, so an
        // unlock only ever follows a lock that succeeded.
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object eventReceiver;
                // The loop stops at the first null from get: with receivers at indexes 0 and 1
                // there are two callbacks, and then get(2) ends the loop.
                while ((eventReceiver = eventCall.get(i++)) != null) {
                    ((Synchrony)eventCall).$callEvent_ProgressState_LOADING_FINISH(eventReceiver, doRevert);
                }
            } finally {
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
                    ((MainThread)eventCall).$callEvent_ProgressState_LOADING_FINISH_MAIN_TREAD(eventReceiver, doRevert);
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
                    ((WorkerThread)eventCall).$callEvent_ProgressState_LOADING_FINISH_WORKER_THREAD(eventReceiver, doRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface MainThread<T> {
        void $callEvent_ProgressState_LOADING_FINISH_MAIN_TREAD(T et, boolean doRevert);
    }


    public interface WorkerThread<T> {
        void $callEvent_ProgressState_LOADING_FINISH_WORKER_THREAD(T et, boolean doRevert);
    }


    public interface Synchrony<T> {
        void $callEvent_ProgressState_LOADING_FINISH(T et, boolean doRevert);
    }
}
