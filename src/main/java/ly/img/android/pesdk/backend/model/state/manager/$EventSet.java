/*
 * Base for event sets that hold the listener objects of one class. Add, remove, indexed get and
 * the read lock all delegate to a WeakSet, and EventCaller reads it by locking, calling get with
 * rising indexes until it returns null, then unlocking. setHandler stores the StateHandler and the
 * shared set of names of events already triggered. getStateModel reads through that handler, so
 * setHandler must run first.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import androidx.annotation.NonNull;

import java.util.HashSet;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.WeakSet;

/**
 * This class set simplify working with events
 */
public abstract class $EventSet implements EventSetInterface {

    private StateHandler handler;
    private WeakSet<Object> weakSet = new WeakSet<>();
    protected HashSet<String> initStates;

    @Override
    public void add(Object obj) {
        weakSet.addOnceStrict(obj);
    }

    @Override
    public boolean readLock() {
        return weakSet.readLock();
    }

    @Override
    public Object get(int index) {
        return weakSet.get(index);
    }

    @Override
    public boolean remove(Object obj) {
        return weakSet.remove(obj);
    }

    @Override
    public void readUnlock() {
        weakSet.readUnlock();
    }

    @Override
    public void setHandler(StateHandler handler, HashSet<String> initStates) {
        this.handler = handler;
        this.initStates = initStates;
    }

    public <StateClass extends StateObservable<?>> StateClass getStateModel(@NonNull Class<StateClass> stateClass) {
        return handler.getStateModel(stateClass);
    }
}
