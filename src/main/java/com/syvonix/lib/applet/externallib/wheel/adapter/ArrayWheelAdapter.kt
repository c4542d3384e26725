/*
 * Wheel adapter over a list; it turns items into display text and maps values back to positions.
 * For text it tries the formatter first, then the label provider, then toString, and the first
 * non-null result wins. Index lookup works the same way: it tries the index resolver, then the
 * index provider, then a linear search over the visible items. A stored current index selects the
 * item that getCurrentItem returns.
 */
package com.syvonix.lib.applet.externallib.wheel.adapter

import com.syvonix.lib.applet.externallib.wheel.format.WheelTextFormatter

/**
 * 数组类型的adapter
 */
open class ArrayWheelAdapter<T> : BaseWheelAdapter<T> {

    private var formatter: WheelTextFormatter? = null
    private var labelProvider: ((Any?) -> String?)? = null
    private var currentIndex: Int = 0
    private var indexResolver: WheelItemIndexer? = null
    private var indexProvider: ((ArrayWheelAdapter<*>, Any?) -> Int?)? = null

    constructor(data: List<T>?) : super(data)

    fun setCurrentIndex(index: Int) {
        currentIndex = index
    }

    /**
     * 设置自定义的值
     */
    fun setLabelProvider(labelProvider: ((Any?) -> String?)?) {
        this.labelProvider = labelProvider
    }

    /**
     * 设置自定义索引提供器
     */
    fun setIndexProvider(indexProvider: ((ArrayWheelAdapter<*>, Any?) -> Int?)?) {
        this.indexProvider = indexProvider
    }

    /**
     * 设置格式化文本
     */
    fun setFormatter(formatter: WheelTextFormatter?) {
        this.formatter = formatter
    }

    /**
     * 设置索引解析器（如果设置了该对象，那么 [indexProvider] 不起作用）
     */
    fun setIndexResolver(indexResolver: WheelItemIndexer?) {
        this.indexResolver = indexResolver
    }

    fun setMarker(marker: Marker?) {
        // do nothing
    }

    /**
     * 根据当前索引获取相应值
     *
     * @param index 当前索引
     */
    open fun getItemText(index: Int): String {
        val size = itemCount
        if (size == 0) {
            return ""
        }
        if (isCyclic()) {
            // Cyclic wheels wrap any index into range; with size 5, index -7 gives -7 % 5 = -2,
            // and -2 + 5 = 3.
            val cycleIndex = index % size
            val positiveIndex = if (cycleIndex < 0) cycleIndex + size else cycleIndex
            return formatItem(getItem(positiveIndex))
        }
        // A non-cyclic index outside the items gives an empty label and does not throw.
        if (index < 0 || size <= index) {
            return ""
        }
        return formatItem(getItem(index))
    }

    open fun formatItem(item: Any?): String {
        val formatted = formatter?.format(item)
        if (formatted != null) {
            return formatted
        }
        val provided = labelProvider?.invoke(item)
        if (provided != null) {
            return provided
        }
        return item?.toString() ?: ""
    }

    /**
     * Returns -1 only when neither the resolver nor the provider gives an index and no visible
     * item matches.
     */
    fun resolveIndex(item: Any?, compareByLabel: Boolean): Int {
        val resolved = indexResolver?.indexOf(this, item)
        if (resolved != null) {
            return resolved
        }
        val providedIndex = indexProvider?.invoke(this, item)
        if (providedIndex != null) {
            return providedIndex
        }
        return findIndex(item, compareByLabel)
    }

    /**
     * 获取真实值
     */
    fun <V> getCurrentItem(): V? {
        // Null when currentIndex is outside the visible items, which are the range list if a range
        // is active.
        return getItemOrNull<V>(currentIndex)
    }

    fun <V> getItemOrNull(index: Int): V? {
        return getItem(index) as? V
    }

    private fun findIndex(item: Any?, compareByLabel: Boolean): Int {
        val size = visibleItems.size
        for (i in 0 until size) {
            val result = if (compareByLabel) {
                // In label mode the formatted text at each position is compared with item, so only
                // an equal String can match.
                getItemText(i) == item
            } else {
                visibleItems[i] == item
            }
            if (result) {
                return i
            }
        }
        return -1
    }

    interface Marker
}
