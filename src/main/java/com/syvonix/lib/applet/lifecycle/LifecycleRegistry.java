/*
 * Tracks one lifecycle state and notifies registered observers when an event moves it to a
 * different state. handleLifecycleEvent sets the new state, then calls the matching observer
 * method on a snapshot of the list, so observers may add or remove themselves during a callback.
 * ON_DESTROY empties the list after notifying, so observers must register again for a later cycle.
 */
package com.syvonix.lib.applet.lifecycle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * {@link LifecycleRegistry} 是一个简单的持有lifecycle状态的实现，状态变化时回调已注册的observer。
 *
 */

public class LifecycleRegistry extends Lifecycle {

    /**
     * Created on the first addObserver; null means nobody has registered yet.
     */
    private ArrayList<LifecycleObserver> observers = null;

    private State state = State.INITIALIZED;

    @Override
    public void addObserver(LifecycleObserver observer) {
        if(observers==null){
            observers = new ArrayList<>();
        }
        // There is no duplicate check: an observer added twice is called twice, and removeObserver
        // drops one entry per call.
        observers.add(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    public void handleLifecycleEvent(Event event) {
        State targetState = event.getTargetState();
        // This compares target states, not events, so a repeated event, or any event aiming at the
        // current state, sends no callbacks.
        if(state==targetState){//相同状态不用触发回调
            return;
        }
        // The state is updated even when there are no observers, so getCurrentState stays correct.
        state=targetState;
        if(observers==null){
            return;
        }

        switch (event) {
            case ON_CREATE:
                forEachWithCopy(new OnForEach<LifecycleObserver>() {
                    @Override
                    public void onEach(LifecycleObserver observer) {
                        observer.onCreate();
                    }
                });
                break;
            case ON_START:
                forEachWithCopy(new OnForEach<LifecycleObserver>() {
                    @Override
                    public void onEach(LifecycleObserver observer) {
                        observer.onStart();
                    }
                });
                break;
            case ON_RESUME:
                forEachWithCopy(new OnForEach<LifecycleObserver>() {
                    @Override
                    public void onEach(LifecycleObserver observer) {
                        observer.onResume();
                    }
                });
                break;
            case ON_PAUSE:
                forEachWithCopy(new OnForEach<LifecycleObserver>() {
                    @Override
                    public void onEach(LifecycleObserver observer) {
                        observer.onPause();
                    }
                });
                break;
            case ON_STOP:
                forEachWithCopy(new OnForEach<LifecycleObserver>() {
                    @Override
                    public void onEach(LifecycleObserver observer) {
                        observer.onStop();
                    }
                });
                break;
            case ON_DESTROY:
                forEachWithCopy(new OnForEach<LifecycleObserver>() {
                    @Override
                    public void onEach(LifecycleObserver observer) {
                        observer.onDestroy();
                    }
                });
                observers.clear();
                break;
            // ON_ANY only updates the state; no observer method is called.
            case ON_ANY:
                break;
        }
    }

    private interface OnForEach<T> {
        void onEach(T t);
    }

    private void forEachWithCopy(OnForEach<LifecycleObserver> onEach){
        // Iterating a copy avoids ConcurrentModificationException when a callback changes the
        // observers; removals take effect from the next event.
        ArrayList<LifecycleObserver> tmpObservers = new ArrayList<>(observers);
        Iterator<LifecycleObserver> iterator = tmpObservers.iterator();
        while(iterator.hasNext()){
            LifecycleObserver value = iterator.next();
            onEach.onEach(value);
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        if(observers!=null){
            observers.remove(observer);
        }
    }
}
