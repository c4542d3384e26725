/*
 * Keeps one lazily created java.util.Timer and a SparseArray of tasks keyed by id, scheduling
 * ScheduledTask objects once or at a fixed rate and cancelling them by id or all together. Each
 * task is put in the map before it goes to the Timer, so it stays there even when the Timer
 * rejects it.
 */
package com.syvonix.lib.applet.service.j2v8.scheduler

import android.util.SparseArray
import java.util.Timer

/**
 * description: 基于Java原生的Java.util.Timer类管理定时器
 *
 */
class TimerScheduler {
    private val timer by lazy(TimerFactory)
    private val timerTasks: SparseArray<ScheduledTask> by lazy(TaskMapFactory)

    /**
     * A task instance can be handed to the Timer only once; scheduling it again, or after
     * cancelling it, throws IllegalStateException, which is only printed.
     */
    fun scheduleRepeating(timerTask:ScheduledTask) {
        timerTasks.put(timerTask.id, timerTask)
        try {
            timer.scheduleAtFixedRate(timerTask,timerTask.delay,timerTask.period)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    fun scheduleOnce(timerTask: ScheduledTask) {
        timerTasks.put(timerTask.id, timerTask)
        try {
            timer.schedule(timerTask,timerTask.delay)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    fun cancelTask(id:Int) {
        val task = timerTasks[id]
        task?.cancel()
        timerTasks.remove(id)
    }

    /**
     * After Timer.cancel this instance's timer rejects new tasks with IllegalStateException,
     * caught and printed by the schedule methods.
     */
    fun cancelAll() {
        timer.cancel()
        timerTasks.clear()
    }

    private object TimerFactory: Function0<Timer> {
        override fun invoke(): Timer {
            return Timer()
        }
    }

    private object TaskMapFactory: Function0<SparseArray<ScheduledTask>> {
        override fun invoke(): SparseArray<ScheduledTask> {
             return SparseArray()
        }
    }
}
