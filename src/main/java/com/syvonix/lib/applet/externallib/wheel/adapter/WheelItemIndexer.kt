package com.syvonix.lib.applet.externallib.wheel.adapter

/**
 * 索引解析器
 */
interface WheelItemIndexer {

    /**
     * @return 返回该 index 值在该数组中的位置
     */
    fun indexOf(adapter: ArrayWheelAdapter<*>, data: Any?): Int
}
