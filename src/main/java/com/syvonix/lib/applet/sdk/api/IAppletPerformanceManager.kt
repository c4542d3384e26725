package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.sdk.model.Performance

/**
 * Records the start and the end of traced applet events (launch, page loads).
 */
interface IAppletPerformanceManager {

    fun traceEventStart(performance: Performance)

    fun traceEventEnd(performance: Performance)
}
