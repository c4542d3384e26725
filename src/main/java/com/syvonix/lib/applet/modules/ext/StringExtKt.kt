/*
 * Utilities for the text of paths, routes and links: they split page routes into path and query,
 * add or remove page suffixes, check URL schemes, swap the applet wording in UI text and parse
 * JSON objects. Every function is stateless except replaceAppletText, which reads the applet
 * config of the current process. The route helpers are separate steps that callers combine, and
 * most of them return "" for null or blank input rather than null.
 */
@file:JvmName("StringExtKt")

package com.syvonix.lib.applet.modules.ext

import android.text.TextUtils
import android.util.Patterns
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.google.gson.JsonSyntaxException
import org.json.JSONTokener
import java.net.URL

/**
 * Returns only the text after the last dot, so "a.tar.gz" gives "gz"; with no dot it gives "".
 */
fun String.fileExtension(): String {
    return substringAfterLast(".", "")
}

/**
 * A path ending in "/" or in whitespace gives null; with no slash the whole string is returned.
 */
fun String.fileName(): String? {
    val fileName = substringAfterLast("/")
    return if (fileName.isBlank()) null else fileName
}

fun isHttpEncodedUrl(url: String?): Boolean {
    return url != null && (url.startsWith("https%3A%2F%2F", true) || url.startsWith("http%3A%2F%2F", true))
}

fun isWebSocketUrl(url: String?): Boolean {
    if (url == null) {
        return false
    }
    return url.startsWith("ws:") || url.startsWith("wss:")
}

/**
 * Both checks must pass: a string such as "example.com" can match the Android pattern, but the URL
 * constructor throws when there is no protocol, so the result is false.
 */
fun isValidWebUrl(url: String?): Boolean {
    if (url == null) return false
    return if (Patterns.WEB_URL.matcher(url).matches()) {
        try {
            URL(url)
            true
        } catch (e: Exception) {
            false
        }
    } else false
}

/**
 * 去掉参数和 .html，只取页面路径部分
 */
internal fun getPagePath(url: String?): String {
    url ?: return ""
    if (url.isBlank()) {
        return ""
    }
    // The query is dropped first, so "pages/index.html?x=1" becomes "pages/index".
    var pagePath = url.substringBefore("?")
    pagePath = pagePath.removeSuffix(".html")
    if (pagePath.isBlank()) {
        return ""
    }
    return pagePath
}

/**
 * 去掉末尾 .html，同时去掉参数
 */
internal fun stripPageSuffix(url: String?): String {
    url ?: return ""
    if (url.isBlank()) {
        return ""
    }

    // Each suffix is tested against the whole input, so "a.html" becomes "a" while "a.html?x=1"
    // does not end in ".html" and is returned as it is.
    var pagePath = url
    if (url.endsWith(".html")) {
        pagePath = url.substringBefore("?")
        pagePath = pagePath.removeSuffix(".html")
    }

    if (url.endsWith(".webview.js")) {
        pagePath = url.substringBefore("?")
        pagePath = pagePath.removeSuffix(".webview.js")
    }

    if (url.endsWith(".appservice.js")) {
        pagePath = url.substringBefore("?")
        pagePath = pagePath.removeSuffix(".appservice.js")
    }

    if (pagePath.isBlank()) {
        return ""
    }

    return pagePath
}

/**
 * 去掉参数，末尾没有 .html 时补上 .html
 */
internal fun appendHtmlSuffix(url: String?): String {
    url ?: return ""
    if (url.isBlank()) {
        return ""
    }

    // For "pages/a?x=1" the query is cut first, giving "pages/a.html"; a lone "?x" leaves nothing,
    // so "" is returned.
    var page = url.substringBefore("?")
    if (page.isBlank()) {
        return ""
    }

    if (!page.endsWith(".html")) {
        page = "$page.html"
    }

    return page
}

fun String.parseQuery(): Map<String, String> {
    // Only pairs with exactly one "=" are kept: "a=1&b&c=2=3" gives {a=1}. A repeated key keeps
    // its last value.
    return split("&").mapNotNull {
        val parts = it.split("=")
        if (parts.size == 2) {
            Pair(parts[0], parts[1])
        } else null
    }.toMap()
}


/**
 * 从路由移除html后缀
 */
internal fun removeHtmlSuffix(route: String?): String {
    if (route == null || route.isBlank()) {
        return ""
    }
    // Removes every ".html" in the string, not just the end, so "a.html/b.html" gives "a/b".
    return route.replace(".html", "")
}

internal fun removeQuery(route: String?): String {
    if (route == null || route.isBlank()) {
        return ""
    }

    return route.substringBefore("?")
}

internal fun getQuery(route: String?): String {
    if (route == null || route.isBlank()) {
        return ""
    }

    val index = route.indexOf("?")
    // Returns "" when there is no "?" or it is the last character. For "a?b=1" the index is 1, so
    // "b=1" is returned.
    if (index == -1 || index == route.length - 1) {
        return ""
    }

    return route.substring(index + 1, route.length)
}

fun String?.defaultIfEmpty(defaultValue: String = ""): String {
    return if (this.isNullOrEmpty()) defaultValue else this
}

fun String?.orDefault(defaultValue: String = ""): String = defaultIfEmpty(defaultValue)

infix fun String.joinValue(defaultValue: String): String = defaultIfEmpty(defaultValue)

fun String?.defaultIfEmptyLazy(defaultValueProvider: (String?) -> String): String {
    // The provider gets the original receiver, which is either null or "".
    return if (this.isNullOrEmpty()) defaultValueProvider.invoke(this) else this
}

fun isFinFileUrl(url: CharSequence?): Boolean {
    return url != null && url.startsWith("finfile://");
}

fun String.replaceApplet(appletName: String?): String {
    return if (appletName != null) {
        replace("小程序", appletName).replace("mini-app", appletName)
    } else this
}

/**
 * 用配置中的 appletText 替换文字中的“小程序”和“mini-app”，
 * 参数 appletText 所含的原文不会被替换。
 */
internal fun String?.replaceAppletText(appletText: String? = null): String {
    val value = this ?: return ""
    val isAppletProcess = FinAppEnv.isAppletProcess
    val realAppletText = if (isAppletProcess) FinAppEnv.finAppConfig.appletText else FinAppClient.finAppConfig?.appletText
    // The text is returned unchanged unless it holds one of the two words and the config has a
    // non-blank appletText. The process type decides which config is read.
    return if ((!value.contains("小程序") && !value.contains("mini-app")) || realAppletText == null || realAppletText.isBlank()) {
        value.nullToEmpty()
    } else {
        // Copies of the caller's appletText are hidden behind "!@#", so words it contains are not
        // replaced, and they are put back after the swap.
        var tempValue = if (!appletText.isNullOrEmpty()) value.replace(appletText, "!@#") else value
        tempValue = tempValue.replace("小程序", realAppletText).replace("mini-app", realAppletText)
        if (!appletText.isNullOrEmpty()) tempValue.replace("!@#", appletText) else tempValue
    }
}

fun CharSequence.isDigitsOnly(): Boolean {
    var digitsFound = false
    var i = 0
    var size =  length
    while (i < size) {
        if (!this[i].isDigit()) {
            return false
        } else {
            digitsFound = true
        }
        i++
    }

    // An empty sequence gives false, because digitsFound is only set inside the loop.
    return digitsFound
}

fun <T> String?.parseJson(clazz: Class<T>): T? {
    if (this == null || this.isBlank()) {
        return null
    }

    // Only text wrapped in braces is parsed, so a JSON array such as "[1]" gives null without any
    // call to Gson.
    if (this.startsWith("{").isNotTrue() || this.endsWith("}").isNotTrue()) {
        return null
    }

    try {
        return gSon.fromJson<T>(this, clazz)
    } catch (t: JsonSyntaxException) {
        // Syntax errors are logged and end in null; other exceptions from Gson are not caught
        // here.
        FLog.e("JSON", "json2Object error: $t")
    }
    return null
}

// 返回最多 count 长度的子串
fun String?.truncate(count: Int): String? {
    // truncate("hello", 3) gives "hel". A count of zero or less returns the receiver unchanged.
    return if (this != null && count > 0) {
        val size = this.length
        this.substring(0, kotlin.math.min(size, count))
    } else {
        this
    }
}

fun String.deleteAllWhiteSpaces(): String {
    return this.replace("\\s".toRegex(), "")
}

fun CharSequence?.isNotEmpty(): Boolean {
    return this != null && !TextUtils.isEmpty(this)
}

fun CharSequence?.isNotNullOrEmpty(): Boolean = isNotEmpty()

fun String?.nullToEmpty(): String {
    return this ?: ""
}

/**
 * For a null or empty message the fallback is asked, with "" as its argument.
 */
fun messageOrElse(message: String?, orElse: (String) -> String): String {
    return message.defaultIfEmptyLazy { orElse(it.nullToEmpty()) }
}

/**
 * A script result handed back as a JSON string literal ("\"{\\\"a\\\":1}\"") gives its
 * content ({"a":1}); any other text is returned unchanged.
 */
fun String.unescapeJson(): String {
    val value = try {
        JSONTokener(this).run { nextValue().takeIf { !more() } }
    } catch (e: Exception) {
        null
    }
    return value as? String ?: this
}

/**
 * Text for drawing on one line: tabs, line feeds, form feeds and carriage returns become spaces, as
 * a canvas does with the text given to fillText.
 */
fun String.toSafeText(): String {
    return replace(Regex("[\\t\\n\\u000C\\r]"), " ")
}

/**
 * The image subtype of a path or URL for a data URL, taken from its extension: "jpg" gives "jpeg",
 * and a name without an extension gives "png".
 */
fun String.imageType(): String {
    val extension = substringBefore("?").substringAfterLast("/").substringAfterLast(".", "").lowercase()
    return when (extension) {
        "" -> "png"
        "jpg" -> "jpeg"
        else -> extension
    }
}
