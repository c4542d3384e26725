package com.syvonix.lib.applet.externallib.wheel.listener

import com.syvonix.lib.applet.externallib.wheel.WheelView

/**
 * Вызвается при изменение позиции в [WheelView]
 */
interface OnWheelChangedListener {
    /**
     * Вызвается когда [WheelView] изменил позицию
     *
     * @param wheel вью обертки
     * @param oldValue предыдущая позиция вью
     * @param newValue текущая позиция [WheelView]
     */
    fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int)
}
