/*
 * Deserializes parameters through gSon.fromJson into the class given to the constructor, for
 * handlers that take typed data.
 */
package com.syvonix.lib.applet.interfaces.invoke

import com.syvonix.lib.applet.modules.common.gSon

@Suppress("SpellCheckingInspection")
abstract class TypedApi<T> constructor(private val clz: Class<T>) : BaseApi2<T>() {
    override fun parseParams(params: String): T? {
        return gSon.fromJson(params, clz)
    }

}
