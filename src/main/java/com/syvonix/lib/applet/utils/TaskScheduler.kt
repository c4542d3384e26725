package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.modules.log.FLog
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs periodic background tasks on one scheduler thread.
 */
object TaskScheduler {

    private const val TAG = "TaskScheduler"

    private val scheduler: ScheduledExecutorService by lazy { Executors.newSingleThreadScheduledExecutor() }

    /**
     * Runs [task] after [delayMs] and then every [periodMs]. The task gets the run count (0 first)
     * and the schedule's Future, which may still be null on a first run with no delay. A run that
     * throws is logged and does not stop later runs.
     */
    fun schedule(task: (tick: Long, future: Future<*>?) -> Unit, delayMs: Long, periodMs: Long): Future<*> {
        val tick = AtomicLong()
        val futureRef = AtomicReference<Future<*>?>()
        val future = scheduler.scheduleAtFixedRate({
            try {
                task(tick.getAndIncrement(), futureRef.get())
            } catch (t: Throwable) {
                FLog.e(TAG, "scheduled task failed", t)
            }
        }, delayMs, periodMs, TimeUnit.MILLISECONDS)
        futureRef.set(future)
        return future
    }
}
