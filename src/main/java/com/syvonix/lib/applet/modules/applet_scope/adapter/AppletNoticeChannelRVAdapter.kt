/*
 * Lists notice channels with a title and a switch each, and reports toggles through the
 * onSwitchChanged function given at construction. Binding copies the entry's checked state to the
 * switch, then sets a listener that stores the new state on the entry before calling
 * onSwitchChanged with that entry and the new value.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.rest.model.TemplateChannelAuthInfo

class AppletNoticeChannelRVAdapter(
    private var items: MutableList<TemplateChannelAuthInfo>,
    private val onSwitchChanged: (template: TemplateChannelAuthInfo, isOn: Boolean) -> Unit
) :
    RecyclerView.Adapter<AppletNoticeChannelRVAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.finTvChannelTitle)
        val switch: Switch = itemView.findViewById(R.id.channelSwitch)
    }

    override fun getItemCount() = items.size

    /**
     * Keeps newList itself rather than a copy, so later changes to it show on the next bind;
     * notifyDataSetChanged rebinds every row with no item animations.
     */
    fun updateItems(newList: MutableList<TemplateChannelAuthInfo>) {
        this.items = newList
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channelInfo = items[position]
        holder.titleText.text = channelInfo.channelName
        holder.switch.setOnCheckedChangeListener(null)
        holder.switch.isChecked = channelInfo.isChecked
        holder.switch.setOnCheckedChangeListener { _, isChecked ->
            channelInfo.isChecked = isChecked
            onSwitchChanged.invoke(channelInfo, isChecked)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val root =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.fin_applet_item_notice_channel, parent, false)

        return ViewHolder(root)
    }
}
