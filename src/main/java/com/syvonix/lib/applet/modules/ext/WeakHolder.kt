/*
 * Lets runAsync tasks reach their receiver without keeping it alive.
 */
package com.syvonix.lib.applet.modules.ext

import java.lang.ref.WeakReference

class WeakHolder<T>(val weakRef: WeakReference<T>)
