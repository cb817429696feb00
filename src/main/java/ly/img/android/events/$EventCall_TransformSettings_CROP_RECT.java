/*
 * Dispatches the "TransformSettings.CROP_RECT" event to the receivers of an EventSetInterface. The
 * static initializer registers one instance of the class in ImglyEventDispatcher.eventInterfaces
 * under that key. call, callInMainThread and callOnWorkerThread each hold the set's read lock
 * while they iterate the receivers from index 0 until get returns null. For each receiver they
 * invoke the set's Synchrony, MainThread or WorkerThread method with that receiver and doRevert.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_TransformSettings_CROP_RECT implements EventCall {

    static {ImglyEventDispatcher.eventInterfaces.put("TransformSettings.CROP_RECT", new $EventCall_TransformSettings_CROP_RECT());}

    @Override
    public void call(EventSetInterface eventCall, boolean doRevert) {
        // When readLock() returns false the method does nothing at all, including no readUnlock().
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object eventReceiver;
                // An empty set gives null at get(0) and makes no callback; otherwise the number of
                // callbacks equals the number of receivers before the first null.
                while ((eventReceiver = eventCall.get(i++)) != null) {
                    ((Synchrony)eventCall).$callEvent_TransformSettings_CROP_RECT(eventReceiver, doRevert);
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
                    ((MainThread)eventCall).$callEvent_TransformSettings_CROP_RECT_MAIN_TREAD(eventReceiver, doRevert);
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
                    ((WorkerThread)eventCall).$callEvent_TransformSettings_CROP_RECT_WORKER_THREAD(eventReceiver, doRevert);
                }
            } finally {
                // The finally block frees the read lock even if a receiver callback throws.
                eventCall.readUnlock();
            }
        }
    }

    /**
     * Implemented by the event set itself, which receives each receiver as et.
     */
    public interface MainThread<T> {
        void $callEvent_TransformSettings_CROP_RECT_MAIN_TREAD(T et, boolean doRevert);
    }


    public interface WorkerThread<T> {
        void $callEvent_TransformSettings_CROP_RECT_WORKER_THREAD(T et, boolean doRevert);
    }


    public interface Synchrony<T> {
        void $callEvent_TransformSettings_CROP_RECT(T et, boolean doRevert);
    }
}
