/*
 * Shows the notification channel switches for one message template that arrives as JSON in the
 * launch intent, and returns the edited template to the caller as JSON only when a channel's
 * status changed. initView decodes the template, records each channel's starting status, and
 * builds the adapter rows. The adapter callback writes each toggle straight back into the
 * template's channels. finish compares those live statuses with the recorded ones to pick
 * RESULT_CANCELED or RESULT_OK, so initView must have run before finish.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.modules.applet_scope.adapter.AppletNoticeAuthRVAdapter
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletNoticeAuthTypeCheckCallback
import com.syvonix.lib.applet.modules.base.BaseScanActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.rest.model.TemplateChannelAuthInfo
import com.syvonix.lib.applet.rest.model.TemplateInfo

/**
 * Description: 小程序通知管理
 */
internal class AppletNoticeManageActivity : BaseScanActivity() {

    /**
     * Read lazily from the launch intent and handed to the adapter.
     */
    private val appId by lazy {
        getAppId(intent).nullToEmpty()
    }

    // 消息模板信息
    private val template: TemplateInfo by lazy {
        // Decoded lazily on first use, from the same extra key that finish writes the edited
        // template back under.
        gSon.fromJson<TemplateInfo>(
            intent.getStringExtra("EXTRA_TEMPLATE_JSON"),
            TemplateInfo::class.java
        )
    }
    // 渠道列表
    private lateinit var noticeAuthTypies: List<TemplateChannelAuthInfo>

    private lateinit var noticeAdapter: AppletNoticeAuthRVAdapter

    /**
     * Filled once in initView and read only by finish. If two channels share a code, the later
     * one's status overwrites the earlier one.
     */
    private val initialChannelStatus = mutableMapOf<String, Int>() // <channel, status>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_applet_notice_manage)
        initView()
    }

    private fun initView() {
        findViewById<NavigationBar>(R.id.navigationBar).setTitle(getString(R.string.fat_message_notification_manager))

        val programTitle = template.title ?: ""
        findViewById<TextView>(R.id.tvHint).text =
            getString(R.string.fat_message_x_authorization, programTitle)

        // 渠道状态：1 为开启，2 为关闭
        noticeAuthTypies = template.channels.map {
            // A status of 1 becomes a checked row, and any other value becomes unchecked.
            initialChannelStatus[it.channelCode] = it.channelStatus
            TemplateChannelAuthInfo(
                template.messageTemplateId,
                it.channelName,
                it.channelCode,
                it.channelStatus == 1,
                it.updateTime
            )
        }
        // The adapter gets its own mutable copy of the row list, while toggles are written back
        // into template.channels.
        noticeAdapter = AppletNoticeAuthRVAdapter(
            appId,
            noticeAuthTypies.toMutableList(),
            object : AppletNoticeAuthTypeCheckCallback {
                override fun onCheckChanged(bean: TemplateChannelAuthInfo) {
                    // Turns the switch back into 1 or 2 and updates every channel with the same
                    // code, changing the template in place so that finish sees the edit.
                    val status = if (bean.isChecked) 1 else 2
                    for (channel in template.channels) {
                        if (channel.channelCode == bean.channelCode) {
                            channel.channelStatus = status
                        }
                    }
                }
            }
        )

        findViewById<RecyclerView>(R.id.rv).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = noticeAdapter
        }
    }

    override fun finish() {
        // Statuses are compared, not toggle events. A channel that starts at 1 and is switched off
        // and then on again ends at 1, so the result is RESULT_CANCELED.
        if (template.channels.any { initialChannelStatus[it.channelCode] != it.channelStatus }.not()) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            // Runs before serializing, so whatever it changes is included in the returned JSON.
            template.updateAuthResult()
            val json = gSon.toJson(template)
            val intent = Intent().apply {
                putExtra("EXTRA_TEMPLATE_JSON", json)
            }
            setResult(Activity.RESULT_OK, intent)
        }
        // The result is set before super.finish so that it reaches the caller.
        super.finish()
    }

}
