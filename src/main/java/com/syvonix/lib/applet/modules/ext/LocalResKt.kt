package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.content.res.Configuration
import android.support.annotation.StringRes
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv

/**
 * A string resource in the locale of the SDK config (FinAppConfig.locale), whatever the locale of
 * the context; without a configured locale the context's own is used. The config is read as
 * replaceAppletText reads it: from FinAppEnv in the applet process, from FinAppClient elsewhere.
 */
fun Context.getLocalResString(@StringRes resId: Int, vararg formatArgs: Any?): String {
    val locale = if (FinAppEnv.isAppletProcess) {
        FinAppEnv.finAppConfig.locale
    } else {
        FinAppClient.finAppConfig?.locale
    }
    val localContext = if (locale == null) {
        this
    } else {
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        createConfigurationContext(configuration)
    }
    // Without arguments the text is not run through the formatter, so a literal "%" stays as it is.
    return if (formatArgs.isEmpty()) {
        localContext.getString(resId)
    } else {
        localContext.getString(resId, *formatArgs)
    }
}

@JvmName("getLocalResStringOf")
fun getLocalResString(context: Context, @StringRes resId: Int, vararg formatArgs: Any?): String {
    return context.getLocalResString(resId, *formatArgs)
}
