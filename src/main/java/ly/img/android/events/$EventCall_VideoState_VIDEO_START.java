/*
 * Registers a shared instance under "VideoState.VIDEO_START" when the class loads and delivers
 * that event in three forms. Each form read-locks the event set, visits objects by index until get
 * returns null, and forwards each object with the unchanged revert flag to the matching method
 * implemented by the set.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Passes every object of the event set to the set's VideoState.VIDEO_START handler.
 */
public class $EventCall_VideoState_VIDEO_START implements EventCall {
  static {
    // The handler becomes reachable through the dispatcher map only under this key and only once
    // the class is loaded.
    ImglyEventDispatcher.eventInterfaces.put("VideoState.VIDEO_START", new $EventCall_VideoState_VIDEO_START());
  }

  public interface Synchrony<T> {
    void $callEvent_VideoState_VIDEO_START(T _this, boolean revert);
  }
  public interface WorkerThread<T> {
    void $callEvent_VideoState_VIDEO_START_WORKER_THREAD(T _this, boolean revert);
  }
  public interface MainThread<T> {
    void $callEvent_VideoState_VIDEO_START_MAIN_TREAD(T _this, boolean revert);
  }

  @Override
  public void call(EventSetInterface events, boolean revert){
    // Nothing is delivered and no unlock follows when readLock returns false.
    if(events.readLock()) {
      try{
        int i = 0;
        Object _this;
        while ((_this = events.get(i++)) != null) {
          ((Synchrony)events).$callEvent_VideoState_VIDEO_START(_this, revert);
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
        // The set is cast to MainThread and must implement it; iteration ends at the first null,
        // so an empty set makes no call.
        while ((_this = events.get(i++)) != null) {
          ((MainThread)events).$callEvent_VideoState_VIDEO_START_MAIN_TREAD(_this, revert);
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
        while ((_this = events.get(i++)) != null) {
          ((WorkerThread)events).$callEvent_VideoState_VIDEO_START_WORKER_THREAD(_this, revert);
        }
      } finally {
        // The finally clause releases the lock whether or not a handler throws.
        events.readUnlock();
      }
    }
  }
}
