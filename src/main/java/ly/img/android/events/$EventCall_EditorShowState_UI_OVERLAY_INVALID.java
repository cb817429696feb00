package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_EditorShowState_UI_OVERLAY_INVALID implements EventCall {

    static {
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.UI_OVERLAY_INVALID", new $EventCall_EditorShowState_UI_OVERLAY_INVALID());
    }

    public $EventCall_EditorShowState_UI_OVERLAY_INVALID() {

    }

    public void call(EventSetInterface eventCall, boolean target) {
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                while ((call = eventCall.get(index++)) != null) {
                    ((Synchrony) eventCall).$callEvent_EditorShowState_UI_OVERLAY_INVALID(call, target);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public void callInMainThread(EventSetInterface eventCall, boolean target) {
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                while ((call = eventCall.get(index++)) != null) {
                    ((MainThread) eventCall).$callEvent_EditorShowState_UI_OVERLAY_INVALID_MAIN_TREAD(call, target);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public void callOnWorkerThread(EventSetInterface eventCall, boolean target) {
        if (eventCall.readLock()) {
            try {
                int index = 0;
                Object call;
                while ((call = eventCall.get(index++)) != null) {
                    ((WorkerThread) eventCall).$callEvent_EditorShowState_UI_OVERLAY_INVALID_WORKER_THREAD(call, target);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface MainThread<T> {
        public void $callEvent_EditorShowState_UI_OVERLAY_INVALID_MAIN_TREAD(T stateHandler, boolean target);
    }

    public interface WorkerThread<T> {
        public void $callEvent_EditorShowState_UI_OVERLAY_INVALID_WORKER_THREAD(T stateHandler, boolean target);
    }

    public interface Synchrony<T> {
        public void $callEvent_EditorShowState_UI_OVERLAY_INVALID(T stateHandler, boolean target);
    }
}
