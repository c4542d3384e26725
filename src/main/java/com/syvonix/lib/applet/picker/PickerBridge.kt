/*
 * Turns native picker results into JSON replies for the page. Each nested class is a function
 * object that a picker dialog calls on cancel or confirm. It builds a result with apiOk or
 * apiCancelString under the matching API name and sends it as a string through page.invokeCallback
 * with its stored callback ID. The companion's currentPicker is shared by all handlers: the
 * multi-picker's dismiss-cancel and final confirm reset it to null before replying, while the
 * column confirm leaves it set.
 */
package com.syvonix.lib.applet.picker

import android.app.Dialog
import com.syvonix.lib.applet.api.apiCancelString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONArray

internal class PickerBridge {

    /**
     * Replies to a single-column picker's cancel with only the cancel string and no payload.
     */
    internal class PickerCancel(
        private val page: PageCore,
        private val callbackID: String
    ) : () -> Unit {
        override fun invoke() {
            page.invokeCallback(callbackID, apiCancelString("showPickerView"))
        }
    }

    internal class PickerConfirm(
        private val page: PageCore,
        private val callbackID: String
    ) : (Int) -> Unit {
        /**
         * selectRow goes into "index" unchanged; this handler does no range check.
         */
        override fun invoke(selectRow: Int) {
            val ret = apiOk("showPickerView")
            ret.put("index", selectRow)
            page.invokeCallback(callbackID, ret.toString())
        }
    }

    internal class DatePickerCancel(
        private val page: PageCore,
        private val callbackID: String
    ) : () -> Unit {
        override fun invoke() {
            page.invokeCallback(callbackID, apiCancelString("showDatePickerView"))
        }
    }

    internal class DatePickerConfirm(
        private val page: PageCore,
        private val callbackID: String
    ) : (String, String) -> Unit {
        /**
         * Each part is run through TimePickerUtils.padTime and the two are joined with a colon, so
         * "value" takes the form hour:minute.
         */
        override fun invoke(hour: String, minute: String) {
            val paddedTime =
                TimePickerUtils.padTime(hour) + ":" + TimePickerUtils.padTime(minute)
            val ret = apiOk("showDatePickerView")
            ret.put("value", paddedTime)
            page.invokeCallback(callbackID, ret.toString())
        }
    }

    /**
     * Unlike MultiPickerDismissCancel, this cancel leaves currentPicker set.
     */
    internal class MultiPickerCancel(
        private val page: PageCore,
        private val callbackID: String
    ) : () -> Unit {
        override fun invoke() {
            page.invokeCallback(callbackID, apiCancelString("showMultiPickerView"))
        }
    }

    internal class MultiPickerDismissCancel(
        private val page: PageCore,
        private val callbackID: String
    ) : () -> Unit {
        override fun invoke() {
            // Cleared before the callback, so the closed dialog is no longer the target of column
            // updates.
            currentPicker = null
            page.invokeCallback(callbackID, apiCancelString("showMultiPickerView"))
        }
    }

    internal class MultiPickerColumnsConfirm(
        private val page: PageCore,
        private val callbackID: String
    ) : (Int, Int, Int) -> Unit {
        /**
         * Reports the three column indexes in order as "current", so 1, 0, 2 gives [1,0,2];
         * currentPicker stays set because the dialog is still open.
         */
        override fun invoke(column1: Int, column2: Int, column3: Int) {
            val ret = apiOk("showMultiPickerView")
            val array = JSONArray().put(column1)
                .put(column2)
                .put(column3)
            ret.put(
                "current",
                array
            )
            page.invokeCallback(callbackID, ret.toString())
        }
    }

    internal class MultiPickerConfirm(
        private val page: PageCore,
        private val callbackID: String
    ) : (JSONArray) -> Unit {
        /**
         * The caller's array becomes "current" as given, with no check on its length.
         */
        override fun invoke(array: JSONArray) {
            currentPicker = null
            val ret = apiOk("showMultiPickerView")
            ret.put("current", array)
            page.invokeCallback(callbackID, ret.toString())
        }
    }

    /**
     * A single shared field, so only one multi-column picker can be tracked at a time.
     */
    companion object {
        /**
         * The multi-column picker on screen, so that column updates reach it; cleared when it
         * closes.
         */
        var currentPicker: Dialog? = null
    }
}
