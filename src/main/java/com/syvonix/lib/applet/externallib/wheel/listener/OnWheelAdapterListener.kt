package com.syvonix.lib.applet.externallib.wheel.listener

import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.externallib.wheel.adapter.ArrayWheelAdapter

/**
 * Вызывается когда [WheelView] обновил данные
 */
interface OnWheelAdapterListener {
    /**
     * Вызвается когда [WheelView] поменял адаптер
     *
     * @param wheel вью обертки
     * @param adapter текущий адаптер для [WheelView]
     * @param index итоговая позиция [WheelView]
     */
    fun onAdapterChanged(wheel: WheelView, adapter: ArrayWheelAdapter<*>, index: Int)
}
