/*
 * Visits every entry of an event set under its read lock and passes each one, with the revert
 * flag, to a callback on the event set itself, found through one of the nested interfaces. The
 * three dispatch methods share this loop and differ only in the interface they cast to. None of
 * them changes threads itself.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Dispatches the "ColorPipetteState.SMOOTH_COLOR" event to the entries of an event set,
 * synchronously, on the main thread or on a worker thread.
 */
public class $EventCall_ColorPipetteState_SMOOTH_COLOR implements EventCall {

    /**
     * Registers this call in {@link ImglyEventDispatcher#eventInterfaces}.
     */
    static {
        // Runs once, when the class is initialized, and stores a single instance with no fields
        // under this event's key.
        ImglyEventDispatcher.eventInterfaces.put("ColorPipetteState.SMOOTH_COLOR", new $EventCall_ColorPipetteState_SMOOTH_COLOR());
    }

    @Override
    public void call(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        if (eventCall.readLock()) {
            try {
                int i = 0;
                // Indices start at 0 and the first null ends the loop: with entries A and B,
                // get(0) and get(1) each trigger a callback and get(2) ends the pass.
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_ColorPipetteState_SMOOTH_COLOR.Synchrony) eventCall).$callEvent_ColorPipetteState_SMOOTH_COLOR(object, isRevert);
                }
            } finally {
                // Reached only when readLock returned true; it also runs if a callback throws, so
                // the lock is not left held.
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        if (eventCall.readLock()) {
            try {
                int i = 0;
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_ColorPipetteState_SMOOTH_COLOR.MainThread) eventCall).$callEvent_ColorPipetteState_SMOOTH_COLOR_MAIN_TREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callOnWorkerThread(EventSetInterface eventCall, boolean isRevert) {
        Object object;
        if (eventCall.readLock()) {
            try {
                int i = 0;
                while ((object = eventCall.get(i++)) != null) {
                    (($EventCall_ColorPipetteState_SMOOTH_COLOR.WorkerThread) eventCall).$callEvent_ColorPipetteState_SMOOTH_COLOR_WORKER_THREAD(object, isRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_ColorPipetteState_SMOOTH_COLOR(T t, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_ColorPipetteState_SMOOTH_COLOR_MAIN_TREAD(T t, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_ColorPipetteState_SMOOTH_COLOR_WORKER_THREAD(T t, boolean isRevert);
    }
}
