/*
 * Tests EventDigest keys against an SM3 hex digest computed here with Bouncy Castle. The expected
 * input is the event name, then the JSON's key names, then the extra value or function id, joined
 * by commas, so the JSON values do not enter the key.
 */
package com.syvonix.lib.applet.digest

import org.bouncycastle.crypto.digests.SM3Digest
import org.bouncycastle.util.encoders.Hex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EventDigestTest {

    @Test
    fun jsonKeyIsSm3OfEventKeyNamesAndExtra() {
        val key = EventDigest.buildKeyWithJson("tap", "{\"a\":1,\"b\":2}", "x")
        assertEquals(sm3("tap,a,b,x"), key)
    }

    @Test
    fun jsonValuesDoNotChangeTheKey() {
        // Changing only the JSON values keeps the key the same, while changing the extra argument
        // changes it.
        assertEquals(
            EventDigest.buildKeyWithJson("tap", "{\"a\":1,\"b\":2}", "x"),
            EventDigest.buildKeyWithJson("tap", "{\"a\":9,\"b\":8}", "x")
        )
        assertNotEquals(
            EventDigest.buildKeyWithJson("tap", "{\"a\":1}", "x"),
            EventDigest.buildKeyWithJson("tap", "{\"a\":1}", "y")
        )
    }

    @Test
    fun intKeyAppendsTheFunctionId() {
        assertEquals(sm3("invoke,a,7"), EventDigest.buildKeyWithInt("invoke", "{\"a\":true}", 7))
    }

    /**
     * SM3 over the UTF-8 bytes of the text, returned as lowercase hex.
     */
    private fun sm3(text: String): String {
        val data = text.toByteArray(Charsets.UTF_8)
        val digest = SM3Digest()
        digest.update(data, 0, data.size)
        val out = ByteArray(digest.digestSize)
        digest.doFinal(out, 0)
        return Hex.toHexString(out)
    }
}
