/*
 * Reads the NDEF message of a discovered tag, both at launch and for each new intent, and hands
 * the first record URI that begins with the applet router scheme to UrlRouter. Every path, whether
 * the intent is null, the action is not NDEF_DISCOVERED, there is no tag or no NDEF support, no
 * record matches or an exception is thrown, ends in finish().
 */
package com.syvonix.lib.applet.api.nfc

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.urlrouter.UrlRouter

class NfcDispatchActivity : BaseActivity() {

    override fun initStatusBarStyle(): StatusBarStyle {
        return StatusBarStyle.DEFAULT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Routes the first NDEF record whose URI starts with the applet router scheme, then closes.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) {
            finish()
            return
        }
        try {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED != intent.action) {
                finish()
                return
            }
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            if (tag == null) {
                finish()
                return
            }
            val ndef = Ndef.get(tag)
            if (ndef == null) {
                finish()
                return
            }
            ndef.connect()
            // The try/finally closes the tag connection even when reading the message throws, and
            // the exception then reaches the catch below.
            val ndefMessage = try { ndef.ndefMessage } finally { ndef.close() }
            val urlScheme = getString(R.string.fin_applet_router_url_scheme)
            ndefMessage.records.forEach {
                // A record that is no URI (a text record, say) is passed over.
                val uri = it.toUri()?.toString() ?: return@forEach
                // The prefix check ignores case, and only the first matching record is routed
                // because the method returns right after it.
                if (uri.startsWith(urlScheme, true)) {
                    UrlRouter(this, urlScheme).route(uri)
                    finish()
                    return
                }
            }
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }
}
