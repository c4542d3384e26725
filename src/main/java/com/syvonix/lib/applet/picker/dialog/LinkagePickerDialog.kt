/*
 * Shows an hour and minute picker dialog over a two-level LinkageItem tree and reports the chosen
 * pair. initViews styles the wheel view and shows the title only when one is given. Confirm reads
 * both selected items, strips the hour and minute label strings, passes the result to onConfirm
 * and dismisses. Cancel goes through the dialog's cancel listener to onCancel.
 */
package com.syvonix.lib.applet.picker.dialog

import android.content.Context
import android.view.View

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.picker.adapter.PaddedLinkageAdapter
import com.syvonix.lib.applet.picker.linkage.model.LinkageItem
import com.syvonix.lib.applet.picker.adapter2.OneWheelLinkageProvider
import com.syvonix.lib.applet.picker.TimePickerUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView
import com.syvonix.lib.applet.widget.OrientationListenLayout

class LinkagePickerDialog(
    context: Context,
    private val levelModelList: List<LinkageItem>,
    private val selectedItem: Pair<String, String>,
    private val title: String?,
    private val onCancel: (() -> Unit)?,
    private val onConfirm: ((String, String) -> Unit)?
) : BaseDialog(context) {

    override fun getLayoutResId(): Int {
        return R.layout.fin_applet_datetime_picker_dialog
    }

    override fun initViews() {
        val root = requireViewById<OrientationListenLayout>(R.id.root)
        val lpv = requireViewById<LinkagePickerView>(R.id.lpv)
        val llTitle = requireViewById<LinearLayout>(R.id.llTitle)
        val tvTitle = requireViewById<TextView>(R.id.tvTitle)
        val btnCancel = requireViewById<Button>(R.id.btnCancel)
        val btnConfirm = requireViewById<Button>(R.id.btnConfirm)
        // The cancel button and any other cancellation both reach onCancel through this listener.
        // Confirm uses dismiss, so it does not trigger it.
        setOnCancelListener {
            onCancel?.invoke()
        }

        root.setOnOrientationChangedListener(this)
        lpv.setResetSelectedPosition(false)
        lpv.setAutoFitTextSize(true)
        // The formatter changes only the shown text. Item names keep their suffixes, which the
        // confirm handler strips.
        lpv.setTextFormatter(PaddedLinkageAdapter())
        lpv.a(levelModelList, OneWheelLinkageProvider())
        lpv.setVisibleItems(7)
        lpv.setTextSize(18F)
        lpv.setCurved(true)
        lpv.setSelectedTextColorRes(R.color.fin_color_text_picker_auto)
        lpv.setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto)
        lpv.setShowDivider(true)
        lpv.setDividerColorRes(R.color.fin_color_divider_picker_auto)
        lpv.setDividerHeight(0.5F)
        lpv.setLineSpacing(17F)
        if (title.isNullOrEmpty()) {
            llTitle.visibility = View.GONE
        } else {
            tvTitle.text = title
            llTitle.visibility = View.VISIBLE
        }
        btnCancel.setOnClickListener {
            cancel()
        }
        btnConfirm.setOnClickListener {
            // An empty wheel falls back to 00. Otherwise the label string is removed, so an hour
            // item named 8 plus the hour label gives 8, unpadded.
            val hour = (lpv.linkage1SelectedItem as LinkageItem?)?.name ?: "00"
            val minute = (lpv.linkage2SelectedItem as LinkageItem?)?.name ?: "00"
            onConfirm?.invoke(
                hour.replace(context.getString(R.string.fin_time_picker_hour), ""),
                minute.replace(context.getString(R.string.fin_time_picker_minute), "")
            )
            dismiss()
        }

        // Both halves of selectedItem go through localizeTime, the same transform the formatter
        // applies to the wheel text.
        lpv.a(
            TimePickerUtils.localizeTime(selectedItem.first),
            TimePickerUtils.localizeTime(selectedItem.second),
            true
        )
    }


}
