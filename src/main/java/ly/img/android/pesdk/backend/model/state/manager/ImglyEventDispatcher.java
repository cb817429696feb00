/*
 * Routes named events to listener objects. register maps each object to an event-set class, builds
 * one event set per class on first use and adds it to the EventCaller of every event name it
 * declares, split into synchronous, main-thread and worker groups. Later objects of the same class
 * join that existing set. triggerEventCall records the name in initStates and runs its
 * EventCaller. EventCallers are created lazily per name from the static eventInterfaces registry
 * and cached.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.util.Log;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;

/**
 * This is to handle all events
 */
public abstract class ImglyEventDispatcher implements EventHandlerInterface {

    /**
     * Static registry from event name to EventCall, shared by all dispatchers; getEventCaller
     * reads it again after loading a class named after the event, so entries may be added by that
     * loading.
     */
    public static HashMap<String, EventCall> eventInterfaces = new HashMap<>();

    private StateHandler stateHandler;
    /**
     * Events are triggered on several threads while listeners on the main and worker threads read this set, so adding
     * and reading are synchronized on it.
     */
    private HashSet<String> initStates = new HashSet<String>() {
        @Override
        public synchronized boolean add(String name) {
            return super.add(name);
        }

        @Override
        public synchronized boolean contains(Object name) {
            return super.contains(name);
        }
    };
    /**
     * One EventCaller per event name, guarded by the read-write lock below.
     */
    private HashMap<String, EventCaller> eventCallerList = new HashMap<>();
    /**
     * One event set per event-set class, shared by every registered object of that class; guarded
     * by eventAccessorLock.
     */
    private HashMap<Class<?>, EventSetInterface> eventAccessors = new HashMap<>();

    private ReadWriteLock eventCallerLock = new ReentrantReadWriteLock();
    private Lock eventCallerReadLock = eventCallerLock.readLock();
    private Lock eventCallerWriteLock = eventCallerLock.writeLock();
    /**
     * A fair lock, so threads waiting to register or unregister acquire it in arrival order.
     */
    protected Lock eventAccessorLock = new ReentrantLock(true);


    @Keep
    public ImglyEventDispatcher() {
    }

    @Keep
    public ImglyEventDispatcher(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    /**
     * This puts new methode handler function objects into the dispatcher.
     *
     * @param obj is the object where the methods gets from
     */
    @Override
    public void register(Object obj) {
        Class<?> objClass = getEventSetClass(obj);

        eventAccessorLock.lock();
        EventSetInterface eventSet = eventAccessors.get(objClass);

        // First object of this class: the event set is built and wired to callers while the lock
        // is held, so two threads cannot create two sets for one class.
        if (eventSet == null) {

            // When getEventSetClass returns null, nothing is registered.
            if (objClass == null) {
                eventAccessorLock.unlock();
                return;
            }

            try {
                // Needs an accessible no-argument constructor; on failure the stack trace is
                // printed and eventSet stays null, so the check below returns without registering.
                eventSet = (EventSetInterface) objClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (eventSet == null) {
                eventAccessorLock.unlock();
                return;
            }
            String[] synchronyEventNames = eventSet.getSynchronyEventNames();
            String[] mainThreadEventNames = eventSet.getMainThreadEventNames();
            String[] workerThreadEventNames = eventSet.getWorkerThreadEventNames();


            // Names without an available caller are logged and skipped; the set still registers
            // for the remaining names.
            for (String eventName : synchronyEventNames) {
                EventCaller eventCaller = getEventCaller(eventName);

                if (eventCaller != null) {
                    eventCaller.add(eventSet);
                } else {
                    Log.e("ImglyEventDispatcher", "can't register \"" + eventName + "\", caller is not available.");
                }
            }
            for (String eventName : mainThreadEventNames) {
                EventCaller eventCaller = getEventCaller(eventName);

                if (eventCaller != null) {
                    eventCaller.addInMainThread(eventSet);
                } else {
                    Log.e("ImglyEventDispatcher", "can't register \"" + eventName + "\", caller is not available.");
                }
            }
            for (String eventName : workerThreadEventNames) {
                EventCaller eventCaller = getEventCaller(eventName);

                if (eventCaller != null) {
                    eventCaller.addOnWorkerThread(eventSet);
                } else {
                    Log.e("ImglyEventDispatcher", "can't register \"" + eventName + "\", caller is not available.");
                }
            }

            eventSet.setHandler(stateHandler, initStates);
            eventAccessors.put(objClass, eventSet);
        }
        // Only the map lookup and set creation run under the lock; the object is added to the set
        // afterwards.
        eventAccessorLock.unlock();

        eventSet.add(obj);
    }

    @Override
    public void unregister(Object obj) {
        // Only the lookup is locked; an unknown class, or one never registered, leaves nothing to
        // remove.
        Class<?> objClass = getEventSetClass(obj);

        eventAccessorLock.lock();
        EventSetInterface eventSet = eventAccessors.get(objClass);
        eventAccessorLock.unlock();

        if(eventSet != null) {
            eventSet.remove(obj);
        }
    }

    /**
     * call a Method based on its name
     */
    @Override
    public void triggerEventCall(String name, boolean isRevert) {
        // Recorded before dispatch, even when no caller exists for the name, so event sets sharing
        // initStates see it as triggered.
        initStates.add(name);
        EventCaller eventCaller = getEventCaller(name);
        if (eventCaller != null) {
            eventCaller.callAll(isRevert);
        }
    }

    /**
     * Double-checked lookup: a read-locked get first, then a second get under the write lock so
     * two threads cannot both create a caller for one name.
     */
    private EventCaller getEventCaller(String name) {
        eventCallerReadLock.lock();
        EventCaller eventCaller = eventCallerList.get(name);
        eventCallerReadLock.unlock();

        if (eventCaller == null) {
            eventCallerWriteLock.lock();
            try {
                eventCaller = eventCallerList.get(name);
                if (eventCaller == null) {
                    EventCall eventCall = ImglyEventDispatcher.eventInterfaces.get(name);

                    if (eventCall == null) {
                        try {
                            // Loads a class named after the event with dots turned into
                            // underscores, e.g. a.b becomes ly.img.android.events.$EventCall_a_b;
                            // if that class or its registry entry is missing, null is returned and
                            // nothing is cached, so the lookup is retried on the next call.
                            Class.forName("ly.img.android.events.$EventCall_" + name.replace(".", "_"));
                            eventCall = ImglyEventDispatcher.eventInterfaces.get(name);
                        } catch (ClassNotFoundException e) {
                            return null;
                        }
                    }

                    if (eventCall == null) {
                        return null;
                    }

                    eventCaller = new EventCaller(stateHandler, initStates, eventCall);
                    eventCallerList.put(name, eventCaller);
                }
            } finally {
                eventCallerWriteLock.unlock();
            }
        }

        return eventCaller;
    }

    /**
     * Maps a listener object to the event-set class to instantiate; null means the object is not
     * registered.
     */
    protected abstract Class<?> getEventSetClass(Object obj);

}
