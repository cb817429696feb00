/*
 * Registers a shared instance under "VideoState.REQUEST_SEEK" when the class loads and delivers
 * that event in plain, main-thread or worker-thread form. Each form read-locks the event set,
 * visits its objects in index order until get returns null, and hands each one with the revert
 * flag to the set's own matching method.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Passes every object of the event set to the set's VideoState.REQUEST_SEEK handler.
 */
public class $EventCall_VideoState_REQUEST_SEEK implements EventCall {
  static {
    // The dispatcher map keeps one entry per key, so this put replaces any earlier value stored
    // under the same string.
    ImglyEventDispatcher.eventInterfaces.put("VideoState.REQUEST_SEEK", new $EventCall_VideoState_REQUEST_SEEK());
  }

  public interface Synchrony<T> {
    void $callEvent_VideoState_REQUEST_SEEK(T _this, boolean revert);
  }
  public interface WorkerThread<T> {
    void $callEvent_VideoState_REQUEST_SEEK_WORKER_THREAD(T _this, boolean revert);
  }
  public interface MainThread<T> {
    void $callEvent_VideoState_REQUEST_SEEK_MAIN_TREAD(T _this, boolean revert);
  }

  @Override
  public void call(EventSetInterface events, boolean revert){
    // A false result from readLock means nothing is delivered and nothing is unlocked.
    if(events.readLock()) {
      try{
        int i = 0;
        Object _this;
        while ((_this = events.get(i++)) != null) {
          ((Synchrony)events).$callEvent_VideoState_REQUEST_SEEK(_this, revert);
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
        // The set, not the visited object, is cast to MainThread, so the set must implement that
        // interface; an object after a null slot is never reached.
        while ((_this = events.get(i++)) != null) {
          ((MainThread)events).$callEvent_VideoState_REQUEST_SEEK_MAIN_TREAD(_this, revert);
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
          ((WorkerThread)events).$callEvent_VideoState_REQUEST_SEEK_WORKER_THREAD(_this, revert);
        }
      } finally {
        // The finally block keeps the lock balanced even if a handler fails.
        events.readUnlock();
      }
    }
  }
}
