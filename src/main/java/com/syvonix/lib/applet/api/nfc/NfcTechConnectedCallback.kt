/*
 * Reports whether the given NFC tech wrapper is connected by sending an apiOk result for
 * "isNFCTechConnected" with a "connected" flag; with a null callback nothing is sent.
 */
package com.syvonix.lib.applet.api.nfc

import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.nfc.wrapper.NfcTech
import com.syvonix.lib.applet.interfaces.ICallback

internal class NfcTechConnectedCallback(private val callback: ICallback?) : (NfcTech<*>) -> Unit {

    override fun invoke(wrapper: NfcTech<*>) {
        accept(wrapper)
    }

    fun accept(wrapper: NfcTech<*>) {
        callback?.onSuccess(apiOk("isNFCTechConnected").put("connected", wrapper.isConnected()))
    }
}
