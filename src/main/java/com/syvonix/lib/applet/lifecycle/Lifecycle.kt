package com.syvonix.lib.applet.lifecycle

/**
 * 持有生命周期状态的对象：状态变化时通知已注册的 [LifecycleObserver]
 */
abstract class Lifecycle {

    abstract fun addObserver(observer: LifecycleObserver)

    abstract fun removeObserver(observer: LifecycleObserver)

    abstract fun getCurrentState(): State

    enum class State {
        DESTROYED,
        INITIALIZED,
        CREATED,
        STARTED,
        RESUMED
    }

    enum class Event(private val targetState: State?) {
        ON_CREATE(State.CREATED),
        ON_START(State.STARTED),
        ON_RESUME(State.RESUMED),
        ON_PAUSE(State.STARTED),
        ON_STOP(State.CREATED),
        ON_DESTROY(State.DESTROYED),

        /**
         * Matches every event; it moves to no state of its own.
         */
        ON_ANY(null);

        /**
         * The state the owner is in once the event has happened.
         */
        fun getTargetState(): State {
            return targetState ?: throw IllegalArgumentException("$this has no target state")
        }
    }
}
