/*
 * Drives the applet's subscribe-message bridge in a Robolectric screen. requestSubscribeMessage
 * opens an alert dialog; subscribe() presses one button, idles, and parses the callback from the
 * last script evaluated in the service web view. The tests then check the request the stub store
 * server recorded and the per-template view that getSetting returns. The last test runs the notice
 * channel screen on its own with a template JSON extra and reads back its result intent.
 */
package com.syvonix.lib.applet.api.subscribe

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.Switch
import android.support.v7.widget.RecyclerView
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletNoticeManageActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.TemplateChannelInfo
import com.syvonix.lib.applet.rest.model.TemplateInfo
import com.syvonix.lib.applet.testing.AppletScreen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Subscribe messages: the dialog's answers go to the store, getSetting reads them back; the channel screen. */
@RunWith(RobolectricTestRunner::class)
class SubscribeApiTest {

    /**
     * Takes the JSON after the first comma up to the last ')' of a name(id,{json}) reply script; a
     * null script throws.
     */
    private fun answerOf(script: String?): JSONObject {
        requireNotNull(script)
        return JSONObject(script.substring(script.indexOf(',') + 1, script.lastIndexOf(')')))
    }

    /** Asks for a shipped-order notice, a disabled one and an unknown one; answers the dialog. */
    private fun subscribe(screen: AppletScreen, button: Int): JSONObject {
        val ids = JSONArray().put("tmpl-order-shipped").put("tmpl-disabled").put("tmpl-unknown")
        // The direct reply is ignored, because the answer arrives only after the dialog is
        // answered.
        screen.call("requestSubscribeMessage", JSONObject().put("tmplIds", ids))
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        // Lets the dialog's result and the store request finish before the script is read.
        screen.idle(2)
        return answerOf(shadowOf(screen.serviceWebView).lastEvaluatedJavascript)
    }

    /**
     * With withSubscriptions, the reply holds a map from template id to its stored answer.
     */
    private fun itemSettings(screen: AppletScreen): JSONObject =
        answerOf(screen.call("getSetting", JSONObject().put("withSubscriptions", true)))
            .getJSONObject("subscriptionsSetting").getJSONObject("itemSettings")

    @Test
    fun allowedSubscriptionIsSubmittedAndShownBySettings() = AppletScreen().use { screen ->
        val answer = subscribe(screen, AlertDialog.BUTTON_POSITIVE)
        assertEquals("accept", answer.getString("tmpl-order-shipped"))
        // Only the known, enabled template follows the button; the other two keep ban and filter.
        assertEquals("ban", answer.getString("tmpl-disabled"))
        assertEquals("filter", answer.getString("tmpl-unknown"))
        // The store must get exactly one template-auth request, whose first list entry accepts
        // both channels.
        val sent = JSONObject(screen.server.getRecords("runtime/subscribe/template-auth").single())
        assertEquals(JSONArray().put("app").put("sms").toString(),
            sent.getJSONArray("list").getJSONObject(0).getJSONArray("acceptChannelCodes").toString())
        assertEquals("accept", itemSettings(screen).getString("tmpl-order-shipped"))
    }

    @Test
    fun rejectedSubscriptionIsSubmittedAsReject() = AppletScreen().use { screen ->
        assertEquals("reject", subscribe(screen, AlertDialog.BUTTON_NEGATIVE).getString("tmpl-order-shipped"))
        assertEquals("reject", itemSettings(screen).getString("tmpl-order-shipped"))
    }

    @Test
    fun subscribeWithoutTemplateIdsFails() = AppletScreen().use { screen ->
        val answer = answerOf(screen.call("requestSubscribeMessage", JSONObject().put("tmplIds", JSONArray())))
        assertTrue(answer.getString("errMsg"), answer.getString("errMsg").startsWith("requestSubscribeMessage:fail"))
    }

    @Test
    fun noticeChannelScreenReturnsTheTemplateWithTheSwitchedChannel() {
        // Template t1 with two channels, app and sms.
        val template = TemplateInfo("t1", "Order shipped", 1, 1, 1,
            listOf(TemplateChannelInfo("app", "In-app message", 1, 0L), TemplateChannelInfo("sms", "SMS", 2, 0L)))
        val intent = Intent(RuntimeEnvironment.getApplication(), AppletNoticeManageActivity::class.java)
            .putExtra("EXTRA_TEMPLATE_JSON", gSon.toJson(template))
        val controller = Robolectric.buildActivity(AppletNoticeManageActivity::class.java, intent).setup()
        val list = controller.get().findViewById<RecyclerView>(com.syvonix.lib.applet.R.id.rv)
        // Measuring and laying out the list makes it create row views; without this, getChildAt(0)
        // would be null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // The in-app channel is switched off: no channel is on, the template is now refused.
        list.getChildAt(0).findViewById<Switch>(com.syvonix.lib.applet.R.id.switchButton).performClick()
        // The result is read after finish(), from the intent the screen set.
        controller.get().finish()
        val result = shadowOf(controller.get()).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        val back = gSon.fromJson(result.getStringExtra("EXTRA_TEMPLATE_JSON"), TemplateInfo::class.java)
        // With no channel on, authResult becomes reject.
        assertEquals("reject", back.authResult)
    }
}
