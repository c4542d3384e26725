/*
 * Shows FeedbackType values as rows of localized labels and passes the tapped type to itemClick.
 * BaseAdapter decides which items are shown. This class only inflates each row, fills in its text
 * and sets a listener that blocks repeat taps for 500 ms.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.base.adapter.BaseAdapter
import com.syvonix.lib.applet.modules.ext.getLocalResString

class FeedbackTypeAdapter(
        private val context: Context,
        private val itemClick: (FeedbackType) -> Unit
) : BaseAdapter<FeedbackType, FeedbackTypeAdapter.TypeViewHolder>() {

    override fun onBindViewHolder(holder: TypeViewHolder, item: FeedbackType) {
        // The label comes from the enum's labelRes through getLocalResString, not from key.
        holder.typeText.text = context.getLocalResString(item.labelRes)
        // The listener is set on the whole row and rebuilt on each bind, so a recycled row reports
        // its current type.
        holder.itemView.setOnClickListener(TypeClickListener(holder.itemView, 500, this, item))
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): TypeViewHolder {
        val view = inflater.inflate(R.layout.fin_applet_activity_feedback_type_item, parent, false)
        return TypeViewHolder(view)
    }

    class TypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val typeText: TextView = itemView.findViewById(R.id.tv_question_type)
    }

    /**
     * Turns off the row's clickability, calls itemClick, then turns it back on after delayMillis,
     * so double taps are ignored.
     */
    private class TypeClickListener(private val view: View,
                                    private val delayMillis: Int,
                                    private val adapter: FeedbackTypeAdapter,
                                    private val item: FeedbackType) : View.OnClickListener {
        override fun onClick(v: View?) {
            view.isClickable = false
            adapter.itemClick(item)
            view.postDelayed({
                view.isClickable = true
            }, delayMillis.toLong())
        }

    }

}
