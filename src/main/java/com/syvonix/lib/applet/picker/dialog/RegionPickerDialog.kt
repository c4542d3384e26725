/*
 * Shows a three-level linked region picker built on LinkagePickerView, fed with levelModelList and
 * a RegionLinkageProvider. The level string decides how many of the three columns are visible.
 * Confirm always reads all three column positions and passes them to onConfirm before dismissing.
 * The initial positions from selectedItemPosition are applied last, after data, visibility and
 * styling are set up.
 */
package com.syvonix.lib.applet.picker.dialog

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView
import com.syvonix.lib.applet.picker.adapter.MixedItemAdapter
import com.syvonix.lib.applet.picker.adapter2.RegionLinkageProvider
import com.syvonix.lib.applet.picker.linkage.model.RegionModel
import com.syvonix.lib.applet.widget.OrientationListenLayout

/**
 * selectedItemPosition holds the starting positions of the first, second and third columns, in
 * that order.
 */
internal class RegionPickerDialog(
    context: Context,
    private val level: String,
    private val levelModelList: List<RegionModel>,
    private val selectedItemPosition: Triple<Int, Int, Int>,
    private val title: String?,
    private val onCancel: (() -> Unit)?,
    private val onConfirm: ((Int?, Int?, Int?) -> Unit)?
) : BaseDialog(context) {

    override fun getLayoutResId(): Int = R.layout.fin_applet_region_picker_dialog

    override fun initViews() {
        // Fires for the cancel button and for system cancels, but not for the dismiss() after
        // confirm.
        setOnCancelListener { onCancel?.invoke() }

        requireViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(this)

        // Every call looks up R.id.lpv anew; requireViewById throws if the layout lacks that id.
        requireViewById<LinkagePickerView>(R.id.lpv).setAutoFitTextSize(true)
        requireViewById<LinkagePickerView>(R.id.lpv).setTextFormatter(MixedItemAdapter())
        // set the region data together with its linkage provider
        requireViewById<LinkagePickerView>(R.id.lpv).a(levelModelList, RegionLinkageProvider())
        requireViewById<LinkagePickerView>(R.id.lpv).setVisibleItems(7)
        // Only the exact strings province and city narrow the picker. Province shows column 1, and
        // city shows columns 1 and 2. Every other value, including unknown ones, shows all three
        // columns.
        when (level) {
            "province" -> {
                requireViewById<LinkagePickerView>(R.id.lpv).linkage1WheelView.visibility = View.VISIBLE
                requireViewById<LinkagePickerView>(R.id.lpv).linkage2WheelView.visibility = View.GONE
                requireViewById<LinkagePickerView>(R.id.lpv).linkage3WheelView.visibility = View.GONE
            }
            "city" -> {
                requireViewById<LinkagePickerView>(R.id.lpv).linkage1WheelView.visibility = View.VISIBLE
                requireViewById<LinkagePickerView>(R.id.lpv).linkage2WheelView.visibility = View.VISIBLE
                requireViewById<LinkagePickerView>(R.id.lpv).linkage3WheelView.visibility = View.GONE
            }
            else -> {
                requireViewById<LinkagePickerView>(R.id.lpv).linkage1WheelView.visibility = View.VISIBLE
                requireViewById<LinkagePickerView>(R.id.lpv).linkage2WheelView.visibility = View.VISIBLE
                requireViewById<LinkagePickerView>(R.id.lpv).linkage3WheelView.visibility = View.VISIBLE
            }
        }
        requireViewById<LinkagePickerView>(R.id.lpv).setTextSize(18F)
        requireViewById<LinkagePickerView>(R.id.lpv).setCurved(true)
        requireViewById<LinkagePickerView>(R.id.lpv).setSelectedTextColorRes(R.color.fin_color_text_picker_auto)
        requireViewById<LinkagePickerView>(R.id.lpv).setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto)
        requireViewById<LinkagePickerView>(R.id.lpv).setShowDivider(true)
        requireViewById<LinkagePickerView>(R.id.lpv).setDividerColorRes(R.color.fin_color_divider_picker_auto)
        requireViewById<LinkagePickerView>(R.id.lpv).setDividerHeight(0.5F)
        requireViewById<LinkagePickerView>(R.id.lpv).setLineSpacing(17F)

        // A null or empty title sets the title bar to GONE, which also frees its space in the
        // layout.
        if (title.isNullOrEmpty()) {
            requireViewById<LinearLayout>(R.id.llTitle).visibility = View.GONE
        } else {
            requireViewById<TextView>(R.id.tvTitle).text = title
            requireViewById<LinearLayout>(R.id.llTitle).visibility = View.VISIBLE
        }

        requireViewById<Button>(R.id.btnCancel).setOnClickListener { cancel() }
        requireViewById<Button>(R.id.btnConfirm).setOnClickListener {
            // Hidden columns still report a position, so with level province the second and third
            // values are passed as well. The caller has to use level to decide which of the three
            // values count.
            onConfirm?.invoke(
                requireViewById<LinkagePickerView>(R.id.lpv).linkage1WheelView.selectedPosition,
                requireViewById<LinkagePickerView>(R.id.lpv).linkage2WheelView.selectedPosition,
                requireViewById<LinkagePickerView>(R.id.lpv).linkage3WheelView.selectedPosition
            )
            dismiss()
        }

        // select the initial item of each linkage column
        requireViewById<LinkagePickerView>(R.id.lpv).a(
            selectedItemPosition.first,
            selectedItemPosition.second,
            selectedItemPosition.third
        )
    }
}
