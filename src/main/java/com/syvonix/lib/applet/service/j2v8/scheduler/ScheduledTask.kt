/*
 * A TimerTask that carries its id, tag, delay and period and, each time it runs, passes itself to
 * its callback.
 */
package com.syvonix.lib.applet.service.j2v8.scheduler

import java.util.TimerTask

class ScheduledTask(
    val id: Int,
    val tag: Int,
    val delay: Long, // 延迟时间
    val period: Long, // 间隔时间
    private val callback: (ScheduledTask) -> Unit
) : TimerTask() {

    override fun run() =
        callback.invoke(this)

}
