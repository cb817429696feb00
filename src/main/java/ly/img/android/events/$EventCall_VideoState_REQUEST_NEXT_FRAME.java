/*
 * Registers a shared instance under "VideoState.REQUEST_NEXT_FRAME" when the class loads and
 * delivers that event three ways. Each way read-locks the event set, walks its objects by index
 * and passes each one, with revert unchanged, to the matching method that the set itself
 * implements.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Passes every object of the event set to the set's VideoState.REQUEST_NEXT_FRAME handler.
 */
public class $EventCall_VideoState_REQUEST_NEXT_FRAME implements EventCall {
  static {
    // Runs once per class load, and the dispatcher map finds this handler only by this exact key.
    ImglyEventDispatcher.eventInterfaces.put("VideoState.REQUEST_NEXT_FRAME", new $EventCall_VideoState_REQUEST_NEXT_FRAME());
  }

  public interface Synchrony<T> {
    void $callEvent_VideoState_REQUEST_NEXT_FRAME(T _this, boolean revert);
  }
  public interface WorkerThread<T> {
    void $callEvent_VideoState_REQUEST_NEXT_FRAME_WORKER_THREAD(T _this, boolean revert);
  }
  public interface MainThread<T> {
    void $callEvent_VideoState_REQUEST_NEXT_FRAME_MAIN_TREAD(T _this, boolean revert);
  }

  @Override
  public void call(EventSetInterface events, boolean revert){
    // When readLock returns false, no object is visited and readUnlock is skipped.
    if(events.readLock()) {
      try{
        int i = 0;
        Object _this;
        // The loop stops at the first null from get, so an empty set runs no handler; the cast
        // throws ClassCastException if the set does not implement Synchrony.
        while ((_this = events.get(i++)) != null) {
          ((Synchrony)events).$callEvent_VideoState_REQUEST_NEXT_FRAME(_this, revert);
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
          ((MainThread)events).$callEvent_VideoState_REQUEST_NEXT_FRAME_MAIN_TREAD(_this, revert);
        }
      } finally {
        // Being in finally, the unlock still happens when a handler throws.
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
          ((WorkerThread)events).$callEvent_VideoState_REQUEST_NEXT_FRAME_WORKER_THREAD(_this, revert);
        }
      } finally {
        events.readUnlock();
      }
    }
  }
}
