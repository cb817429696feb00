/*
 * Dispatches the "TransformSettings.CROP_RECT_TRANSLATE" event to each receiver held by an
 * EventSetInterface. A static initializer puts one instance of the class into
 * ImglyEventDispatcher.eventInterfaces under that key when the class is initialized. All three
 * dispatch methods lock the set for reading, walk the receivers by index until get yields null,
 * and hand each receiver and doRevert to a callback on the set, chosen by casting it to a nested
 * interface. They unlock in finally.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_TransformSettings_CROP_RECT_TRANSLATE implements EventCall {

    static {ImglyEventDispatcher.eventInterfaces.put("TransformSettings.CROP_RECT_TRANSLATE", new $EventCall_TransformSettings_CROP_RECT_TRANSLATE());}

    @Override
    public void call(EventSetInterface eventCall, boolean doRevert) {
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object eventReceiver;
                while ((eventReceiver = eventCall.get(i++)) != null) {
                    ((Synchrony)eventCall).$callEvent_TransformSettings_CROP_RECT_TRANSLATE(eventReceiver, doRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface eventCall, boolean doRevert) {
        // A false result from readLock() skips the dispatch and the matching readUnlock().
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object eventReceiver;
                // The cast inside the loop requires the event set to implement MainThread;
                // otherwise the first receiver triggers a ClassCastException, and the lock is
                // still released by finally.
                while ((eventReceiver = eventCall.get(i++)) != null) {
                    ((MainThread)eventCall).$callEvent_TransformSettings_CROP_RECT_TRANSLATE_MAIN_TREAD(eventReceiver, doRevert);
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
                    ((WorkerThread)eventCall).$callEvent_TransformSettings_CROP_RECT_TRANSLATE_WORKER_THREAD(eventReceiver, doRevert);
                }
            } finally {
                // Releasing here in finally means an exception from any callback cannot leave the
                // read lock held.
                eventCall.readUnlock();
            }
        }
    }

    public interface MainThread<T> {
        void $callEvent_TransformSettings_CROP_RECT_TRANSLATE_MAIN_TREAD(T et, boolean doRevert);
    }


    public interface WorkerThread<T> {
        void $callEvent_TransformSettings_CROP_RECT_TRANSLATE_WORKER_THREAD(T et, boolean doRevert);
    }


    /**
     * This is the callback reached from call(); the event set implements it and gets each receiver
     * as et.
     */
    public interface Synchrony<T> {
        void $callEvent_TransformSettings_CROP_RECT_TRANSLATE(T et, boolean doRevert);
    }
}
