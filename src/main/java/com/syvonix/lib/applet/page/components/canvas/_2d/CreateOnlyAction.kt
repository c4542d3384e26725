/*
 * Wraps one paint lambda as a draw action whose onCreate runs it; every other callback comes from
 * the adapter.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionAdapter

class CreateOnlyAction internal constructor(
    private val createAction: (paint: MyPaint) -> Unit,
) : OnDrawActionAdapter() {

    override fun onCreate(paint: MyPaint) {
        createAction(paint)
    }

}
