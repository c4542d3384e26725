package com.syvonix.lib.applet.main.state

/** A state of the applet launch state machine, as the status log names it. */
interface AppletState {
    companion object {
        fun describe(state: AppletState): String = state.javaClass.simpleName
    }
}
