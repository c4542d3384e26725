/*
 * Base for tag-technology wrappers that records whether the last connect succeeded and clears it
 * on a successful close; subclasses inherit this tracking and cannot replace isConnected.
 */
package com.syvonix.lib.applet.api.nfc.wrapper

import android.nfc.tech.TagTechnology
import com.syvonix.lib.applet.api.nfc.NfcError

internal abstract class NfcTagWrapper<T : TagTechnology> : NfcTech<T> {

    private var connected: Boolean = false

    final override fun isConnected(): Boolean = connected

    // Records the connection state from the result of the default connect.
    override fun connect(callback: NfcTech.Callback<Unit>) {
        super.connect(object : NfcTech.Callback<Unit> {
            override fun onSuccess(t: Unit) {
                // Set before forwarding, so the callback already sees isConnected() as true; a
                // failed attempt clears the flag again.
                connected = true
                callback.onSuccess(t)
            }

            override fun onFail(error: NfcError, msg: String?) {
                connected = false
                callback.onFail(error, msg)
            }
        })
    }

    // A successful close clears the connection state, so the same wrapper can connect again.
    override fun close(callback: NfcTech.Callback<Unit>) {
        super.close(object : NfcTech.Callback<Unit> {
            override fun onSuccess(t: Unit) {
                connected = false
                callback.onSuccess(t)
            }

            override fun onFail(error: NfcError, msg: String?) {
                callback.onFail(error, msg)
            }
        })
    }
}
