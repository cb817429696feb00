/*
 * Dispatches the "TransformSettings.HORIZONTAL_FLIP" event to the receivers of an
 * EventSetInterface. The class stores one instance of itself in
 * ImglyEventDispatcher.eventInterfaces under that string from its static initializer. Each
 * dispatch method takes the set's read lock and iterates the receivers from index 0 until get
 * returns null. It forwards each receiver with doRevert to a method on the set, reached by casting
 * it to Synchrony, MainThread or WorkerThread, and unlocks in finally.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_TransformSettings_HORIZONTAL_FLIP implements EventCall {

    static {ImglyEventDispatcher.eventInterfaces.put("TransformSettings.HORIZONTAL_FLIP", new $EventCall_TransformSettings_HORIZONTAL_FLIP());}

    @Override
    public void call(EventSetInterface eventCall, boolean doRevert) {
        // If readLock() returns false, no receiver is called and readUnlock() is not reached.
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object eventReceiver;
                while ((eventReceiver = eventCall.get(i++)) != null) {
                    ((Synchrony)eventCall).$callEvent_TransformSettings_HORIZONTAL_FLIP(eventReceiver, doRevert);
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
                    ((MainThread)eventCall).$callEvent_TransformSettings_HORIZONTAL_FLIP_MAIN_TREAD(eventReceiver, doRevert);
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
                // Receivers are visited in index order. With receivers at indexes 0, 1 and 2 there
                // are three callbacks, and get(3) returning null stops the loop.
                while ((eventReceiver = eventCall.get(i++)) != null) {
                    ((WorkerThread)eventCall).$callEvent_TransformSettings_HORIZONTAL_FLIP_WORKER_THREAD(eventReceiver, doRevert);
                }
            } finally {
                // This is placed in finally so that a throwing callback or a failed cast still
                // releases the read lock.
                eventCall.readUnlock();
            }
        }
    }

    public interface MainThread<T> {
        void $callEvent_TransformSettings_HORIZONTAL_FLIP_MAIN_TREAD(T et, boolean doRevert);
    }


    public interface WorkerThread<T> {
        void $callEvent_TransformSettings_HORIZONTAL_FLIP_WORKER_THREAD(T et, boolean doRevert);
    }


    /**
     * Implemented by the event set for call(); each receiver is passed as et, with doRevert
     * unchanged.
     */
    public interface Synchrony<T> {
        void $callEvent_TransformSettings_HORIZONTAL_FLIP(T et, boolean doRevert);
    }
}
