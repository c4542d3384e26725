package com.syvonix.lib.applet.utils

import java.util.Locale

object LocaleUtil {

    /**
     * The current language as language-country, e.g. "zh-CN", or only the language when the
     * locale has no country.
     */
    fun getLang(): String {
        val locale = Locale.getDefault()
        return if (locale.country.isEmpty()) locale.language else "${locale.language}-${locale.country}"
    }
}
