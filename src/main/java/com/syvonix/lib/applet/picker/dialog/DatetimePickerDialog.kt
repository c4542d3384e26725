/*
 * Shows a bottom dialog of up to three linked wheels for year, month and day. The wheels are
 * filled from levelModelList and preselected from selectedItem, and fields decides how many of
 * them are visible. A listener limits each later wheel to a range taken from the item chosen
 * before it. Confirming hands back the three selected names with their localized unit suffixes
 * stripped.
 */
package com.syvonix.lib.applet.picker.dialog

import android.app.Activity
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.picker.listener.WheelChangeListener
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.picker.adapter.LocalizedLinkageAdapter
import com.syvonix.lib.applet.picker.linkage.model.LinkageItem
import com.syvonix.lib.applet.picker.adapter2.TwoWheelLinkageProvider
import com.syvonix.lib.applet.picker.LinkageDataUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView
import com.syvonix.lib.applet.widget.OrientationListenLayout

class DatetimePickerDialog(
    private val activity: Activity,
    private val levelModelList: MutableList<LinkageItem>,
    private val selectedItem: Triple<String, String, String>,
    private val fields: String,
    private val title: String?,
    private val onCancel: (() -> Unit)?,
    private val onConfirm: ((year: String, month: String, day: String) -> Unit)?
) : BaseDialog(activity) {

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
        // Fires on any cancel, including the Cancel button below, but not on confirm, which closes
        // through dismiss().
        setOnCancelListener { onCancel?.invoke() }

        // Sends this layout's orientation changes to BaseDialog, which restyles the status bar.
        root.setOnOrientationChangedListener(this)

        lpv.resetSelectedPosition = false
        lpv.autoFitTextSize = true
        // Only year and month are matched; any other value, such as day or an unknown string,
        // shows all three wheels.
        when (fields) {
            "year" -> {
                lpv.linkage1WheelView.visibility = View.VISIBLE
                lpv.linkage2WheelView.visibility = View.GONE
                lpv.linkage3WheelView.visibility = View.GONE
            }
            "month" -> {
                lpv.linkage1WheelView.visibility = View.VISIBLE
                lpv.linkage2WheelView.visibility = View.VISIBLE
                lpv.linkage3WheelView.visibility = View.GONE
            }
            else -> {
                lpv.linkage1WheelView.visibility = View.VISIBLE
                lpv.linkage2WheelView.visibility = View.VISIBLE
                lpv.linkage3WheelView.visibility = View.VISIBLE
            }
        }
        lpv.textFormatter = LocalizedLinkageAdapter(activity)
        lpv.setData(levelModelList, TwoWheelLinkageProvider())
        lpv.visibleItems = 7
        lpv.textSize = 18f
        lpv.curved = true
        lpv.selectedTextColorRes = R.color.fin_color_text_picker_auto
        lpv.normalTextColorRes = R.color.fin_color_unselected_text_picker_auto
        lpv.showDivider = true
        lpv.dividerColorRes = R.color.fin_color_divider_picker_auto
        lpv.dividerHeight = 0.5f
        lpv.lineSpacing = 17f
        // A null or empty title hides the whole title row, not just the text.
        if (title.isNullOrEmpty()) {
            llTitle.visibility = View.GONE
        } else {
            tvTitle.text = title
            llTitle.visibility = View.VISIBLE
        }
        btnCancel.setOnClickListener { cancel() }
        btnConfirm.setOnClickListener {
            // A missing selection falls back to 0000 or 00, and the unit suffix from resources is
            // removed, so a name of 2024 followed by the year suffix yields 2024.
            val year = (lpv.linkage1SelectedItem as LinkageItem?)?.name ?: "0000"
            val month = (lpv.linkage2SelectedItem as LinkageItem?)?.name ?: "00"
            val day = (lpv.linkage3SelectedItem as LinkageItem?)?.name ?: "00"
            onConfirm?.invoke(
                year.replace(context.getString(R.string.fin_time_picker_year), ""),
                month.replace(context.getString(R.string.fin_time_picker_month), ""),
                day.replace(context.getString(R.string.fin_time_picker_day), "")
            )
            dismiss()
        }
        lpv.setSelectedItems(
            LinkageDataUtils.toSelectedItem(activity, selectedItem.first),
            LinkageDataUtils.toSelectedItem(activity, selectedItem.second),
            LinkageDataUtils.toSelectedItem(activity, selectedItem.third),
            true
        )
        // Attached last, after the data and the initial selection are in place.
        lpv.onLinkageSelectedListener = LinkageSelectedListener()
    }

    /**
     * Restricts the second and third wheels to the range given by the item selected in the wheel before.
     */
    internal class LinkageSelectedListener : WheelChangeListener {

        /**
         * The selected item's index and position become the range bounds for the next wheel, so an
         * item with index 2 and position 9 limits that wheel to 2 through 9. With nothing
         * selected, the bounds default to 0 and 11 for the second wheel and 0 and 30 for the
         * third. Hidden wheels are left untouched.
         */
        override fun onItemsChanged(
            firstWv: WheelView?,
            secondWv: WheelView?,
            thirdWv: WheelView?
        ) {
            secondWv?.apply {
                if (visibility == View.VISIBLE) {
                    val firstPosition = firstWv?.selectedItem as LinkageItem?
                    setSelectableRange(
                        firstPosition?.index ?: 0,
                        firstPosition?.position ?: 11,
                        WheelView.RangeMode.CANT_SCROLL
                    )
                }
            }
            thirdWv?.apply {
                if (visibility == View.VISIBLE) {
                    val secondPosition = secondWv?.selectedItem as LinkageItem?
                    setSelectableRange(
                        secondPosition?.index ?: 0,
                        secondPosition?.position ?: 30,
                        WheelView.RangeMode.CANT_SCROLL
                    )
                }
            }
        }
    }
}
