/*
 * Dispatches the "SmartStickerConfig.WEATHER_PROVIDER_UPDATE" event to the receivers held by an
 * EventSetInterface. One instance of the class is put into ImglyEventDispatcher.eventInterfaces
 * under that key from the static initializer. Every dispatch method takes the set's read lock and
 * reads receivers from index 0 until get returns null. Each receiver and doRevert go to a callback
 * on the set, chosen by casting the set to MainThread, WorkerThread or Synchrony, and the lock is
 * released in finally.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_SmartStickerConfig_WEATHER_PROVIDER_UPDATE implements EventCall {

    static {ImglyEventDispatcher.eventInterfaces.put("SmartStickerConfig.WEATHER_PROVIDER_UPDATE", new $EventCall_SmartStickerConfig_WEATHER_PROVIDER_UPDATE());}

    @Override
    public void call(EventSetInterface eventCall, boolean doRevert) {
        // A false result from readLock() skips the whole dispatch, and readUnlock() is then not
        // called.
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object eventReceiver;
                // The post-increment reads index 0 first: with two receivers, get(0) and get(1)
                // each produce a callback, and get(2) returning null ends the loop.
                while ((eventReceiver = eventCall.get(i++)) != null) {
                    ((Synchrony)eventCall).$callEvent_SmartStickerConfig_WEATHER_PROVIDER_UPDATE(eventReceiver, doRevert);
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
                    ((MainThread)eventCall).$callEvent_SmartStickerConfig_WEATHER_PROVIDER_UPDATE_MAIN_TREAD(eventReceiver, doRevert);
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
                    ((WorkerThread)eventCall).$callEvent_SmartStickerConfig_WEATHER_PROVIDER_UPDATE_WORKER_THREAD(eventReceiver, doRevert);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface MainThread<T> {
        void $callEvent_SmartStickerConfig_WEATHER_PROVIDER_UPDATE_MAIN_TREAD(T et, boolean doRevert);
    }


    public interface WorkerThread<T> {
        void $callEvent_SmartStickerConfig_WEATHER_PROVIDER_UPDATE_WORKER_THREAD(T et, boolean doRevert);
    }


    /**
     * This is the callback used by call(); the object implementing it is the event set, and each
     * receiver arrives as et.
     */
    public interface Synchrony<T> {
        void $callEvent_SmartStickerConfig_WEATHER_PROVIDER_UPDATE(T et, boolean doRevert);
    }
}
