package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

internal object ClearAndRecycleSteps : (MutableList<out DrawStep>) -> Unit {

    override fun invoke(steps: MutableList<out DrawStep>) {
        // Copy first so the list is already empty while the steps are recycled
        val copy: MutableList<DrawStep> = mutableListOf()
        copy.addAll(steps)
        steps.clear()
        copy.forEach { it.onRecycle() }
    }
}
