/*
 * Dispatch glue for the "TransformSettings.STATE_REVERTED" event. The static block puts one
 * instance into the dispatcher's table under that key, and each of the three overrides iterates
 * the event set's receivers under its read lock. The nested interface the set is cast to
 * (Synchrony, MainThread or WorkerThread) decides which callback name is called.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_TransformSettings_STATE_REVERTED implements EventCall {
  public interface Synchrony<T> {
    void $callEvent_TransformSettings_STATE_REVERTED(T eventReceiver, boolean isRevert);
  }
  public interface MainThread<T> {
    void $callEvent_TransformSettings_STATE_REVERTED_MAIN_TREAD(T eventReceiver, boolean isRevert);
  }
  public interface WorkerThread<T> {
    void $callEvent_TransformSettings_STATE_REVERTED_WORKER_THREAD(T eventReceiver, boolean isRevert);
  }

  static {
    // The key string is what the dispatcher uses to find this instance; it is stored when the
    // class is initialised.
    ImglyEventDispatcher.eventInterfaces.put("TransformSettings.STATE_REVERTED",
        new $EventCall_TransformSettings_STATE_REVERTED());
  }

  @Override
  public void call(EventSetInterface eventSets, boolean isRevert) {
      if (eventSets.readLock()) {
        try {
          int i = 0;
          Object receiver;
        // Post-increment reads index i and then moves on; the loop ends at the first null
        // returned.
        while ((receiver = eventSets.get(i++)) != null) {
          ((Synchrony)eventSets).$callEvent_TransformSettings_STATE_REVERTED(receiver, isRevert);
        }
      } finally {
          eventSets.readUnlock();
        }
      }
  }

  @Override
  public void callInMainThread(EventSetInterface eventSets, boolean isRevert) {
      if (eventSets.readLock()) {
        try {
          int i = 0;
          Object receiver;
        while ((receiver = eventSets.get(i++)) != null) {
          ((MainThread)eventSets).$callEvent_TransformSettings_STATE_REVERTED_MAIN_TREAD(receiver, isRevert);
        }
      } finally {
          // This finally block is reached only if readLock returned true, so unlock is never
          // called without a matching lock.
          eventSets.readUnlock();
        }
      }
  }

  @Override
  public void callOnWorkerThread(EventSetInterface eventSets, boolean isRevert) {
      if (eventSets.readLock()) {
        try {
          int i = 0;
          Object receiver;
        while ((receiver = eventSets.get(i++)) != null) {
          ((WorkerThread)eventSets).$callEvent_TransformSettings_STATE_REVERTED_WORKER_THREAD(receiver, isRevert);
        }
      } finally {
          eventSets.readUnlock();
        }
      }
  }
}
