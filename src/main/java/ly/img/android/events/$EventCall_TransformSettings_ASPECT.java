/*
 * Dispatches the "TransformSettings.ASPECT" event to every receiver of an EventSetInterface. A
 * static initializer places one instance of the class in ImglyEventDispatcher.eventInterfaces
 * keyed by that string. The three dispatch methods repeat one pattern. Each locks the set for
 * reading, walks the receivers from index 0 until a null, and hands each receiver and doRevert to
 * the set's own method, reached through a cast to a nested interface, then unlocks in finally.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_TransformSettings_ASPECT implements EventCall {

    static {ImglyEventDispatcher.eventInterfaces.put("TransformSettings.ASPECT", new $EventCall_TransformSettings_ASPECT());}

    @Override
    public void call(EventSetInterface eventCall, boolean doRevert) {
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object eventReceiver;
                while ((eventReceiver = eventCall.get(i++)) != null) {
                    ((Synchrony)eventCall).$callEvent_TransformSettings_ASPECT(eventReceiver, doRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface eventCall, boolean doRevert) {
        // Nothing is dispatched when readLock() returns false; the unlock is reached only after a
        // lock that succeeded.
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object eventReceiver;
                while ((eventReceiver = eventCall.get(i++)) != null) {
                    ((MainThread)eventCall).$callEvent_TransformSettings_ASPECT_MAIN_TREAD(eventReceiver, doRevert);
                }
            } finally {
                // This is released in finally, so a ClassCastException from the cast still unlocks
                // the set.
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
                    ((WorkerThread)eventCall).$callEvent_TransformSettings_ASPECT_WORKER_THREAD(eventReceiver, doRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface MainThread<T> {
        void $callEvent_TransformSettings_ASPECT_MAIN_TREAD(T et, boolean doRevert);
    }


    /**
     * Implemented by the event set for callOnWorkerThread; each receiver is passed as et, and
     * doRevert is passed unchanged.
     */
    public interface WorkerThread<T> {
        void $callEvent_TransformSettings_ASPECT_WORKER_THREAD(T et, boolean doRevert);
    }


    public interface Synchrony<T> {
        void $callEvent_TransformSettings_ASPECT(T et, boolean doRevert);
    }
}
