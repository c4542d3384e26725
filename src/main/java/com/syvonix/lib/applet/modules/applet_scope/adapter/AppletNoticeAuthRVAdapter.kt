/*
 * Shows each notice channel authorization as a row with its name, last update time and an on/off
 * switch. onCreateViewHolder inflates the switch row inside AppletNoticeTypeViewHolder, and
 * onBindViewHolder fills it from the list entry at that position. A toggle writes the new state
 * straight into that shared entry, then hands the same entry to the callback, so the caller sees
 * the change in the list it passed in as well.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CompoundButton
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletNoticeAuthTypeCheckCallback
import com.syvonix.lib.applet.rest.model.TemplateChannelAuthInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppletNoticeAuthRVAdapter(
    private val appId: String,
    var list: MutableList<TemplateChannelAuthInfo>,
    val callback: AppletNoticeAuthTypeCheckCallback
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val VIEW_TYPE_OFF = 0
        private const val VIEW_TYPE_ON = 1

        private const val DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }

    /**
     * Treats timestamp as milliseconds since the epoch and renders it in the device's default
     * locale and time zone; any exception is printed and yields an empty string.
     */
    fun formatTime(timestamp: Long): String {
        return try {
            val sdf = SimpleDateFormat(DEFAULT_FORMAT, Locale.getDefault())
            val time = Date(timestamp)
            sdf.format(time)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The type follows the entry's current checked state, but onCreateViewHolder inflates the same
     * layout for both types.
     */
    override fun getItemViewType(position: Int): Int {
        return if (list[position].isChecked) VIEW_TYPE_ON else VIEW_TYPE_OFF
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val it = list[position]
        with(holder as AppletNoticeTypeViewHolder) {
            titleTv.setText(it.channelName)
            valueSwitch.setOnCheckedChangeListener(null)
            valueSwitch.isChecked = it.isChecked
            timeTV.text = formatTime(it.updateTime)
            // Replaces any listener left from an earlier bind of this recycled row, so toggles go
            // to the entry bound here.
            valueSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
                    it.isChecked = isChecked
                    callback.onCheckChanged(it)
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fin_applet_item_detail_switch, parent, false)
        return AppletNoticeTypeViewHolder(view)
    }


}
