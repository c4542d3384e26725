/*
 * Every picker call is resolved to the page on top of the host's page stack and the call's
 * callback id, and all later replies go through page.invokeCallback with that id. Each picker
 * reads its JSON params into LinkageItem columns or clamped time and date text, then opens a
 * dialog whose confirm and cancel hooks are PickerBridge adapters or lambdas that send the reply.
 * The multi picker is kept in PickerBridge.currentPicker, so updateMultiPickerView only works
 * after showMultiPickerView and while that dialog is still showing. Column changes are pushed to
 * the page as events, not as callback replies.
 */
package com.syvonix.lib.applet.picker

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiCancelString
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.picker.dialog.DatetimePickerDialog
import com.syvonix.lib.applet.picker.dialog.LinkagePickerDialog
import com.syvonix.lib.applet.picker.dialog.MultiplePickerDialog
import com.syvonix.lib.applet.picker.dialog.NormalPickerDialog
import com.syvonix.lib.applet.picker.linkage.model.LinkageItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * The page's native pickers: showPickerView (one column), showMultiPickerView (several columns,
 * updated by updateMultiPickerView) and showDatePickerView (mode "time": hour and minute; else a
 * date of fields "year", "month" or "day"). The choice or the cancel goes back to the calling
 * page's callback through PickerBridge.
 */
internal class PickerApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> =
        arrayOf(SHOW_PICKER, SHOW_MULTI_PICKER, UPDATE_MULTI_PICKER, SHOW_DATE_PICKER)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // The reply targets whichever page is on top of the stack at the time of the call.
        val page = host.pageStack?.getTopPage()?.pageCore
        val callbackId = callback.event?.callbackId
        // Every later reply needs both a page and the callback id, so without either the failure
        // goes straight to the raw callback.
        if (page == null || callbackId == null) {
            callback.onFail(JSONObject().put("errMsg", "$event:fail no page"))
            return
        }
        // An event outside these four matches no branch and gets no reply.
        when (event) {
            SHOW_PICKER -> showPicker(page, callbackId, param)
            SHOW_MULTI_PICKER -> showMultiPicker(page, callbackId, param)
            UPDATE_MULTI_PICKER -> updateMultiPicker(page, callbackId, param)
            SHOW_DATE_PICKER -> if (param.optString("mode") == "time") {
                showTimePicker(page, callbackId, param)
            } else {
                showDatePicker(page, callbackId, param)
            }
        }
    }

    /**
     * A null array has length 0, so the !! is never reached for it; each entry is read with
     * optString, so [1,"a"] gives the items "1" and "a".
     */
    private fun items(array: JSONArray?): List<LinkageItem> =
        (0 until (array?.length() ?: 0)).map { LinkageItem(array!!.optString(it)) }

    private fun showPicker(page: PageCore, callbackId: String, param: JSONObject) {
        val array = param.optJSONArray("array")
        if (array == null) {
            page.invokeCallback(callbackId, apiFailString(SHOW_PICKER, "array is required"))
            return
        }
        // A null position from the dialog is confirmed as 0.
        val confirm = PickerBridge.PickerConfirm(page, callbackId)
        NormalPickerDialog(
            activity(), items(array), param.optInt("current"), param.optString("title"),
            PickerBridge.PickerCancel(page, callbackId)
        ) { position -> confirm(position ?: 0) }.show()
    }

    private fun showMultiPicker(page: PageCore, callbackId: String, param: JSONObject) {
        val array = param.optJSONArray("array")
        if (array == null) {
            page.invokeCallback(callbackId, apiFailString(SHOW_MULTI_PICKER, "array is required"))
            return
        }
        // Each entry should be an inner array; an entry that is not one gives an empty column, so
        // [["a","b"],"x"] gives one column of two items and one empty column.
        val columns = (0 until array.length()).map { items(array.optJSONArray(it)) }
        val current = param.optJSONArray("current")
        // One selection per column, with 0 for any missing index or missing current: current [2]
        // with three columns gives [2, 0, 0].
        val selected = columns.indices.map { current?.optInt(it) ?: 0 }
        val confirm = PickerBridge.MultiPickerConfirm(page, callbackId)
        val dialog = MultiplePickerDialog(
            activity(), columns, selected, param.optString("title"),
            { column, value ->
                page.publishEvent(EVENT_MULTI_PICKER_CHANGE, JSONObject().put("column", column).put("value", value).toString())
            },
            PickerBridge.MultiPickerDismissCancel(page, callbackId)
        ) { result -> confirm(result ?: JSONArray()) }
        // Stored so that a later updateMultiPicker call can reach this dialog; the next multi
        // picker replaces it.
        PickerBridge.currentPicker = dialog
        dialog.show()
    }

    private fun updateMultiPicker(page: PageCore, callbackId: String, param: JSONObject) {
        val dialog = PickerBridge.currentPicker as? MultiplePickerDialog
        // Fails if no multi picker was stored, if the stored picker is another kind, or if it has
        // been closed.
        if (dialog == null || !dialog.isShowing) {
            page.invokeCallback(callbackId, apiFailString(UPDATE_MULTI_PICKER, "no picker shown"))
            return
        }
        // A missing array replaces the column with no items.
        dialog.updateColumn(param.optInt("column"), param.optInt("current"), items(param.optJSONArray("array")))
        page.invokeCallback(callbackId, apiOk(UPDATE_MULTI_PICKER).toString())
    }

    private fun showTimePicker(page: PageCore, callbackId: String, param: JSONObject) {
        val start = TimePickerUtils.validTimeOrDefault(param.optString("start"), "00:00")
        val end = TimePickerUtils.validTimeOrDefault(param.optString("end"), "23:59")
        // The value is kept inside start..end.
        val value = TimePickerUtils.laterTime(
            TimePickerUtils.earlierTime(TimePickerUtils.validTimeOrDefault(param.optString("value"), start), start),
            end
        )
        // Each string must split into two numeric parts, so "09:30" gives 9 and 30; toInt throws
        // on any other shape.
        val (minH, minM) = start.split(":").map { it.toInt() }
        val (maxH, maxM) = end.split(":").map { it.toInt() }
        val (hour, minute) = value.split(":").map { it.toInt() }
        val hours = TimePickerUtils.buildHours(activity(), minH, minM, maxH, maxM)
        // The first selection is given as wheel text: the number without a leading zero followed
        // by the localized unit.
        LinkagePickerDialog(
            activity(), hours,
            hour.toString() + activity().getString(com.syvonix.lib.applet.R.string.fin_time_picker_hour) to
                minute.toString() + activity().getString(com.syvonix.lib.applet.R.string.fin_time_picker_minute),
            param.optString("title"),
            PickerBridge.DatePickerCancel(page, callbackId),
            PickerBridge.DatePickerConfirm(page, callbackId)
        ).show()
    }

    private fun showDatePicker(page: PageCore, callbackId: String, param: JSONObject) {
        val fields = param.optString("fields", "day")
        val start = DatePickerUtils.validDateOrDefault(param.optString("start"), "1900-01-01")
        val end = DatePickerUtils.validDateOrDefault(param.optString("end"), "2100-12-31")
        // If a date has fewer parts after padDate, the start falls back to month 1 and day 1, and
        // the end falls back to month 12 and day 31.
        val startParts = DatePickerUtils.padDate(start).split("-").map { it.toInt() }
        val endParts = DatePickerUtils.padDate(end).split("-").map { it.toInt() }
        val minY = startParts[0]
        val minM = startParts.getOrElse(1) { 1 }
        val minD = startParts.getOrElse(2) { 1 }
        val maxY = endParts[0]
        val maxM = endParts.getOrElse(1) { 12 }
        val maxD = endParts.getOrElse(2) { 31 }
        // Today's date in yyyy-MM-dd form is used as the value when the page sends no valid one.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(java.util.Date())
        val value = DatePickerUtils.maxDate(
            DatePickerUtils.minDate(DatePickerUtils.validDateOrDefault(param.optString("value"), today), start),
            end
        ).split("-")
        val context = activity()
        val years = DatePickerUtils.buildYears(context, minY, minM, minD, maxY, maxM, maxD)
        // The month and day pass through toInt before the unit is added, so "03" shows as "3"; the
        // year text is kept as given.
        DatetimePickerDialog(
            context, years.toMutableList(),
            Triple(
                value[0] + context.getString(com.syvonix.lib.applet.R.string.fin_time_picker_year),
                value.getOrElse(1) { "1" }.toInt().toString() + context.getString(com.syvonix.lib.applet.R.string.fin_time_picker_month),
                value.getOrElse(2) { "1" }.toInt().toString() + context.getString(com.syvonix.lib.applet.R.string.fin_time_picker_day)
            ),
            fields, param.optString("title"),
            { page.invokeCallback(callbackId, apiCancelString(SHOW_DATE_PICKER)) }
        ) { year, month, day ->
            val picked = when (fields) {
                "year" -> year
                "month" -> "$year-${DatePickerUtils.padTwoDigits(month)}"
                else -> "$year-${DatePickerUtils.padTwoDigits(month)}-${DatePickerUtils.padTwoDigits(day)}"
            }
            // The value is shaped by fields: "year" sends the year alone, "month" sends
            // year-month, and any other fields sends year-month-day; month and day go through
            // padTwoDigits.
            page.invokeCallback(callbackId, apiOk(SHOW_DATE_PICKER).put("value", picked).toString())
        }.show()
    }

    private fun activity() = host.activity

    companion object {
        const val SHOW_PICKER = "showPickerView"
        const val SHOW_MULTI_PICKER = "showMultiPickerView"
        const val UPDATE_MULTI_PICKER = "updateMultiPickerView"
        const val SHOW_DATE_PICKER = "showDatePickerView"
        /**
         * Name of the event that carries column and value to the page each time a multi picker
         * column changes.
         */
        const val EVENT_MULTI_PICKER_CHANGE = "onMultiPickerViewChange"
    }
}
