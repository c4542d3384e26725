/*
 * Exposes NFC operations to applet JavaScript: invoke maps each event name to a private handler.
 * Discovery works by switching foreground dispatch on and off for the host activity. Each tag then
 * arrives through onNewIntent, is turned into JSON (with any NDEF message on it), is pushed to
 * JavaScript as onNFCDiscovered, and is kept in discoveredTag. Later calls choose a technology
 * wrapper with selectTech, store it in tech, and run through runWithTech, which needs both a
 * discovered tag and a stored wrapper. Wrapper results come back through callbacks built by
 * createCallback, and a new tag intent clears both fields, so each newly discovered tag must be
 * connected again.
 */
package com.syvonix.lib.applet.api.nfc

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Build
import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.nfc.convert.getTechNames
import com.syvonix.lib.applet.api.nfc.convert.hasNdefTech
import com.syvonix.lib.applet.api.nfc.convert.toJsonArray
import com.syvonix.lib.applet.api.nfc.convert.toJsonObject
import com.syvonix.lib.applet.api.nfc.wrapper.IsoDepWrapper
import com.syvonix.lib.applet.api.nfc.wrapper.MifareClassicWrapper
import com.syvonix.lib.applet.api.nfc.wrapper.MifareUltralightWrapper
import com.syvonix.lib.applet.api.nfc.wrapper.NdefWrapper
import com.syvonix.lib.applet.api.nfc.wrapper.NfcAWrapper
import com.syvonix.lib.applet.api.nfc.wrapper.NfcBWrapper
import com.syvonix.lib.applet.api.nfc.wrapper.NfcFWrapper
import com.syvonix.lib.applet.api.nfc.wrapper.NfcTech
import com.syvonix.lib.applet.api.nfc.wrapper.NfcVWrapper
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.contains
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * Nfc 相关的 jsapi，
 * > 当调用 NFC 接口成功或失败时，可获取到 errno 与 errMsg 字段，具体取值参考 [NfcError]
 *
 *
 * | jsapi | 功能 |
 * |---|---|
 * | [isSupportNFC](#isSupportNFC) |检查手机是否支持 NFC |
 * | [startNFCDiscovery](#startNFCDiscovery) |开始搜索 NFC 标签 |
 * | [stopNFCDiscovery](#stopNFCDiscovery) |结束搜索 NFC 标签 |
 * | [NFCConnect](#NFCConnect) |连接 NFC 标签 |
 * | [isNFCTechConnected](#isNFCTechConnected) |是否连接pi到指定NFC标签 |
 * | [NFCGetMaxTransceiveLength](#NFCGetMaxTransceiveLength) |获取用于连接标签的技术的最大传输长度 |
 * | [NFCSetTimeout](#NFCSetTimeout) |设置NFC立即响应的超时时间 |
 * | [NFCTransceive](#NFCTransceive) |发送原始命令到连接的NFC标签并接收响应 |
 * | [writeNdefMessage](#writeNdefMessage) |写入NDEF消息 |
 * | [NFCClose](#NFCClose) |关闭当前连接 |
 * | [NFCGetAtqa](#NFCGetAtqa) |获取Atqa ~(for NfcA)~ |
 * | [NFCGetSak](#NFCGetSak) |获取Sak ~(for NfcA)~ |
 * | [NFCGetHistoricalBytes](#NFCGetHistoricalBytes) |获取Historical Bytes for ISO-DEP ~(for NfcB)~ |
 *
 */
internal class NfcModule(private val host: Host) : BaseApi(host.activity) {

    companion object {

        /**
         * Log tag used for the warnings written when a handler or the NDEF read throws.
         */
        private const val TAG = "NfcModule"

    }


    /**
     * Last tag delivered by a discovery intent. It is null until one arrives and is reset at every
     * new discovery intent. While it is null, every technology call fails with TAG_NOT_DISCOVERED.
     */
    private var discoveredTag: Tag? = null
    /**
     * Wrapper for the most recently selected technology, shared by all technology handlers. It is
     * cleared by a successful NFCClose or by a new discovery intent.
     */
    private var tech: NfcTech<*>? = null
    /**
     * Records that the applet asked for discovery. onPause and onResume read it to switch dispatch
     * off and back on, and start and stop use it to refuse duplicate requests.
     */
    private var foregroundEnabled = false


    /**
     * Created on first use. It is null on devices without NFC hardware, which checkNfcSupport and
     * runWithAdapter report as unsupported.
     */
    private val nfcAdapter: NfcAdapter? by lazy {
        NfcAdapter.getDefaultAdapter(context)
    }


    /**
     * Pending intent that reopens the host activity when a tag is dispatched. FLAG_MUTABLE lets
     * the system add the tag extras to it. Reading it for the first time also creates the lazy
     * intent below.
     */
    private val pendingIntent by lazy {
        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE)
    }


    /**
     * SINGLE_TOP makes a tag intent reach the activity already on top through onNewIntent instead
     * of starting another instance.
     */
    private val intent by lazy {
        val intent = Intent(context, host.activity.javaClass)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent
    }


    /**
     * Event names this module accepts. The first eight are technology names, which have no branch
     * in invoke and so get no callback there.
     */
    override fun apis(): Array<String> {
        return arrayOf(
                // tech
                "ISO-DEP",
                "MIFARE Classic",
                "MIFARE Ultralight",
                "NDEF",
                "NFC-A",
                "NFC-B",
                "NFC-F",
                "NFC-V",
                // checker
                "isSupportNFC",
                // discoverer
                "startNFCDiscovery",
                "stopNFCDiscovery",
                // connector
                "NFCConnect",
                "NFCClose",
                "NFCGetHistoricalBytes",
                "NFCGetAtqa",
                "NFCGetMaxTransceiveLength",
                "NFCGetSak",
                "isNFCTechConnected",
                // transceiver
                "NFCSetTimeout",
                "NFCTransceive",
                // ndef
                "writeNdefMessage"
        )
    }


    /**
     * Every throwable raised inside a branch, such as one from an invalid Base64 string, is caught
     * below and reported as UNKNOWN_ERROR. An event with no branch returns without calling back.
     */
    override fun invoke(event: String, params: JSONObject, callback: ICallback) {
        try {
            when (event) {
                // 基础功能

                "isSupportNFC" -> checkNfcSupport(callback)
                "startNFCDiscovery" -> startNfcDiscovery(callback)
                "stopNFCDiscovery" -> stopNfcDiscovery(callback)

                // 未指定 tech
                "NFCConnect" -> {
                    // optString gives an empty string for a missing key, so a missing tech fails
                    // here with a plain failure and no error code.
                    val techName = params.optString("tech")
                    if (techName.isNullOrEmpty()) {
                        callback.onFail()
                        return
                    }

                    // Connecting again to the same technology name while it is still connected is
                    // refused. Any other case goes on to selection.
                    if (techName == tech?.name) {
                        if (tech?.isConnected() == true) {
                            callback.onFail(NfcError.TECH_ALREADY_CONNECTED.buildResult(context, event))
                            return
                        }
                    }

                    // selectTech checks that a tag was discovered, that the tag lists the named
                    // technology, and that a wrapper could be built for it.
                    val selected = selectTech(event, techName, callback)
                    // selectTech has already answered the failure.
                    if (selected == null) {
                        return
                    }

                    // The wrapper is stored before connecting because connectTech reads it back
                    // through runWithTech.
                    tech = selected
                    connectTech(callback)
                }
                "NFCClose" -> closeNfc(callback)

                // 需要指定 tech
                "NFCGetHistoricalBytes" -> getHistoricalBytes(callback)
                "NFCGetAtqa" -> getAtqa(callback)
                "NFCGetSak" -> getSak(callback)
                "NFCGetMaxTransceiveLength" -> {
                    val name = params.optString("tech")
                    if (name.isNullOrEmpty()) {
                        callback.onFail(NfcError.INVALID_TECH.buildResult(context, event))
                        return
                    }

                    // A stored wrapper of the named technology is kept; otherwise the selection
                    // replaces it, so the length query below runs against the technology named in
                    // this call. A failed selection has already answered.
                    tech = tech?.takeIf { it.name == name } ?: selectTech(event, name, callback) ?: return
                    getMaxTransceiveLength(callback)
                }
                "isNFCTechConnected" -> checkNfcTechConnected(callback)

                "NFCSetTimeout" -> {
                    val techName = params.optString("tech")
                    if (techName.isNullOrEmpty()) {
                        callback.onFail(NfcError.INVALID_TECH.buildResult(context, event))
                        return
                    }

                    tech = tech?.takeIf { it.name == techName } ?: selectTech(event, techName, callback) ?: return

                    // optInt gives 0 when timeout is missing or is not a number, and that 0 is
                    // passed on unchanged.
                    val timeout = params.optInt("timeout")

                    setTimeout(timeout, callback)
                }
                "NFCTransceive" -> {
                    val techName = params.optString("tech")
                    if (techName.isNullOrEmpty()) {
                        callback.onFail(NfcError.INVALID_TECH.buildResult(context, event))
                        return
                    }

                    tech = tech?.takeIf { it.name == techName } ?: selectTech(event, techName, callback) ?: return

                    // The data field is decoded as Base64 with NO_WRAP. An invalid string throws,
                    // and the outer catch reports it as UNKNOWN_ERROR.
                    val hex = params.optString("data")
                    if (hex.isNullOrEmpty()) {
                        callback.onFail(NfcError.INVALID_PARAMETER.buildResult(context, event))
                        return
                    }

                    val bytes = Base64.decode(hex, Base64.NO_WRAP)
                    transceive(bytes, callback)
                }

                // ndef

                "writeNdefMessage" -> {
                    // Only one of the three sources is ever written. Each is null when its key is
                    // missing or is not an array.
                    val uris = params.optJSONArray("uris")
                    val texts = params.optJSONArray("texts")
                    val records = params.optJSONArray("records")
                    if (uris == null && texts == null && records == null) {
                        callback.onFail(NfcError.INVALID_PARAMETER.buildResult(context, event))
                        return
                    }

                    // The first non-empty array in the order uris, texts, records wins. For
                    // example, with uris [] and texts ["hi"], one text record is built and any
                    // records entry is ignored.
                    val array = arrayOf(uris, texts, records)
                            .firstOrNull { it != null && it.length() > 0 }
                    if (array == null) {
                        callback.onFail(NfcError.PARSE_NDEF_MSG_FAILED.buildResult(context, event))
                        return
                    }

                    // The chosen array is compared with each source to decide how its entries
                    // become NDEF records.
                    val res: Array<NdefRecord>? = when (array) {
                        uris -> {
                            Array(array.length()) { i ->
                                NdefRecord.createUri(array.optString(i))
                            }
                        }
                        texts -> {
                            // createTextRecord is available only from API 21. Below that, texts
                            // produce an empty array, which is not null and still goes on to
                            // writeNdef.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Array(array.length()) { i ->
                                    NdefRecord.createTextRecord(null, array.optString(i))
                                }
                            } else {
                                emptyArray()
                            }
                        }
                        records -> {
                            Array(array.length()) { i ->
                                val o = array.optJSONObject(i)
                                // Every raw record gets TNF_WELL_KNOWN, and its type, id and
                                // payload are decoded from Base64 strings. An entry that is not an
                                // object makes o null, and the resulting exception goes to the
                                // outer catch.
                                NdefRecord(
                                        NdefRecord.TNF_WELL_KNOWN,
                                        Base64.decode(
                                                o.optString("type"),
                                                Base64.NO_WRAP
                                        ),
                                        Base64.decode(
                                                o.optString("id"),
                                                Base64.NO_WRAP
                                        ),
                                        Base64.decode(
                                                o.optString("payload"),
                                                Base64.NO_WRAP
                                        )
                                )
                            }
                        }
                        else -> {
                            null
                        }
                    }

                    // res can be null only through the else branch above.
                    if (res == null) {
                        callback.onFail(NfcError.PARSE_NDEF_MSG_FAILED.buildResult(context, event))
                        return
                    }

                    writeNdef(res, callback)
                }

            }
        } catch (t: Throwable) {
            // The throwable is printed and logged before the caller receives the generic error.
            t.printStackTrace()
            FLog.w(TAG, null, t)
            callback.onFail(NfcError.UNKNOWN_ERROR.buildResult(context, event))
        }
    }

    /**
     * Receives intents from foreground dispatch because the pending intent targets this activity
     * with SINGLE_TOP.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) {
            return
        }

        val action = intent.action
        // Only the three NFC discovery actions are handled. Every other intent is left untouched.
        if (action == null ||
                !contains(action,
                        NfcAdapter.ACTION_TAG_DISCOVERED,
                        NfcAdapter.ACTION_TECH_DISCOVERED,
                        NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            return
        }

        // The previous tag and technology are dropped before parsing, even when the new intent
        // turns out to carry no tag.
        discoveredTag = null
        tech = null
        handleTagDiscovered(intent)
    }

    /**
     * Foreground dispatch is switched off while paused. foregroundEnabled stays set so onResume
     * can switch it back on.
     */
    override fun onPause() {
        super.onPause()
        if (foregroundEnabled) {
            disableForegroundDispatch()
        }
    }

    /**
     * Restores dispatch only if discovery was started and not stopped.
     */
    override fun onResume() {
        super.onResume()
        if (foregroundEnabled) {
            enableForegroundDispatch()
        }
    }

    /**
     * With null filters and tech lists, every tag the adapter detects is sent to this activity
     * while dispatch is on.
     */
    private fun enableForegroundDispatch() {
        nfcAdapter?.enableForegroundDispatch(host.activity, pendingIntent, null, null)
    }

    private fun disableForegroundDispatch() {
        nfcAdapter?.disableForegroundDispatch(host.activity)
    }

    /**
     * Reports only whether NFC hardware is present. An adapter that is switched off still counts
     * as supported.
     */
    private fun checkNfcSupport(callback: ICallback?) {
        if (nfcAdapter == null) {
            callback?.onFail(apiFail("isSupportNFC"))
        } else {
            callback?.onSuccess(apiOk("isSupportNFC"))
        }
    }

    /**
     * Success or failure reflects the stored wrapper's isConnected value. It fails earlier when
     * there is no tag or no wrapper.
     */
    private fun checkNfcTechConnected(callback: ICallback) {
        runWithTech("isNFCTechConnected", callback) {
            if (it.isConnected()) {
                callback.onSuccess(apiOk("isNFCTechConnected"))
            } else {
                callback.onFail(apiFail("isNFCTechConnected"))
            }
        }
    }

    /**
     * runWithAdapter has already confirmed that the adapter exists and is enabled before this
     * block runs.
     */
    private fun startNfcDiscovery(callback: ICallback?) {
        runWithAdapter("startNFCDiscovery", callback) {
            if (foregroundEnabled) {
                callback?.onFail(NfcError.DISCOVERY_ALREADY_STARTED.buildResult(context, "startNFCDiscovery"))
                return@runWithAdapter
            }

            enableForegroundDispatch()
            // The flag is set only after dispatch was enabled, so onResume re-enables it from now
            // on.
            foregroundEnabled = true

            callback?.onSuccess(NfcError.OK.buildResult(context, "startNFCDiscovery"))
        }
    }

    private fun stopNfcDiscovery(callback: ICallback?) {
        runWithAdapter("stopNFCDiscovery", callback) {
            if (!foregroundEnabled) {
                callback?.onFail(NfcError.DISCOVERY_NOT_STARTED.buildResult(context, "stopNFCDiscovery"))
                return@runWithAdapter
            }

            disableForegroundDispatch()
            // Clearing the flag stops onResume from turning dispatch back on.
            foregroundEnabled = false

            callback?.onSuccess(NfcError.OK.buildResult(context, "stopNFCDiscovery"))
        }
    }

    /**
     * Synchronized on the module, so two tag intents are never parsed at the same time.
     */
    @Synchronized
    private fun handleTagDiscovered(intent: Intent) {
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)

        if (tag == null) {
            return
        }

        // The tag's basic data is converted to JSON first. The NDEF message is added to it only
        // when the tag lists NDEF.
        val tagJson = tag.toJsonObject()
        if (tag.hasNdefTech()) {
            // Briefly connects to read the NDEF message. The finally block closes the connection
            // so a wrapper can connect to the tag later; a tag gone before the connect is still
            // reported, without messages.
            Ndef.get(tag)?.let { ndef ->
                try {
                    ndef.connect()
                    // ndefMessage may be null, in which case no messages key is added. Otherwise
                    // messages is a one-element array holding that message's record array.
                    ndef.ndefMessage?.let { msg ->
                        tagJson.put("messages", JSONArray().put(msg.toJsonArray()))
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    FLog.w(TAG, null, t)
                } finally {
                    ndef.close()
                }
            }
        }

        // The event is sent before the tag is stored, so a selection made before the next line
        // still sees null.
        host.sendToServiceJSBridge("onNFCDiscovered", tagJson.toString(), 0)
        discoveredTag = tag
    }

    /**
     * Returns a wrapper for the named technology, or reports one failure and returns null. For
     * example, a tag listing only NFC-A and NDEF, asked for ISO-DEP, fails with UNAVAILABLE_TECH.
     */
    private fun selectTech(apiName: String, techName: String, cb: ICallback?): NfcTech<*>? {
        val tag = discoveredTag
        if (tag == null) {
            cb?.onFail(NfcError.TAG_NOT_DISCOVERED.buildResult(context, apiName))
            return null
        }

        // getTechNames yields names in the same form as the technology entries in apis, so the
        // contains check can compare them directly.
        val techList = tag.getTechNames()
        if (!techList.contains(techName)) {
            cb?.onFail(NfcError.UNAVAILABLE_TECH.buildResult(context, apiName))
            return null
        }

        val tech: NfcTech<*>? = when (techName) {
            "MIFARE Ultralight" -> MifareUltralightWrapper.fromTag(tag)
            "MIFARE Classic" -> MifareClassicWrapper.fromTag(tag)
            "ISO-DEP" -> IsoDepWrapper.fromTag(tag)
            "NDEF" -> NdefWrapper.fromTag(tag)
            "NFC-A" -> NfcAWrapper.fromTag(tag)
            "NFC-B" -> NfcBWrapper.fromTag(tag)
            "NFC-F" -> NfcFWrapper.fromTag(tag)
            "NFC-V" -> NfcVWrapper.fromTag(tag)
            else -> null
        }

        // A null here means the name is not one of the eight above or the factory could not build
        // a wrapper from the tag.
        if (tech == null) {
            cb?.onFail(NfcError.INVALID_TECH.buildResult(context, apiName))
            return null
        }

        return tech
    }

    private fun closeNfc(callback: ICallback) {
        runWithTech("NFCClose", callback) {
            // The wrapper is forgotten only after a successful close. On failure it stays stored.
            val cb = createCallback("NFCClose", callback) { _, _: Unit ->
                tech = null
            }
            it.close(cb)
        }
    }

    private fun connectTech(callback: ICallback) {
        runWithTech("NFCConnect", callback) {
            it.connect(createCallback("NFCConnect", callback, null))
        }
    }

    private fun getHistoricalBytes(callback: ICallback) {
        runWithTech("NFCGetHistoricalBytes", callback) {
            // The historical bytes are read through the wrapper's getIdentifier and returned
            // Base64-encoded as histBytes.
            val cb = createCallback("NFCGetHistoricalBytes", callback) { json, bytes: ByteArray ->
                json.put("histBytes", Base64.encodeToString(bytes, Base64.NO_WRAP))
            }
            it.getIdentifier(cb)
        }
    }

    private fun getAtqa(callback: ICallback) {
        val tag = discoveredTag
        // When no technology was chosen yet, an NFC-A wrapper is built from the tag on demand. If
        // one is already stored, that one is used unchanged. If fromTag returns null, runWithTech
        // reports TECH_NOT_CONNECTED.
        if (tag != null && tech == null) {
            tech = NfcAWrapper.fromTag(tag)
        }
        runWithTech("NFCGetAtqa", callback) {
            val cb = createCallback("NFCGetAtqa", callback) { json, atqa: ByteArray ->
                json.put("atqa", Base64.encodeToString(atqa, Base64.NO_WRAP))
            }
            it.getAtqa(cb)
        }
    }

    private fun getSak(callback: ICallback) {
        val tag = discoveredTag
        // Same on-demand NFC-A selection as getAtqa. The SAK value arrives as a Short and is put
        // into the result as a number.
        if (tag != null && tech == null) {
            tech = NfcAWrapper.fromTag(tag)
        }
        runWithTech("NFCGetSak", callback) {
            val cb = createCallback("NFCGetSak", callback) { json, sak: Short ->
                json.put("sak", sak)
            }
            it.getSak(cb)
        }
    }

    private fun getMaxTransceiveLength(callback: ICallback) {
        runWithTech("NFCGetMaxTransceiveLength", callback) {
            // The wrapper reports the maximum transceive length as an Int, returned under length.
            val cb = createCallback("NFCGetMaxTransceiveLength", callback) { json, length: Int ->
                json.put("length", length)
            }
            it.getMaxTransceiveLength(cb)
        }
    }

    private fun setTimeout(timeout: Int, callback: ICallback) {
        runWithTech("NFCSetTimeout", callback) {
            // A null result mapper means a successful call answers with the plain OK result.
            it.setTimeout(timeout, createCallback("NFCSetTimeout", callback, null))
        }
    }

    private fun transceive(data: ByteArray, callback: ICallback) {
        runWithTech("NFCTransceive", callback) {
            // The response bytes are Base64-encoded with NO_WRAP, matching how the request data
            // was decoded.
            val cb = createCallback("NFCTransceive", callback) { json, response: ByteArray ->
                json.put("data", Base64.encodeToString(response, Base64.NO_WRAP))
            }
            it.transceive(data, cb)
        }
    }

    private fun writeNdef(records: Array<NdefRecord>, callback: ICallback) {
        runWithTech("writeNdefMessage", callback) {
            // The records are passed unchanged to the stored wrapper, which must be the technology
            // able to write them.
            it.writeNdef(records, createCallback("writeNdefMessage", callback, null))
        }
    }

    /**
     * Adapts a wrapper result to the caller's callback. With cb null, success sends the OK result.
     * Otherwise cb fills an apiOk object with the value.
     */
    private fun <T> createCallback(apiName: String,
                                   callback: ICallback?,
                                   cb: ((JSONObject, T) -> Unit)?): NfcTech.Callback<T> {
        return object : NfcTech.Callback<T> {
            override fun onFail(error: NfcError, message: String?) {
                // errMsg is the localized error text, a colon, then the detail. A null detail
                // appears as the word null because of the string template.
                callback?.onFail(apiFail(apiName)
                        .put("errno", error.code)
                        .put("errMsg", context.getString(error.messageRes) + ":${message}"))
            }

            override fun onSuccess(param: T) {
                if (cb == null) {
                    callback?.onSuccess(NfcError.OK.buildResult(context, apiName))
                } else {
                    val json = apiOk(apiName)
                    cb(json, param)
                    callback?.onSuccess(json)
                }
            }
        }
    }

    /**
     * Checks run in order: a missing tag is reported before a missing wrapper. function runs only
     * when both are present.
     */
    private fun runWithTech(apiName: String, callback: ICallback?, function: (NfcTech<*>) -> Unit) {
        if (discoveredTag == null) {
            callback?.onFail(NfcError.TAG_NOT_DISCOVERED.buildResult(context, apiName))
        } else {
            val tec = tech
            if (tec == null) {
                callback?.onFail(NfcError.TECH_NOT_CONNECTED.buildResult(context, apiName))
            } else {
                function(tec)
            }
        }
    }

    /**
     * A missing adapter is reported as NOT_SUPPORTED and a disabled one as IS_OFF. function runs
     * only on an enabled adapter.
     */
    private fun runWithAdapter(apiName: String, callback: ICallback?, function: (NfcAdapter) -> Unit) {
        val adapter = nfcAdapter
        if (adapter == null) {
            callback?.onFail(NfcError.NOT_SUPPORTED.buildResult(context, apiName))
            return
        }
        if (!adapter.isEnabled) {
            callback?.onFail(NfcError.IS_OFF.buildResult(context, apiName))
            return
        }
        function(adapter)
    }


}
