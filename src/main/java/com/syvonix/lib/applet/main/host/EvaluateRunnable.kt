/*
 * Asks the action's host to evaluate JavaScript and reports the value through the action's API
 * callback.
 */
package com.syvonix.lib.applet.main.host

internal class EvaluateRunnable(private val action: EvaluateAction) : Runnable {

    override fun run() {
        action.appCallback.host.evaluateJavascript(EvaluateCallback(action.callback))
    }
}
