package com.syvonix.lib.applet.api.nfc

import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.nfc.wrapper.NfcTechWrapper
import com.syvonix.lib.applet.interfaces.ICallback

internal class NfcTechConnectedCallback(private val callback: ICallback?) : (NfcTechWrapper<*>) -> Unit {

    override fun invoke(wrapper: NfcTechWrapper<*>) {
        accept(wrapper)
    }

    fun accept(wrapper: NfcTechWrapper<*>) {
        callback?.onSuccess(apiOk("isNFCTechConnected").put("connected", wrapper.isConnected()))
    }
}
