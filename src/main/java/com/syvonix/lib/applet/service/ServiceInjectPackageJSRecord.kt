/*
 * Pairs a key and package scripts with the callback for their result.
 */
package com.syvonix.lib.applet.service

import android.webkit.ValueCallback

data class ServiceInjectPackageJSRecord(val key: String, val packageJSs: List<String>, val valueCallback: ValueCallback<String>)
