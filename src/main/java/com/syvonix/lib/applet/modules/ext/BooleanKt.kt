/*
 * Null-aware boolean tests; null is neither false nor true, so isNotFalse and isNotTrue both
 * return true for it.
 */
package com.syvonix.lib.applet.modules.ext

fun Boolean?.isFalse(): Boolean {
    return this == false;
}

fun Boolean?.isNotFalse(): Boolean {
    return this != false;
}

fun Boolean?.isNotTrue(): Boolean {
    return this != true;
}
