/*
 * A callable predicate that is true when the captured context is not an Activity, for example an
 * application context.
 */
package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context

internal class NotActivityCheck(private val context: Context) : () -> Boolean {
  override fun invoke() = context !is Activity
}
