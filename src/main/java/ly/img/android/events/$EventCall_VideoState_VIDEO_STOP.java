/*
 * Registers a shared instance under "VideoState.VIDEO_STOP" when the class loads and delivers that
 * event through three methods. Each method read-locks the event set, reads objects by index from
 * zero until get gives null, and hands each object with revert to the set's own matching method.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Passes every object of the event set to the set's VideoState.VIDEO_STOP handler.
 */
public class $EventCall_VideoState_VIDEO_STOP implements EventCall {
  static {
    // Runs once per class load, and the dispatcher looks this handler up by this exact string.
    ImglyEventDispatcher.eventInterfaces.put("VideoState.VIDEO_STOP", new $EventCall_VideoState_VIDEO_STOP());
  }

  public interface Synchrony<T> {
    void $callEvent_VideoState_VIDEO_STOP(T _this, boolean revert);
  }
  public interface WorkerThread<T> {
    void $callEvent_VideoState_VIDEO_STOP_WORKER_THREAD(T _this, boolean revert);
  }
  public interface MainThread<T> {
    void $callEvent_VideoState_VIDEO_STOP_MAIN_TREAD(T _this, boolean revert);
  }

  @Override
  public void call(EventSetInterface events, boolean revert){
    // When readLock returns false, no handler runs and unlock is not called.
    if(events.readLock()) {
      try{
        int i = 0;
        Object _this;
        while ((_this = events.get(i++)) != null) {
          ((Synchrony)events).$callEvent_VideoState_VIDEO_STOP(_this, revert);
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
          ((MainThread)events).$callEvent_VideoState_VIDEO_STOP_MAIN_TREAD(_this, revert);
        }
      } finally {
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
        // The walk stops at the first null, so objects after a null slot are missed; the set must
        // implement WorkerThread or the cast throws.
        while ((_this = events.get(i++)) != null) {
          ((WorkerThread)events).$callEvent_VideoState_VIDEO_STOP_WORKER_THREAD(_this, revert);
        }
      } finally {
        // In finally, so the lock is released even when a handler throws.
        events.readUnlock();
      }
    }
  }
}
