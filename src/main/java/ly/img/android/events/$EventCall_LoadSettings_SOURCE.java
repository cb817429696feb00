/*
 * Registers a dispatcher under "LoadSettings.SOURCE" that walks an event set and invokes a
 * per-item callback for this event. call, callInMainThread and callOnWorkerThread share one
 * pattern: lock the set for reading, fetch items by rising index until null, cast the set to
 * Synchrony, MainThread or WorkerThread and call its method with the item and isRevert, then
 * release the lock.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_LoadSettings_SOURCE implements EventCall {
    static {
        // The static block runs once, when the class is initialized, and stores one shared
        // instance under this key.
        ImglyEventDispatcher.eventInterfaces.put("LoadSettings.SOURCE", new $EventCall_LoadSettings_SOURCE());
    }

    @Override
    public void call(EventSetInterface eventSet, boolean isRevert) {
        int i = 0;
        if (eventSet.readLock()) {

            Object item;
            try {
                while ((item = eventSet.get(i++)) != null) {
                    ((Synchrony) eventSet).$callEvent_LoadSettings_SOURCE(item, isRevert);
                }
            } finally {
                // Because the unlock is in finally, it runs even when a callback throws, and the
                // exception still leaves the method.
                eventSet.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface eventSet, boolean isRevert) {
        int i = 0;
        if (eventSet.readLock()) {

            Object item;
            try {
                // A null at index 0 means no callback runs at all.
                while ((item = eventSet.get(i++)) != null) {
                    ((MainThread) eventSet).$callEvent_LoadSettings_SOURCE_MAIN_TREAD(item, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    @Override
    public void callOnWorkerThread(EventSetInterface eventSet, boolean isRevert) {
        int i = 0;
        if (eventSet.readLock()) {

            Object item;
            try {
                while ((item = eventSet.get(i++)) != null) {
                    ((WorkerThread) eventSet).$callEvent_LoadSettings_SOURCE_WORKER_THREAD(item, isRevert);
                }
            } finally {
                eventSet.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_LoadSettings_SOURCE(T i, boolean isRevert);
    }

    public interface MainThread<T> {
        void $callEvent_LoadSettings_SOURCE_MAIN_TREAD(T i, boolean isRevert);
    }

    public interface WorkerThread<T> {
        void $callEvent_LoadSettings_SOURCE_WORKER_THREAD(T i, boolean isRevert);
    }
}
