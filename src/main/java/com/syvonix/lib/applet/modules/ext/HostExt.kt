package com.syvonix.lib.applet.modules.ext

import android.content.Intent
import android.net.Uri

/** Adds [flags] to the intent when [condition] holds. */
fun Intent.addFlagsIf(flags: Int, condition: () -> Boolean): Intent = if (condition()) addFlags(flags) else this

/** This string, or [other]'s when it is null or empty. */
fun String?.orElseGet(other: () -> String): String = if (isNullOrEmpty()) other() else this

/** The path part of [url] (no scheme, host, query or fragment); null for a null url. */
fun toUrlPath(url: String?): String? = url?.let { Uri.parse(it).path }
