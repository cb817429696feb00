/*
 * Fans one event out to three groups of event sets: those called at once on the triggering thread,
 * those called on the main thread and those called on the worker thread. callAll runs the first
 * group in place, then dispatches the worker group and posts the main-thread group. Two atomic
 * flags make sure repeated triggers start no second dispatch while one is still pending.
 * callFromMainThread and callFromWorkerThread clear their flag before walking their group, which
 * opens scheduling again. Every event set added first gets this caller's StateHandler and
 * init-state set.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.annotation.SuppressLint;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;
import ly.img.android.pesdk.utils.WeakSet;

/**
 * This is a helper class for the state dispatcher.
 */
public class EventCaller {
    /**
     * Synchronous group, walked directly inside callAll; the other two sets are only walked from
     * callFromMainThread and callFromWorkerThread.
     */
    private final WeakSet<EventSetInterface> objects;
    private final WeakSet<EventSetInterface> mainThreadObjects;
    private final WeakSet<EventSetInterface> workerThreadObjects;
    protected StateHandler stateHandler;
    protected HashSet<String> initStates;
    protected EventCall eventCall;
    /**
     * True while a main-thread or worker dispatch is scheduled and has not started yet;
     * compareAndSet in callAll lets only one trigger claim it.
     */
    private final AtomicBoolean waitForMainThreadCalled = new AtomicBoolean(false);
    private final AtomicBoolean waitForWorkerThreadCalled = new AtomicBoolean(false);

    public EventCaller(StateHandler stateHandler, HashSet<String> initStates, EventCall eventCall) {
        this.stateHandler = stateHandler;
        this.initStates = initStates;
        this.eventCall = eventCall;

        this.objects = new WeakSet<>();
        this.mainThreadObjects = new WeakSet<>();
        this.workerThreadObjects = new WeakSet<>();
    }

    /**
     * Add an EventSetInterface to this call group
     */
    public void add(EventSetInterface obj) {
        // Binds the set to this caller's handler and init states before it can receive any event
        // call.
        obj.setHandler(stateHandler, initStates);
        objects.addOnceStrict(obj);
    }

    /**
     * Add an EventSetInterface to the main thread group
     */
    public void addInMainThread(EventSetInterface obj) {
        obj.setHandler(stateHandler, initStates);
        mainThreadObjects.addOnceStrict(obj);
    }

    /**
     * Add an EventSetInterface to the worker thread group (Worker Thread plays a rendering thread)
     */
    public void addOnWorkerThread(EventSetInterface obj) {
        obj.setHandler(stateHandler, initStates);
        workerThreadObjects.addOnceStrict(obj);
    }


    /**
     * Runs this event on this current thread. After that runs all event where set as runOnMainThread
     * and runs this event on worker or rendering thread (this triggers the mainThreadCaller & workerThreadCaller).
     *
     */
    @SuppressLint("WrongThread")
    @AnyThread
    public void callAll(boolean isRevert) {

        if (objects.readLock()) {
            try {
                int i = 0;
                EventSetInterface obj;

                // Walks by index until get returns null; a readLock returning false skips the
                // group entirely.
                while ((obj = objects.get(i++)) != null) {
                    this.eventCall.call(obj, isRevert);
                }
            } finally {
                objects.readUnlock();
            }
        }
        // If a worker dispatch is already pending, this trigger adds none and its isRevert is not
        // passed on; the pending run uses the value of whichever call set the flag.
        if (waitForWorkerThreadCalled.compareAndSet(false, true)) {
            if(isRevert) {
                // From the UI thread the runnable's invoke is used; from any other thread run is
                // called directly, so the worker group is walked right here before the main-thread
                // post below.
                if (ThreadUtils.thisIsUiThread()) {
                    this.workerEventOnMainThreadRevert.invoke();
                } else {
                    this.workerEventOnMainThreadRevert.run();
                }
            } else {
                if (ThreadUtils.thisIsUiThread()) {
                    this.workerEventOnMainThread.invoke();
                } else {
                    this.workerEventOnMainThread.run();
                }
            }
        }
        // The main-thread group is always posted through ThreadUtils, after the synchronous group
        // and the worker step above.
        if (waitForMainThreadCalled.compareAndSet(false, true)) {
            if(isRevert) {
                ThreadUtils.runOnMainThread(mainThreadRunnableRevert);
            } else {
                ThreadUtils.runOnMainThread(mainThreadRunnable);
            }
        }
    }

    private final ThreadUtils.MainThreadRunnable mainThreadRunnable = new ThreadUtils.MainThreadRunnable() {
        @MainThread
        @Override
        public void run() {
            callFromMainThread(false);
        }
    };

    private final ThreadUtils.MainThreadRunnable mainThreadRunnableRevert = new ThreadUtils.MainThreadRunnable() {
        @MainThread
        @Override
        public void run() {
            callFromMainThread(true);
        }
    };

    @MainThread
    public void callFromMainThread(boolean isRevert) {
        // Clears the flag before iterating, so a trigger arriving during this walk schedules a
        // fresh run instead of being absorbed.
        waitForMainThreadCalled.set(false);
        if (mainThreadObjects.readLock()) {
            try {
                int i = 0;
                EventSetInterface obj;

                while ((obj = mainThreadObjects.get(i++)) != null) {
                    this.eventCall.callInMainThread(obj, isRevert);
                }
            } finally {
                mainThreadObjects.readUnlock();
            }
        }
    }

    /**
     * Both worker runnables carry the same sequence name and differ only in the isRevert value
     * they pass on.
     */
    private final ThreadUtils.WorkerThreadRunnable workerEventOnMainThread = new ThreadUtils.SequencedThreadRunnable("callWorkerEventsFromMainThread") {
        @WorkerThread
        @Override
        public void run() {
            callFromWorkerThread(false);
        }
    };

    private final ThreadUtils.WorkerThreadRunnable workerEventOnMainThreadRevert = new ThreadUtils.SequencedThreadRunnable("callWorkerEventsFromMainThread") {
        @WorkerThread
        @Override
        public void run() {
            callFromWorkerThread(true);
        }
    };

    @WorkerThread
    public void callFromWorkerThread(boolean isRevert) {
        // Same reset-then-walk order as callFromMainThread.
        waitForWorkerThreadCalled.set(false);
        if (workerThreadObjects.readLock()) {
            try {
                int i = 0;
                EventSetInterface obj;

                while ((obj = workerThreadObjects.get(i++)) != null) {
                    this.eventCall.callOnWorkerThread(obj, isRevert);
                }
            } finally {
                workerThreadObjects.readUnlock();
            }
        }
    }
}
