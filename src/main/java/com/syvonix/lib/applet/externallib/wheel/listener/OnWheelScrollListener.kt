package com.syvonix.lib.applet.externallib.wheel.listener

import com.syvonix.lib.applet.externallib.wheel.WheelView

/**
 * Вызываются при прокручивание [WheelView]
 */
interface OnWheelScrollListener {
    /**
     * Вызвается когда [WheelView] начал прокручиваться
     *
     * @param wheel вью обертки
     * @param selected выбранная позиция [WheelView]
     */
    fun onScrollStart(wheel: WheelView, selected: Int)

    /**
     * Вызвается когда [WheelView] закончил прокрутку
     *
     * @param wheel вью обертки
     * @param selected выбранная позиция [WheelView]
     */
    fun onScrollEnd(wheel: WheelView, selected: Int)
}
