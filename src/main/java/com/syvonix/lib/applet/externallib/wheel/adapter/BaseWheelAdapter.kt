/*
 * Holds the full item list and an optional contiguous sub-range of it, and decides which one
 * callers see. The range applies only if it was set validly and the wheel is not cyclic; a cyclic
 * wheel always shows the full list. setData replaces the list and drops any range.
 */
package com.syvonix.lib.applet.externallib.wheel.adapter

abstract class BaseWheelAdapter<T> constructor(data: List<T>? = null) {

    private var cyclic: Boolean = false

    private var rangeActive: Boolean = false
    private val dataList = ArrayList<T>()
    private val rangeDataList by lazy { ArrayList<T>() }

    init {
        data?.run {
            setData(this)
        }
    }

    fun setCyclic(cyclic: Boolean) {
        this.cyclic = cyclic
    }

    val itemCount: Int
        get() = (if (!cyclic && rangeActive) rangeDataList else dataList).size
    val dataSize: Int
        get() = dataList.size
    fun isCyclic(): Boolean {
        return cyclic
    }

    fun getItem(index: Int): T? {
        if (!cyclic && rangeActive) {
            if (isValidIndex(index, rangeDataList)) {
                return rangeDataList[index]
            }
        } else if (isValidIndex(index, dataList)) {
            return dataList[index]
        }
        return null
    }

    fun setData(data: List<T>) {
        dataList.clear()
        dataList.addAll(data)
        rangeActive = false
    }

    fun setRange(start: Int, end: Int) {
        // Both ends are inclusive, and valid needs 0 <= start <= end < size. For example, with 10
        // items, setRange(2, 4) shows items 2, 3 and 4, while setRange(4, 2) turns the range off.
        val valid = start in 0..end && isValidIndex(start, dataList) && isValidIndex(end, dataList)
        rangeActive = valid
        rangeDataList.clear()
        if (!valid) {
            return
        }
        for (i in start..end) {
            rangeDataList.add(dataList[i])
        }
    }

    val visibleItems: List<T>
        get() = if (!cyclic && rangeActive) rangeDataList else dataList

    protected fun isValidIndex(index: Int, dataList: List<T>): Boolean {
        if (dataList.isEmpty()) {
            return false
        }
        return index >= 0 && dataList.size > index
    }
}
