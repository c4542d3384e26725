/*
 * Defines what FinRefreshLayout needs from a header: its pull limit, its height and its show and
 * hide durations, plus callbacks for prepare, refresh, reset, scroll progress and completion.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

interface RefreshHeader {

    fun getMaxPullHeight(): Int
    fun getHeaderHeight(): Int
    fun getShowDuration(): Long
    fun getHideDuration(): Long

    fun onPrepare(refreshLayout: FinRefreshLayout)
    fun onRefresh(refreshLayout: FinRefreshLayout)
    fun onReset(refreshLayout: FinRefreshLayout)
    fun onScroll(refreshLayout: FinRefreshLayout, offset: Int, percent: Float, isDragging: Boolean)
    fun onComplete(refreshLayout: FinRefreshLayout, complete: Boolean)
}
