package ly.img.android.pesdk.backend.model;

/**
 * One event dispatched three ways; isRevert is passed through unchanged to the receiving set.
 */
public interface EventCall {

    /**
     * Dispatches the event to the given event set on the calling thread.
     */
    void call(EventSetInterface eventSet, boolean isRevert);

    /**
     * Dispatches the event to the given event set on the main thread.
     */
    void callInMainThread(EventSetInterface eventSet, boolean isRevert);
    /**
     * Dispatches the event to the given event set on a worker thread.
     */
    void callOnWorkerThread(EventSetInterface eventSet, boolean isRevert);
}
