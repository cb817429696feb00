/*
 * Contract for a set of event receivers. It is given a StateHandler and synced event ids, then
 * objects are added or removed. The three name arrays split events by delivery thread.
 */
package ly.img.android.pesdk.backend.model;

import androidx.annotation.CheckResult;

import java.util.HashSet;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public interface EventSetInterface {

    void setHandler(StateHandler stateHandler,  HashSet<String> syncedEventIds);

    void add(Object object);

    boolean remove(Object object);

    Object get(int index);

    @CheckResult
    boolean readLock();

    void readUnlock();


    String[] getSynchronyEventNames();

    String[] getMainThreadEventNames();

    String[] getWorkerThreadEventNames();

}
