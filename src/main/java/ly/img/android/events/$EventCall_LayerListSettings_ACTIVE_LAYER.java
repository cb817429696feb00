/*
 * Dispatches the "LayerListSettings.ACTIVE_LAYER" event to a set of listeners. Loading the class
 * puts one shared instance into ImglyEventDispatcher.eventInterfaces under that key. Each of the
 * three call methods takes the set's read lock and walks its items by index. It hands each item,
 * with the isRevert flag unchanged, to the matching interface method and then releases the lock.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_LayerListSettings_ACTIVE_LAYER implements EventCall{
    static {ImglyEventDispatcher.eventInterfaces.put("LayerListSettings.ACTIVE_LAYER", new $EventCall_LayerListSettings_ACTIVE_LAYER());}

	 /**
	  * The set passed to call must implement this interface, or the cast there throws
	  * ClassCastException; MainThread and WorkerThread play the same part for the other two
	  * methods.
	  */
	 public interface Synchrony<T> { void $callEvent_LayerListSettings_ACTIVE_LAYER(T item, boolean isRevert);}
     public interface MainThread<T> { void $callEvent_LayerListSettings_ACTIVE_LAYER_MAIN_TREAD(T item, boolean isRevert);}
     public interface WorkerThread<T> { void $callEvent_LayerListSettings_ACTIVE_LAYER_WORKER_THREAD(T item, boolean isRevert);}

    @Override
    public void call(EventSetInterface eventCall, boolean isRevert) {
        // If readLock returns false, no listener is called and readUnlock is skipped, since no
        // lock was taken.
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object item;
                // Items are read from index 0 upward and the loop stops at the first null, so an
                // empty set gets no callbacks.
                while ((item = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall)
                        .$callEvent_LayerListSettings_ACTIVE_LAYER(item, isRevert);

                }
            } finally {
                // This sits in finally so that a listener that throws still leaves the read lock
                // released.
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface eventCall, boolean isRevert) {
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object item;
                while ((item = eventCall.get(i++)) != null) {
                    ((MainThread) eventCall)
                        .$callEvent_LayerListSettings_ACTIVE_LAYER_MAIN_TREAD(item, isRevert);

                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callOnWorkerThread(EventSetInterface eventCall, boolean isRevert) {
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object item;
                while ((item = eventCall.get(i++)) != null) {
                    ((WorkerThread) eventCall)
                        .$callEvent_LayerListSettings_ACTIVE_LAYER_WORKER_THREAD(item, isRevert);

                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }
}
