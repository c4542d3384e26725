/*
 * Formats wheel values for display by passing the result of formatValue into the format pattern
 * under the default locale. Subclasses must override formatValue, because the base version throws
 * for any non-null value. A null value yields an empty string without calling it.
 */
package com.syvonix.lib.applet.externallib.wheel.format

import java.util.Locale

/**
 * Дефолтный рендерер для вью обертки
 */
open class PatternFormatter<T>(
    private val format: String = "%s"
) : WheelTextFormatter {

    override fun format(value: Any?): String {
        return value?.let {
            // For example, with format "%02d" and a formatValue that returns 5, the result is
            // "05".
            String.format(Locale.getDefault(), format, formatValue(it as T))
        } ?: ""
    }

    protected open fun formatValue(value: T): Any? {
        throw NullPointerException()
    }
}
