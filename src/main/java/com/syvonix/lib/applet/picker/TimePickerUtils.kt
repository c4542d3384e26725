/*
 * Compares, validates and pads H:M time strings, and builds the hour and minute tree of
 * LinkageItem nodes that a picker wheel shows. Comparisons split on the colon and check the hour,
 * then the minute. buildHours fills each hour only with the minutes inside the range.
 */
package com.syvonix.lib.applet.picker

import android.content.Context

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.picker.linkage.model.LinkageItem

import java.util.Locale

object TimePickerUtils {

    // 返回两个时间中较晚的一个
    fun earlierTime(valueA: String, valueB: String): String {
        // A part that is not a number counts as 0, and index 1 may be read, so values are expected
        // as H:M. Ties return valueB, so (10:00, 09:59) gives 10:00 and (08:30, 09:05) gives
        // 09:05.
        val timeA = valueA.split(":").map { it.toIntOrNull() ?: 0 }
        val timeB = valueB.split(":").map { it.toIntOrNull() ?: 0 }
        return if (timeA[0] <= timeB[0] && (timeA[0] < timeB[0] || timeA[1] <= timeB[1])) valueB else valueA
    }

    // 返回两个时间中较早的一个
    fun laterTime(valueA: String, valueB: String): String {
        // Ties give valueB. For (08:30, 08:15) the hours 8 and 8 match, then 30 is compared with
        // 15, giving 08:15.
        val timeA = valueA.split(":").map { it.toIntOrNull() ?: 0 }
        val timeB = valueB.split(":").map { it.toIntOrNull() ?: 0 }
        return if (timeA[0] >= timeB[0] && (timeA[0] > timeB[0] || timeA[1] >= timeB[1])) valueB else valueA
    }

    fun validTimeOrDefault(value: String, defValue: String): String {
        // The whole string must match an hour of 0-23 and a minute of 0-59, each with one or two
        // digits. So 9:5 and 07:05 pass, while 24:00 and 07:60 give defValue.
        val patternPass = "^(([0-1]?[0-9])|([2][0-3])):([0-5]?[0-9])\$".toRegex() matches value
        return if (patternPass) value else defValue
    }

    fun buildHours(
        context: Context,
        minH: Int,
        minM: Int,
        maxH: Int,
        maxM: Int
    ): List<LinkageItem> {
        // If minH is above maxH the loop never runs and the list is empty.
        val hourList = ArrayList<LinkageItem>()
        // The first hour starts at minM, the last hour ends at maxM, and the rest run 0..59. If
        // minH equals maxH, the first-hour branch wins and the minutes run to maxM. Example: 8:30 to
        // 10:15 gives 30..59, then 0..59, then 0..15; 8:10 to 8:40 gives 10..40.
        for (hour in minH..maxH) {
            val hourItem = LinkageItem(hour.toString() + context.getString(R.string.fin_time_picker_hour))
            if (hour == minH) {
                for (minute in minM..(if (minH == maxH) maxM else 59)) {
                    hourItem.subLevelList.add(
                        LinkageItem(
                            minute.toString() + context.getString(
                                R.string.fin_time_picker_minute
                            )
                        )
                    )
                }
            } else {
                if (hour == maxH) {
                    for (minute in 0..maxM) {
                        hourItem.subLevelList.add(
                            LinkageItem(
                                minute.toString() + context.getString(
                                    R.string.fin_time_picker_minute
                                )
                            )
                        )
                    }
                } else {
                    for (minute in 0..59) {
                        hourItem.subLevelList.add(
                            LinkageItem(
                                minute.toString() + context.getString(
                                    R.string.fin_time_picker_minute
                                )
                            )
                        )
                    }
                }
            }
            hourList.add(hourItem)
        }
        return hourList
    }

    fun padTime(value: String): String {
        return if (value.length == 1) "0$value" else value
    }

    /**
     * Text is kept when the locale is missing, CHINESE or CHINA. Otherwise 时 and then 分 are
     * removed from the end, so 8时 becomes 8 and 30分 becomes 30.
     */
    fun localizeTime(value: String): String {
        val locale = FinAppEnv.finAppConfig.locale ?: Locale.CHINESE
        return if (locale == Locale.CHINESE || locale == Locale.CHINA) {
            value
        } else {
            value.removeSuffix("时").removeSuffix("分")
        }
    }

}
