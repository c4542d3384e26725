/*
 * Shows a dialog with a single wheel over a flat list of LinkageItem values. Confirm hands the
 * wheel's current position to onConfirm and then dismisses. The cancel button or a system cancel
 * reaches onCancel, and a null or empty title hides the title bar.
 */
package com.syvonix.lib.applet.picker.dialog

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.picker.adapter.LinkageItemAdapter
import com.syvonix.lib.applet.picker.linkage.model.LinkageItem
import com.syvonix.lib.applet.widget.OrientationListenLayout

internal class NormalPickerDialog(
    context: Context,
    private val levelModelList: List<LinkageItem>,
    private val selectedPosition: Int,
    private val title: String?,
    private val onCancel: (() -> Unit)?,
    private val onConfirm: ((Int?) -> Unit)?
) : BaseDialog(context) {

    override fun getLayoutResId(): Int = R.layout.fin_applet_normal_picker_dialog

    override fun initViews() {
        // Not triggered by the dismiss() in the confirm handler, so a confirm never also reports a
        // cancel.
        setOnCancelListener { onCancel?.invoke() }

        requireViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(this)

        // Every setter looks up R.id.wv again; requireViewById throws if the layout lacks that id.
        requireViewById<WheelView>(R.id.wv).setAutoFitTextSize(true)
        requireViewById<WheelView>(R.id.wv).setTextFormatter(LinkageItemAdapter())
        // Data is assigned here, before the initial position is applied at the end of initViews.
        requireViewById<WheelView>(R.id.wv).data = levelModelList
        requireViewById<WheelView>(R.id.wv).setTextSize(18F)
        requireViewById<WheelView>(R.id.wv).setCurved(true)
        requireViewById<WheelView>(R.id.wv).setSelectedTextColorRes(R.color.fin_color_text_picker_auto)
        requireViewById<WheelView>(R.id.wv).setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto)
        requireViewById<WheelView>(R.id.wv).setVisibleItems(7)
        requireViewById<WheelView>(R.id.wv).setShowDivider(true)
        requireViewById<WheelView>(R.id.wv).setDividerColorRes(R.color.fin_color_divider_picker_auto)
        requireViewById<WheelView>(R.id.wv).setDividerHeight(0.5F)
        requireViewById<WheelView>(R.id.wv).setLineSpacing(17F)

        if (title.isNullOrEmpty()) {
            requireViewById<LinearLayout>(R.id.llTitle).visibility = View.GONE
        } else {
            requireViewById<TextView>(R.id.tvTitle).text = title
            requireViewById<LinearLayout>(R.id.llTitle).visibility = View.VISIBLE
        }

        requireViewById<Button>(R.id.btnCancel).setOnClickListener { cancel() }
        requireViewById<Button>(R.id.btnConfirm).setOnClickListener {
            // The position is read when the button is clicked, so it reflects the user's last
            // scroll rather than the initial selectedPosition.
            onConfirm?.invoke(requireViewById<WheelView>(R.id.wv).selectedPosition)
            dismiss()
        }

        // select the initial item
        requireViewById<WheelView>(R.id.wv).a(selectedPosition)
    }
}
