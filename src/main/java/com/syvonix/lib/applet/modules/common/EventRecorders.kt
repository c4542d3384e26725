@file:JvmName("CommonKt")
@file:JvmMultifileClass

package com.syvonix.lib.applet.modules.common

import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.report.AppletEventReporter
import com.syvonix.lib.applet.report.EventRecorder
import com.syvonix.lib.applet.report.IEventRecorder

/**
 * The SDK's event recorder: in the applet process events are forwarded to the main process,
 * where EventRecorder stores them for upload.
 */
val eventRecorder: IEventRecorder by lazy {
    if (FinAppEnv.isAppletProcess) AppletEventReporter() else mainEventRecorder
}

/** The recorder that stores events: the main-process service records the forwarded ones into it. */
val mainEventRecorder: IEventRecorder by lazy { EventRecorder() }
