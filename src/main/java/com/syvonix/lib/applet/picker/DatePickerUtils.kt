/*
 * Parses, compares, validates and pads date strings of the forms yyyy, yyyy-MM and yyyy-MM-dd, and
 * builds the year, month and day tree of LinkageItem nodes that a picker wheel shows. buildYears
 * walks each year in range and calls buildMonths, which calls buildDays for each month, with
 * daysInMonth giving month lengths to both. localizeDateText turns the Chinese-suffixed labels of
 * that tree into text for other locales. The helpers share no state, and each call makes its own
 * SimpleDateFormat instances.
 */
package com.syvonix.lib.applet.picker

import android.app.Activity
import android.content.Context

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.picker.linkage.model.LinkageItem

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DatePickerUtils {

    private val yearMonthDayPatterns = arrayListOf(
        "yyyy",
        "yyyy-MM",
        "yyyy-MM-dd"
    )

    /**
     * Tried longest first, because parsing stops early without error: yyyy alone would read
     * 2020-03-15 as 2020-01-01 and lose the month and day.
     */
    private val dayMonthYearPatterns = arrayListOf(
        "yyyy-MM-dd",
        "yyyy-MM",
        "yyyy"
    )

    // 返回两个日期中较晚的一个
    fun minDate(valueA: String, valueB: String): String {
        // Each value keeps the first pattern that parses it, so the two may be read at different
        // precision: 2020 becomes 2020-01-01 and ties with 2020-01-01.
        var dateA: Date? = null
        var dateB: Date? = null
        for (pattern in dayMonthYearPatterns) {
            val sdf = SimpleDateFormat(pattern, Locale.CHINA)
            try {
                if (dateA == null) dateA = sdf.parse(valueA)
            } catch (ignored: Exception) {
            }
            try {
                if (dateB == null) dateB = sdf.parse(valueB)
            } catch (ignored: Exception) {
            }
            if (dateA != null && dateB != null) {
                break
            }
        }
        // Ties return valueB, and if either value fails every pattern valueA comes back unchanged.
        // Example: (2020-03-01, 2021) gives 2021.
        return if (dateA != null && dateB != null && dateA <= dateB) valueB else valueA
    }

    // 返回两个日期中较早的一个
    fun maxDate(valueA: String, valueB: String): String {
        var dateA: Date? = null
        var dateB: Date? = null
        for (pattern in dayMonthYearPatterns) {
            val sdf = SimpleDateFormat(pattern, Locale.CHINA)
            try {
                if (dateA == null) dateA = sdf.parse(valueA)
            } catch (ignored: Exception) {
            }
            try {
                if (dateB == null) dateB = sdf.parse(valueB)
            } catch (ignored: Exception) {
            }
            if (dateA != null && dateB != null) {
                break
            }
        }
        // Only a strictly earlier valueB is returned, so ties and unparsable input give valueA.
        // Example: (2021-05, 2021-04-30) gives 2021-04-30.
        return if (dateA != null && dateB != null && dateA > dateB) valueB else valueA
    }

    /**
     * A value passes only if some pattern formats the parsed date back to the exact input. The
     * lenient parser reads 2020-02-30 as 2020-03-01, so no pattern reproduces it and defValue is
     * returned. An unpadded 2020-3-5 fails the same way.
     */
    fun validDateOrDefault(value: String, defValue: String): String {
        for (pattern in yearMonthDayPatterns) {
            val sdf = SimpleDateFormat(pattern, Locale.CHINA)
            val dateA: Date? = try {
                sdf.parse(value)
            } catch (ignored: Exception) {
                null
            }
            val newValue = if (dateA != null) sdf.format(dateA) else null
            if (newValue == value) {
                return value
            }
        }
        return defValue
    }

    fun padDate(value: String): String {
        val list = value.split("-")
        // Only a three-part value is padded: 2020-3-5 becomes 2020-03-05, while 2020-3 comes back
        // as is.
        if (list.size != 3) return value
        return "${list[0]}-${list[1].padStart(2, '0')}-${list[2].padStart(2, '0')}"
    }

    fun padTwoDigits(value: String): String {
        // Only a one-character value gains a zero, so 7 becomes 07 and an empty string stays
        // empty.
        return if (value.length == 1) "0$value" else value
    }

    /**
     * Builds a year, month and day tree. index and position hold the zero-based first and
     * last selectable child. All 12 months and every day are still built. Example: min 2020-03-15
     * and max 2022-06-10 give months 2..11 for 2020, 0..11 for 2021 and 0..5 for 2022.
     */
    fun buildYears(
        context: Context,
        minY: Int,
        minM: Int,
        minD: Int,
        maxY: Int,
        maxM: Int,
        maxD: Int
    ): List<LinkageItem> {
        val yearList = ArrayList<LinkageItem>()
        // If minY is above maxY the loop never runs and the list is empty.
        for (year in minY..maxY) {
            val yearItem = LinkageItem(year.toString() + context.getString(R.string.fin_time_picker_year))
            // When minY equals maxY this branch wins, so the single year spans minM-1 to maxM-1;
            // for example months 3 to 6 give 2..5.
            if (year == minY) {
                yearItem.index = minM - 1
                yearItem.position = if (minY == maxY) maxM - 1 else 11
            } else if (year == maxY) {
                yearItem.index = 0
                yearItem.position = maxM - 1
            } else {
                yearItem.index = 0
                yearItem.position = 11
            }
            buildMonths(
                context,
                year,
                yearItem,
                minY,
                minM,
                minD,
                maxY,
                maxM,
                maxD
            )
            yearList.add(yearItem)
        }
        return yearList
    }

    /**
     * Adds all twelve months with every day, then marks each month's selectable days with
     * zero-based index and position. Example: min 2020-03-15 gives March 2020 index 14 and
     * position 30, and April 2020 runs 0..29.
     */
    private fun buildMonths(
        context: Context,
        year: Int,
        yearItem: LinkageItem,
        minY: Int,
        minM: Int,
        minD: Int,
        maxY: Int,
        maxM: Int,
        maxD: Int
    ) {
        for (month in 1..12) {
            val monthItem = LinkageItem("${month}${context.getString(R.string.fin_time_picker_month)}")
            // If min and max are in the same month, this branch wins, and the days run from minD
            // to maxD.
            if (year == minY && month == minM) {
                monthItem.index = minD - 1
                monthItem.position = if (minY == maxY && minM == maxM) maxD - 1 else daysInMonth(year, month) - 1
            } else if (year == maxY && month == maxM) {
                monthItem.index = 0
                monthItem.position = maxD - 1
            } else {
                monthItem.index = 0
                monthItem.position = daysInMonth(year, month) - 1
            }
            buildDays(context, year, month, monthItem)
            yearItem.subLevelList.add(monthItem)
        }
    }

    private fun buildDays(context: Context, year: Int, month: Int, monthItem: LinkageItem) {
        val dayCount = daysInMonth(year, month)
        for (day in 1..dayCount) {
            val dayItem = LinkageItem("${day}${context.getString(R.string.fin_time_picker_day)}")
            monthItem.subLevelList.add(dayItem)
        }
    }

    private fun daysInMonth(year: Int, month: Int): Int {
        return when (month) {
            1 -> 31 // 1月
            2 -> { // 2月（闰年为 29 天）
                // Under the Gregorian rule 2024 and 2000 are leap years, but 1900 is not, since it
                // divides by 100 but not by 400.
                val isLeapYear = (year % 4 == 0) && (year % 100 != 0 || year % 400 == 0)
                if (isLeapYear) 29 else 28
            }
            3 -> 31 // 3月
            4 -> 30 // 4月
            5 -> 31 // 5月
            6 -> 30 // 6月
            7 -> 31 // 7月
            8 -> 31 // 8月
            9 -> 30 // 9月
            10 -> 31 // 10月
            11 -> 30 // 11月
            12 -> 31 // 12月
            else -> 0 // 错误处理，不应该发生
        }
    }

    /**
     * Text is kept when the configured locale is missing or equals Locale.CHINESE or Locale.CHINA.
     * Any other locale, including other Chinese variants, loses the year and day suffixes and gets
     * month names from resources. So 2021年 becomes 2021 and 15日 becomes 15.
     */
    fun localizeDateText(activity: Activity, value: String): String {
        val locale = FinAppEnv.finAppConfig.locale ?: Locale.CHINESE
        return if (locale == Locale.CHINESE || locale == Locale.CHINA) {
            value
        } else {
            // The year check comes first, so a label holding both 年 and 月 is treated as a year.
            if (value.contains("年")) {
                value.removeSuffix("年")
            } else {
                if (value.contains("月")) {
                    // Only the exact labels 1月 through 12月 are mapped, and any other text holding
                    // 月 comes back unchanged.
                    when (value) {
                        "1月" -> activity.getString(R.string.fin_time_picker_month_1)
                        "2月" -> activity.getString(R.string.fin_time_picker_month_2)
                        "3月" -> activity.getString(R.string.fin_time_picker_month_3)
                        "4月" -> activity.getString(R.string.fin_time_picker_month_4)
                        "5月" -> activity.getString(R.string.fin_time_picker_month_5)
                        "6月" -> activity.getString(R.string.fin_time_picker_month_6)
                        "7月" -> activity.getString(R.string.fin_time_picker_month_7)
                        "8月" -> activity.getString(R.string.fin_time_picker_month_8)
                        "9月" -> activity.getString(R.string.fin_time_picker_month_9)
                        "10月" -> activity.getString(R.string.fin_time_picker_month_10)
                        "11月" -> activity.getString(R.string.fin_time_picker_month_11)
                        "12月" -> activity.getString(R.string.fin_time_picker_month_12)
                        else -> value
                    }
                } else if (value.contains("日")) {
                    value.removeSuffix("日")
                } else {
                    value
                }
            }
        }
    }

}
