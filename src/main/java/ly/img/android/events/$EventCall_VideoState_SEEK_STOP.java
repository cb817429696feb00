/*
 * Registers a shared instance under "VideoState.SEEK_STOP" when the class loads and delivers that
 * event plainly, on the main thread path or on the worker path. Each path read-locks the event
 * set, walks its objects from index zero until get returns null, and calls the set's matching
 * method with each object and revert.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Passes every object of the event set to the set's VideoState.SEEK_STOP handler.
 */
public class $EventCall_VideoState_SEEK_STOP implements EventCall {
  static {
    // Executes once when the class loads, and the dispatcher finds this handler by this exact key.
    ImglyEventDispatcher.eventInterfaces.put("VideoState.SEEK_STOP", new $EventCall_VideoState_SEEK_STOP());
  }

  public interface Synchrony<T> {
    void $callEvent_VideoState_SEEK_STOP(T _this, boolean revert);
  }
  public interface WorkerThread<T> {
    void $callEvent_VideoState_SEEK_STOP_WORKER_THREAD(T _this, boolean revert);
  }
  public interface MainThread<T> {
    void $callEvent_VideoState_SEEK_STOP_MAIN_TREAD(T _this, boolean revert);
  }

  @Override
  public void call(EventSetInterface events, boolean revert){
    // If readLock returns false, the method returns at once without visiting objects or unlocking.
    if(events.readLock()) {
      try{
        int i = 0;
        Object _this;
        // A null from get ends iteration, so later objects are skipped; the set must implement
        // Synchrony or the cast throws.
        while ((_this = events.get(i++)) != null) {
          ((Synchrony)events).$callEvent_VideoState_SEEK_STOP(_this, revert);
        }
      } finally {
        events.readUnlock();
      }
    }
  }
  @Override
  public void callInMainThread(final EventSetInterface events, final boolean revert){
    if(events.readLock()) {
      try{
        int i = 0;
        Object _this;
        while ((_this = events.get(i++)) != null) {
          ((MainThread)events).$callEvent_VideoState_SEEK_STOP_MAIN_TREAD(_this, revert);
        }
      } finally {
        // Placed in finally so a throwing handler cannot leave the lock held.
        events.readUnlock();
      }
    }
  }
  @Override
  public void callOnWorkerThread(final EventSetInterface events, final boolean revert){
    if(events.readLock()) {
      try{
        int i = 0;
        Object _this;
        while ((_this = events.get(i++)) != null) {
          ((WorkerThread)events).$callEvent_VideoState_SEEK_STOP_WORKER_THREAD(_this, revert);
        }
      } finally {
        events.readUnlock();
      }
    }
  }
}
