/*
 * Shows a dialog with one wheel per inner list of levelModelList, each created in code and added
 * to the llWv container. Each wheel reports a scroll through onSelectedChange as (column,
 * position). The caller can then push new items into a column with updateColumn, which swaps the
 * data without reporting a change back. Confirm gathers the positions of the visible wheels into a
 * JSONArray for onConfirm. The cancel button or a system cancel reaches onCancel.
 */
package com.syvonix.lib.applet.picker.dialog

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.externallib.wheel.adapter.ArrayWheelAdapter
import com.syvonix.lib.applet.externallib.wheel.listener.OnWheelAdapterListener
import com.syvonix.lib.applet.picker.adapter.LinkageItemAdapter
import com.syvonix.lib.applet.picker.linkage.model.LinkageItem
import com.syvonix.lib.applet.widget.OrientationListenLayout

import org.json.JSONArray

/**
 * selectedPosition needs at least one entry per column of levelModelList, otherwise initViews
 * throws IndexOutOfBoundsException.
 */
internal class MultiplePickerDialog(
    context: Context,
    private val levelModelList: List<List<LinkageItem>>,
    private var selectedPosition: List<Int>,
    private val title: String?,
    private val onSelectedChange: ((Int, Int) -> Unit)?,
    private val onCancel: (() -> Unit)?,
    private val onConfirm: ((JSONArray?) -> Unit)?
) : BaseDialog(context) {

    /**
     * Filled in column order during initViews, so its index matches levelModelList and the column
     * numbers used by updateColumn and ColumnSelectedListener.
     */
    private val wheelViewList = arrayListOf<WheelView>()

    override fun getLayoutResId(): Int = R.layout.fin_applet_multiple_picker_dialog

    override fun initViews() {
        // Runs for cancel() from the cancel button and for a system cancel, but not for the
        // dismiss() after confirm, so a confirm never also reports a cancel.
        setOnCancelListener { onCancel?.invoke() }

        requireViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(this)

        levelModelList.forEachIndexed { index, wheelModelList ->
            val wheelView = WheelView(context)
            wheelView.setAutoFitTextSize(true)
            // Zero width with weight 1 gives every column an equal share of the container's space.
            wheelView.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { weight = 1F }
            requireViewById<LinearLayout>(R.id.llWv).addView(wheelView)
            wheelViewList.add(wheelView)
            wheelView.setTextFormatter(LinkageItemAdapter())
            wheelView.setTextSize(18F)
            wheelView.setCurved(true)
            wheelView.setSelectedTextColorRes(R.color.fin_color_text_picker_auto)
            wheelView.setNormalTextColor(context.resources.getColor(R.color.fin_color_unselected_text_picker_auto))
            wheelView.setVisibleItems(7)
            wheelView.setShowDivider(true)
            wheelView.setDividerColorRes(R.color.fin_color_divider_picker_auto)
            wheelView.setDividerHeight(0.5F)
            wheelView.setLineSpacing(17F)
            wheelView.data = wheelModelList
            // select the initial item of this column
            wheelView.a(selectedPosition[index])
            wheelView.setOnItemSelectedListener(ColumnSelectedListener(index))
        }

        if (title.isNullOrEmpty()) {
            requireViewById<LinearLayout>(R.id.llTitle).visibility = View.GONE
        } else {
            requireViewById<TextView>(R.id.tvTitle).text = title
            requireViewById<LinearLayout>(R.id.llTitle).visibility = View.VISIBLE
        }

        requireViewById<Button>(R.id.btnCancel).setOnClickListener { cancel() }
        requireViewById<Button>(R.id.btnConfirm).setOnClickListener {
            val array = JSONArray()
            wheelViewList.forEach {
                // A GONE or INVISIBLE wheel is skipped, so the array can be shorter than the
                // column count. For example, with three columns at positions 2, 0 and 4 and the
                // last one hidden, the result is [2,0].
                if (it.visibility == View.VISIBLE) {
                    array.put(it.selectedPosition)
                }
            }
            onConfirm?.invoke(array)
            dismiss()
        }
    }

    /**
     * column must be a valid index into wheelViewList. Before initViews the list is empty, so any
     * call throws.
     */
    fun updateColumn(column: Int, selected: Int, data: List<LinkageItem>) {
        val wv = wheelViewList[column]
        // detach the listener so that replacing the data does not report a selection change
        val listener = wv.onItemSelectedListener
        wv.onItemSelectedListener = null
        wv.data = data
        wv.a(selected)
        // Restoring the saved listener keeps later user scrolls reporting to onSelectedChange.
        wv.onItemSelectedListener = listener
    }

    /**
     * The index is captured per column, so each callback tells onSelectedChange which wheel moved.
     * The wheelView and adapter arguments are not used.
     */
    private inner class ColumnSelectedListener(private val index: Int) : OnWheelAdapterListener {
        override fun onAdapterChanged(
            wheelView: WheelView,
            adapter: ArrayWheelAdapter<*>,
            position: Int
        ) {
            onSelectedChange?.invoke(index, position)
        }
    }
}
