/*
 * Holds the title, switch and time views of one row, looked up once here so that each bind need
 * not search the view tree again.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.syvonix.lib.applet.R

class AppletNoticeTypeViewHolder: RecyclerView.ViewHolder {
    constructor(itemView: View) : super(itemView) {
        titleTv = itemView.findViewById(R.id.titleTv)
        valueSwitch = itemView.findViewById(R.id.switchButton)
        timeTV = itemView.findViewById(R.id.timeTv)
    }

    val titleTv : TextView
    val valueSwitch : Switch
    val timeTV: TextView

}
