package com.syvonix.lib.applet.main.event

/**
 * Decides whether a queued API event may run now or has to wait for a signal.
 */
interface IBusyCheck {
    fun check(finAppletApiEvent: FinAppletApiEvent): State

    enum class State {
        WAIT_FOR_SIGNAL,
        HANDLE_NEXT_EVENT
    }
}
