/*
 * Serves two JS APIs over the applet store's subscribe-message templates. requestSubscribeMessage
 * checks the requested template ids against the list SubscriptionManager fetches. It answers at
 * once when nothing needs asking; otherwise it shows a dialog whose answers go to
 * SubscribeDialogHandler. SubscriptionManager's subscribing flag keeps these requests one at a
 * time: it is set before the fetch and cleared here on failure or when no dialog is needed.
 * getSetting reports the scope decisions and fetches the template list only when asked to.
 */
package com.syvonix.lib.applet.api.subscribe

import android.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.adapter.AppletNoticeChannelRVAdapter
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletSubscribeDialogCallback
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletTemplateListResp
import com.syvonix.lib.applet.rest.model.TemplateChannelAuthInfo
import com.syvonix.lib.applet.rest.model.TemplateInfo
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 订阅消息：`requestSubscribeMessage` asks the user about the applet's message templates in a
 * dialog (one switch a notice channel) and reports the answers to the store; `getSetting` gives
 * the scope decisions and, with `withSubscriptions`, the template settings.
 */
class SubscribeApi(private val host: Host) : BaseApi(host.activity) {

    private val subscriptionManager = SubscriptionManager(host)

    override fun apis(): Array<String> = arrayOf("requestSubscribeMessage", "getSetting")

    /**
     * Events other than the two in apis() are ignored and never call back.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "requestSubscribeMessage" -> requestSubscribeMessage(event, param, callback)
            "getSetting" -> getSetting(event, param, callback)
        }
    }

    private fun getSetting(event: String, param: JSONObject, callback: ICallback) {
        val authSetting = JSONObject()
        AppletScopeManager(context, host.appId).getAppletScopeList(false).forEach {
            // authSetting maps each scope name to whether it is allowed.
            authSetting.put(it.scope, it.isAllow())
        }
        val result = apiOk(event).put("authSetting", authSetting)
        // Without withSubscriptions the answer carries only authSetting and no network request is
        // made.
        if (!param.optBoolean("withSubscriptions")) {
            callback.onSuccess(result)
            return
        }
        // A lambda, so each call yields a fresh JSONObject with mainSwitch true.
        val settings = { JSONObject().put("mainSwitch", true) }
        subscriptionManager.getTemplateList(
            TemplateListCallback(result, settings(), callback, result, settings(), callback)
        )
    }

    private fun requestSubscribeMessage(event: String, param: JSONObject, callback: ICallback) {
        val tmplIds = param.optJSONArray("tmplIds")
        // A missing or empty tmplIds fails before any network call.
        if (tmplIds == null || tmplIds.length() == 0) {
            callback.onFail(apiFail(event, "tmplIds is empty"))
            return
        }
        if (subscriptionManager.isSubscribing()) {
            callback.onFail(apiFail(event, "a subscribe request is in progress"))
            return
        }
        // Set before the fetch, so a second call made while it is set fails at once.
        subscriptionManager.setSubscribing(true)
        val ids = (0 until tmplIds.length()).map { tmplIds.optString(it) }
        // Shared by the network-failure and non-2xx paths. It reports errCode 10003, then frees
        // the flag.
        val failed = {
            callback.onFail(JSONObject().put("errCode", 10003).put("errMsg", "Request subscribe fail"))
            subscriptionManager.setSubscribing(false)
        }
        subscriptionManager.getTemplateList(object : Callback<ApiResponse<AppletTemplateListResp>> {
            override fun onFailure(call: Call<ApiResponse<AppletTemplateListResp>>, t: Throwable) = failed()

            override fun onResponse(
                call: Call<ApiResponse<AppletTemplateListResp>>,
                response: Response<ApiResponse<AppletTemplateListResp>>
            ) {
                if (!response.isSuccessful) {
                    failed()
                    return
                }
                // Indexed by template id; a null body, data or list leaves the map empty, so every
                // id is marked filter.
                val known = response.body()?.data?.list.orEmpty().associateBy { it.messageTemplateId }
                val result = apiOk(event)
                val asked = mutableListOf<TemplateInfo>()
                // Each id ends up as "filter" or "ban" in result, or joins asked. With ids [a, b,
                // c], where a is unknown and b's authResult is ban, result gets a: filter and b:
                // ban, and only c is shown.
                for (id in ids) {
                    val template = known[id]
                    if (template == null) {
                        // Not a template of this applet.
                        result.put(id, "filter")
                        continue
                    }
                    template.updateAuthResult()
                    if (template.authResult == "ban") result.put(id, "ban") else asked.add(template)
                }
                // Nothing is left to ask, so the result returns at once and the flag is freed. The
                // dialog path instead hands result and callback to SubscribeDialogHandler.
                if (asked.isEmpty()) {
                    callback.onSuccess(result)
                    subscriptionManager.setSubscribing(false)
                    return
                }
                handler.post { showDialog(asked, SubscribeDialogHandler(subscriptionManager, result, callback)) }
            }
        })
    }

    /**
     * The templates with a switch a channel (on unless refused before); allow keeps the switches,
     * reject turns every channel off.
     */
    private fun showDialog(templates: List<TemplateInfo>, dialogCallback: AppletSubscribeDialogCallback) {
        val activity = host.activity
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val switches = templates.map { template ->
            content.addView(TextView(activity).apply { text = template.title })
            val items = template.channels.map {
                // The switch copies start on unless the channel was refused before (status 2). The
                // templates themselves change only when a button is pressed.
                TemplateChannelAuthInfo(template.messageTemplateId, it.channelName, it.channelCode, it.channelStatus != 2, it.updateTime)
            }.toMutableList()
            content.addView(RecyclerView(activity).apply {
                layoutManager = LinearLayoutManager(activity)
                // The adapter's click listener does nothing here; complete reads the items'
                // isChecked when a button is pressed.
                adapter = AppletNoticeChannelRVAdapter(items) { _, _ -> }
            })
            template to items
        }
        // On allow, a channel becomes 1 only if its copy is checked; on reject, every channel
        // becomes 2. E.g. with channel A checked and B unchecked, allow gives A 1 and B 2, while
        // reject gives both 2. All channels get the same updateTime.
        val complete = { allow: Boolean ->
            val now = System.currentTimeMillis()
            switches.forEach { (template, items) ->
                template.channels.forEach { channel ->
                    val on = allow && items.any { it.channelCode == channel.channelCode && it.isChecked }
                    channel.channelStatus = if (on) 1 else 2
                    channel.updateTime = now
                }
                template.updateAuthResult()
                // A template with no channels has no switch to derive an answer from, so the
                // pressed button decides it directly.
                if (template.channels.isEmpty()) template.authResult = if (allow) "accept" else "reject"
            }
            dialogCallback.onComplete(templates)
        }
        // Not cancelable, so only the two buttons close the dialog, and both reach
        // dialogCallback.onComplete.
        AlertDialog.Builder(activity)
            .setCancelable(false)
            .setTitle(activity.getString(R.string.fin_applet_subscribe_dialog_title, host.finAppInfo.appTitle.orEmpty()))
            .setView(content)
            .setPositiveButton(R.string.fin_applet_scope_allow) { _, _ -> complete(true) }
            .setNegativeButton(R.string.fin_applet_scope_disallow) { _, _ -> complete(false) }
            .show()
    }
}
