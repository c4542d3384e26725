/*
 * Runs the applet's NFC bridge calls in a Robolectric screen against a fake tag whose binder is a
 * TagService, so every tech call the bridge makes lands in TagService, which records it and
 * replies. The two shadows let the framework's own tech code run, so that path is real. discover()
 * enables the adapter, starts discovery, and then acts as the system: it re-sends the pending
 * intent that the adapter shadow saved, with the tag attached, and returns the last script
 * evaluated in the service web view. Each test then sends bridge events through answer() and
 * checks both the JSON reply and what TagService received.
 */
package com.syvonix.lib.applet.api.nfc

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.IsoDep
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import com.syvonix.applet_wrapper.tool.FinAppInitTools
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.ipc.IpcLauncher
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.stubs.server.StoreServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.File
import java.time.Duration

/** The NFC jobs through the JS bridge: discovery, a tag's NDEF message, a tech's I/O and NfcError codes. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NfcApiTest.TagTechnologyIo::class, NfcApiTest.IsoDepIo::class])
class NfcApiTest {

    /** A tech's own connect/close/isConnected (Robolectric's shadow only flags them), so they reach the tag's service. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    open class TagTechnologyIo {
        /**
         * The shadowed tech instance; reflector() wraps it so Original's calls run the framework
         * body instead of this shadow.
         */
        @RealObject private lateinit var tech: Any
        private val original get() = reflector(Original::class.java, tech)
        /**
         * Each call forwards to the framework code, which talks to the tag's binder, so
         * TagService.connect and its records see the call.
         */
        @Implementation protected fun connect() = original.connect()
        @Implementation protected fun close() = original.close()
        @Implementation protected fun isConnected() = original.isConnected()

        /**
         * Named by string because the class is not public API.
         */
        @ForType(className = "android.nfc.tech.BasicTagTechnology")
        interface Original {
            // @Direct skips the shadow; without it, forwarding would land back in these
            // @Implementation methods.
            @Direct fun connect()
            @Direct fun close()
            @Direct fun isConnected(): Boolean
        }
    }

    /** IsoDep's own code too (Robolectric's IsoDep shadow answers transceive and the extras itself). */
    @Implements(IsoDep::class)
    class IsoDepIo : TagTechnologyIo()

    /** The NFC service's side of a tag (the tag's binder): answers a tech's I/O and records it. */
    private class TagService(val ndef: NdefMessage?) : INfcTag.Default() {
        /**
         * Tech ids passed to connect, in call order; tests read the last one to see which tech the
         * bridge connected.
         */
        val connected = mutableListOf<Int>()
        /**
         * Stays -1 until setTimeout is called; the timeout test expects it to become 500.
         */
        var timeout = -1
        var sent: ByteArray? = null
        var written: NdefMessage? = null
        /**
         * Tests can change this mid-test, for example to RESULT_TAGLOST, to make the next
         * transceive fail.
         */
        var transceiveResult = TransceiveResult.RESULT_SUCCESS
        /**
         * 0 lets connect succeed; the discovery test sets -1 so the NDEF read never happens. The
         * tech is recorded either way.
         */
        var connectResult = 0
        override fun isTagUpToDate(cookie: Long) = true
        override fun isPresent(handle: Int) = true
        override fun connect(handle: Int, tech: Int): Int = connectResult.also { connected += tech }
        override fun reconnect(handle: Int) = 0
        /**
         * Reports NDEF only when a message was given, and ndefRead returns that same message.
         */
        override fun isNdef(handle: Int) = ndef != null
        override fun ndefRead(handle: Int) = ndef
        override fun ndefWrite(handle: Int, msg: NdefMessage): Int = 0.also { written = msg }
        override fun setTimeout(tech: Int, timeout: Int): Int = 0.also { this.timeout = timeout }
        /**
         * A fixed 253 that NFCGetMaxTransceiveLength is expected to pass through unchanged.
         */
        override fun getMaxTransceiveLength(tech: Int) = 253
        /**
         * Keeps the request bytes and returns the same two-byte reply for any input, with
         * transceiveResult as the status.
         */
        override fun transceive(handle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
            sent = data
            return TransceiveResult(transceiveResult, byteArrayOf(0x90.toByte(), 0))
        }
    }

    /**
     * The event's id is expected to be this array in base64 without line breaks.
     */
    private val uid = byteArrayOf(4, 0x12, 0x34, 0x56)
    private val message = NdefMessage(NdefRecord.createUri("https://example.org/a"))

    /** A tag with NFC-A (SAK 0x20, ATQA 44 03), ISO-DEP (historical bytes 80 31) and NDEF. */
    private fun tag(service: TagService) = Tag(
        uid,
        intArrayOf(TagTechnology.NFC_A, TagTechnology.ISO_DEP, TagTechnology.NDEF),
        arrayOf(
            Bundle().apply { putShort(NfcA.EXTRA_SAK, 0x20); putByteArray(NfcA.EXTRA_ATQA, byteArrayOf(0x44, 0x03)) },
            Bundle().apply { putByteArray(IsoDep.EXTRA_HIST_BYTES, byteArrayOf(0x80.toByte(), 0x31)) },
            Bundle().apply {
                // The Ndef tech object is built from these extras: the cached message (null when
                // the service has none), max length 137, read-write mode and type 2.
                putParcelable(Ndef.EXTRA_NDEF_MSG, service.ndef)
                putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137)
                putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE)
                putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
            }
        ),
        1, 0L, service
    )

    /** The device has NFC hardware (the system reads the feature when it first makes the NFC manager). */
    @Before
    fun nfcHardware() {
        // Both flags are set; withoutHardwareNfcIsNotSupported turns the adapter flag off again
        // after this has run.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    /**
     * A bridge reply is a script of the form name(id,{json}); the JSON is the text after the first
     * comma up to the last ')'. For example, cb(3,{"errCode":0}) gives {"errCode":0}. A null
     * script throws IllegalArgumentException.
     */
    private fun answerOf(script: String?): JSONObject {
        requireNotNull(script)
        return JSONObject(script.substring(script.indexOf(',') + 1, script.lastIndexOf(')')))
    }

    /**
     * call returns the reply script directly, so the answer is read without idling; params default
     * to an empty object.
     */
    private fun AppletScreen.answer(event: String, params: JSONObject = JSONObject()) = answerOf(call(event, params))

    private fun adapter(screen: AppletScreen) = NfcAdapter.getDefaultAdapter(screen.activity)

    /** Starts discovery and hands [tag] to the screen as the system fills in the dispatch's pending intent. */
    private fun discover(screen: AppletScreen, tag: Tag): String {
        // Without this, startNFCDiscovery answers a nonzero code, as the discovery-off test shows.
        shadowOf(adapter(screen)).setEnabled(true)
        assertEquals(0, screen.answer("startNFCDiscovery").getInt("errCode"))
        // savedIntent is the intent inside the pending intent the screen gave for foreground
        // dispatch; adding the action and the tag mimics the system's delivery.
        val dispatched = shadowOf(shadowOf(adapter(screen)).intent).savedIntent
            .setAction(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
        // Delivered as onNewIntent; idling lets the event reach the web view before it is read.
        screen.controller.newIntent(dispatched)
        screen.idle()
        return shadowOf(screen.serviceWebView).lastEvaluatedJavascript!!
    }

    @Test
    fun discoveryDispatchesToTheScreenAndSendsTheTagWithItsNdefMessage() = AppletScreen().use { screen ->
        assertTrue(screen.answer("isSupportNFC").getString("errMsg").startsWith("isSupportNFC:ok"))
        val event = discover(screen, tag(TagService(message)))
        // Foreground dispatch was enabled on the applet's own activity.
        assertSame(screen.activity, shadowOf(adapter(screen)).enabledActivity)
        assertTrue(event, event.contains("onNFCDiscovered"))
        // The event script carries the tag JSON between the first '{' and the last '}'.
        val json = JSONObject(event.substring(event.indexOf('{'), event.lastIndexOf('}') + 1))
        assertEquals(Base64.encodeToString(uid, Base64.NO_WRAP), json.getString("id"))
        // Tech names follow the order of the Tag's tech list.
        assertEquals(JSONArray(listOf("NFC-A", "ISO-DEP", "NDEF")).toString(), json.getJSONArray("techs").toString())
        // messages is a list of messages, each a list of records; this is the first record of the
        // first message.
        val record = json.getJSONArray("messages").getJSONArray(0).getJSONObject(0)
        assertArrayEquals(message.records[0].payload, Base64.decode(record.getString("payload"), Base64.NO_WRAP))
        assertEquals(NdefRecord.TNF_WELL_KNOWN.toInt(), record.getInt("tnf"))

        assertEquals(0, screen.answer("stopNFCDiscovery").getInt("errCode"))
        assertSame(screen.activity, shadowOf(adapter(screen)).disabledActivity)
    }

    /**
     * Builds base64 from int literals, so values above 0x7F need no casts; for example b64(0x30,
     * 4) gives "MAQ=".
     */
    private fun b64(vararg bytes: Int) = Base64.encodeToString(ByteArray(bytes.size) { bytes[it].toByte() }, Base64.NO_WRAP)

    @Test
    fun connectedTechTransceivesAndAnswersItsQueries() = AppletScreen().use { screen ->
        val service = TagService(message)
        discover(screen, tag(service))
        // Later calls copy this with JSONObject(nfcA.toString()) before put, so nfcA stays
        // {"tech":"NFC-A"} for the calls that reuse it.
        val nfcA = JSONObject().put("tech", "NFC-A")
        assertEquals(0, screen.answer("NFCConnect", nfcA).getInt("errCode"))
        assertEquals(TagTechnology.NFC_A, service.connected.last())
        assertTrue(screen.answer("isNFCTechConnected").getString("errMsg").startsWith("isNFCTechConnected:ok"))
        // The reply is TagService's fixed two bytes, and the sent data must arrive unchanged.
        assertEquals(b64(0x90, 0), screen.answer("NFCTransceive", JSONObject(nfcA.toString()).put("data", b64(0x30, 4))).getString("data"))
        assertArrayEquals(byteArrayOf(0x30, 4), service.sent)
        assertEquals(0, screen.answer("NFCSetTimeout", JSONObject(nfcA.toString()).put("timeout", 500)).getInt("errCode"))
        assertEquals(500, service.timeout)
        assertEquals(253, screen.answer("NFCGetMaxTransceiveLength", nfcA).getInt("length"))
        // ATQA and SAK come from the NFC-A extras in tag(), and these calls take no tech
        // parameter.
        assertEquals(b64(0x44, 3), screen.answer("NFCGetAtqa").getString("atqa"))
        assertEquals(0x20, screen.answer("NFCGetSak").getInt("sak"))
        assertTrue(screen.answer("NFCClose").getString("errMsg").startsWith("NFCClose:ok"))
        // After close, the same query answers code 13023 instead of ok.
        assertEquals(13023, screen.answer("isNFCTechConnected").getInt("errCode"))

        // Once NFC-A is closed, ISO-DEP connects and gives the historical bytes.
        assertEquals(0, screen.answer("NFCConnect", JSONObject().put("tech", "ISO-DEP")).getInt("errCode"))
        // These are the ISO-DEP extras' historical bytes, read through the newly connected tech.
        assertEquals(b64(0x80, 0x31), screen.answer("NFCGetHistoricalBytes").getString("histBytes"))
    }

    @Test
    fun writeNdefMessageWritesTheUrisToTheTag() = AppletScreen().use { screen ->
        val service = TagService(message)
        discover(screen, tag(service))
        // NDEF must be connected before the write.
        assertEquals(0, screen.answer("NFCConnect", JSONObject().put("tech", "NDEF")).getInt("errCode"))
        val uri = "https://example.org/b"
        assertEquals(0, screen.answer("writeNdefMessage", JSONObject().put("uris", JSONArray().put(uri))).getInt("errCode"))
        // Exactly one record may be written, and its URI must match.
        assertEquals(uri, service.written!!.records.single().toUri().toString())
    }

    @Test
    fun withoutHardwareNfcIsNotSupported() = AppletScreen().use { screen ->
        ShadowNfcAdapter.setNfcHardwareExists(false)
        assertTrue(screen.answer("isSupportNFC").getString("errMsg").startsWith("isSupportNFC:fail"))
        assertEquals(13000, screen.answer("startNFCDiscovery").getInt("errCode"))
    }

    @Test
    fun discoveryOffStartedTwiceOrNotStartedAndATagGoneBeforeItsNdefRead() = AppletScreen().use { screen ->
        assertEquals(13001, screen.answer("startNFCDiscovery").getInt("errCode"))
        shadowOf(adapter(screen)).setEnabled(true)
        // A stop with no discovery started.
        assertEquals(13018, screen.answer("stopNFCDiscovery").getInt("errCode"))
        // A tag that can't be connected any more is still reported, without its NDEF message.
        val event = discover(screen, tag(TagService(message).apply { connectResult = -1 }))
        assertTrue(event, event.contains("onNFCDiscovered") && !event.contains("messages"))
        // A second start while discovery is still on.
        assertEquals(13021, screen.answer("startNFCDiscovery").getInt("errCode"))
    }

    @Test
    fun techCallErrors() = AppletScreen().use { screen ->
        val service = TagService(message)
        // The same tag without ISO-DEP, reusing tag()'s NFC-A and NDEF extras through
        // getTechExtras, so ISO-DEP calls have nothing to bind to.
        discover(screen, Tag(uid, intArrayOf(TagTechnology.NFC_A, TagTechnology.NDEF), tag(service).run {
            arrayOf(getTechExtras(TagTechnology.NFC_A), getTechExtras(TagTechnology.NDEF))
        }, 1, 0L, service))
        val nfcA = JSONObject().put("tech", "NFC-A")
        // Nothing is connected yet; compare 13024 below, where NFC-A is connected.
        assertEquals(13023, screen.answer("NFCGetHistoricalBytes").getInt("errCode"))
        assertEquals(13015, screen.answer("NFCConnect", JSONObject().put("tech", "ISO-DEP")).getInt("errCode"))
        // No tech parameter is given.
        assertEquals(13014, screen.answer("NFCSetTimeout", JSONObject().put("timeout", 500)).getInt("errCode"))
        assertEquals(0, screen.answer("NFCConnect", nfcA).getInt("errCode"))
        // Connecting the already connected tech again.
        assertEquals(13022, screen.answer("NFCConnect", nfcA).getInt("errCode"))
        // Transceive without data, then with "A" as data.
        assertEquals(13011, screen.answer("NFCTransceive", nfcA).getInt("errCode"))
        assertEquals(13010, screen.answer("NFCTransceive", JSONObject(nfcA.toString()).put("data", "A")).getInt("errCode"))
        service.transceiveResult = TransceiveResult.RESULT_TAGLOST
        // This failure is read from errno, not errCode.
        assertEquals(13017, screen.answer("NFCTransceive", JSONObject(nfcA.toString()).put("data", b64(1))).getInt("errno"))
        // The wrappers' own failures carry the code as errno.
        assertEquals(13024, screen.answer("NFCGetHistoricalBytes").getInt("errno"))
        // Missing uris, then an empty uris array, give different codes.
        assertEquals(13011, screen.answer("writeNdefMessage").getInt("errCode"))
        assertEquals(13012, screen.answer("writeNdefMessage", JSONObject().put("uris", JSONArray())).getInt("errCode"))
    }

    @Test
    fun dispatchActivityRoutesTheTagsRouterUriToTheApplet() {
        val app = RuntimeEnvironment.getApplication()
        // Port 0 takes any free port. The URL goes into a system property before the SDK is
        // initialised, which is where it is read.
        val server = StoreServer.start(0, File("stubs/server/data"))
        System.setProperty("applet.store.server", server.url)
        try {
            FinAppInitTools.initFinSDK(app)
            val uri = app.getString(R.string.fin_applet_router_url_scheme) + "://applet/appid/YOUR_APPLET_ID"
            // The manifest sends a tag's NDEF URI of the router scheme to the dispatch screen.
            val ndefIntent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(uri))
            // The manifest filter must resolve to exactly this one activity.
            assertEquals(NfcDispatchActivity::class.java.name, app.packageManager.queryIntentActivities(ndefIntent, 0).single().activityInfo.name)

            // The URI is the second record, after a text record.
            val tagMessage = NdefMessage(NdefRecord.createTextRecord("en", "hello"), NdefRecord.createUri(uri))
            ndefIntent.setClass(app, NfcDispatchActivity::class.java).putExtra(NfcAdapter.EXTRA_TAG, tag(TagService(tagMessage)))
            // setup() runs the lifecycle through resume, and the activity finishes itself before
            // returning.
            val screen = Robolectric.buildActivity(NfcDispatchActivity::class.java, ndefIntent).setup().get()
            assertTrue(screen.isFinishing)
            // The SDK opens the applet's screen (here with the licence refusal of the placeholder key).
            var started: Intent? = null
            // Polls up to 100 times, advancing the main looper 50 ms and sleeping 20 ms of real
            // time each round, because the applet's screen starts only after work that does not
            // finish within setup().
            repeat(100) {
                started = started ?: shadowOf(app).nextStartedActivity
                if (started == null) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
            }
            // The launch extra's JSON carries the appId from the URI path.
            val info = JSONObject(started!!.getStringExtra(IpcLauncher.EXTRA_FIN_APP_INFO)!!)
            assertEquals("YOUR_APPLET_ID", info.getString("appId"))
        } finally {
            // Stops the server even when an assertion fails.
            server.stop()
        }
    }
}
