/*
 * Registers a shared instance under "VideoState.SEEK_START" when the class loads and delivers that
 * event through three entry points. Each one read-locks the event set, reads objects by rising
 * index from zero until get yields null, and passes each object and the revert flag to the
 * matching method on the set.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Passes every object of the event set to the set's VideoState.SEEK_START handler.
 */
public class $EventCall_VideoState_SEEK_START implements EventCall {
  static {
    // The entry is keyed by this string, so lookups for the event succeed only after this class is
    // loaded.
    ImglyEventDispatcher.eventInterfaces.put("VideoState.SEEK_START", new $EventCall_VideoState_SEEK_START());
  }

  public interface Synchrony<T> {
    void $callEvent_VideoState_SEEK_START(T _this, boolean revert);
  }
  public interface WorkerThread<T> {
    void $callEvent_VideoState_SEEK_START_WORKER_THREAD(T _this, boolean revert);
  }
  public interface MainThread<T> {
    void $callEvent_VideoState_SEEK_START_MAIN_TREAD(T _this, boolean revert);
  }

  @Override
  public void call(EventSetInterface events, boolean revert){
    // Delivery is skipped entirely, with no unlock, when readLock returns false.
    if(events.readLock()) {
      try{
        int i = 0;
        Object _this;
        while ((_this = events.get(i++)) != null) {
          ((Synchrony)events).$callEvent_VideoState_SEEK_START(_this, revert);
        }
      } finally {
        // Running in finally, this releases the lock even after an exception.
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
          ((MainThread)events).$callEvent_VideoState_SEEK_START_MAIN_TREAD(_this, revert);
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
        // The cast to WorkerThread is applied to the set, which must implement it; the first null
        // from get ends the walk, so an empty set calls nothing.
        while ((_this = events.get(i++)) != null) {
          ((WorkerThread)events).$callEvent_VideoState_SEEK_START_WORKER_THREAD(_this, revert);
        }
      } finally {
        events.readUnlock();
      }
    }
  }
}
