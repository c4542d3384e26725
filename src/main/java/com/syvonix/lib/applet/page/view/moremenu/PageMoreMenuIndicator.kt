/*
 * Draws one dot per page in a row centred across the view's width, painting the dot at the current
 * page index in the select colour and every other dot in the unselect colour. Radius, spacing and
 * both colours are read once from styled attributes at construction and fixed into two Paint
 * objects, so they cannot change afterwards. Callers supply state through setPageIndex and
 * setPageCount, and each of them triggers a redraw. The measured height is always the dot
 * diameter.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View

import com.syvonix.lib.applet.R

class PageMoreMenuIndicator @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null)
    : View(context, attributeSet) {

    private val selectPaint: Paint
    private val unselectPaint: Paint

    /**
     * These starting values are overwritten in init; the defaults passed to getDimension and
     * getColor there are the ones used when an attribute is absent.
     */
    private var dotRadius: Float = 30f
    private var dotSpace: Float = 30f
    private var selectColor: Int = 0xff0000ff.toInt()
    private var unselectColor: Int = 0xff888888.toInt()

    /**
     * The index is not clamped, so an index outside 0 until pageCount leaves every dot drawn
     * unselected.
     */
    private var pageIndex: Int = 0
    private var pageCount: Int = 0

    init {
        context.obtainStyledAttributes(attributeSet, R.styleable.PageMoreMenuIndicator).run {
            dotRadius = this.getDimension(R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_radius, 12f)
            dotSpace = this.getDimension(R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_space, 30f)
            selectColor = this.getColor(R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_select_color, 0xff0000ff.toInt())
            unselectColor = this.getColor(R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_unselect_color, 0xff888888.toInt())
            this.recycle()
        }

        selectPaint = Paint().apply {
            this.color = selectColor
        }
        unselectPaint = Paint().apply {
            this.color = unselectColor
        }
    }

    fun setPageIndex(index: Int) {
        this.pageIndex = index
        invalidate()
    }

    fun setPageCount(count: Int) {
        this.pageCount = count
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }
        //一页或零页不显示指示器
        if (pageCount < 2) {
            return
        }
        val dotWidth: Float = dotRadius * 2
        // The whole row is centred by splitting the leftover width evenly, e.g. width 300, three
        // pages, radius 12, space 30: (300 - 72 - 60) / 2 = 84, giving dots starting at 84, 138
        // and 192 and ending at 216.
        val startOffset: Float = (width.toFloat() - pageCount * dotWidth - (pageCount - 1) * dotSpace) / 2f
        for (index in 0 until pageCount) {
            val left = startOffset + index * (dotWidth + dotSpace)
            val top = height / 2f - dotRadius
            val bottom = height / 2f + dotRadius
            val right = left + dotWidth
            // The four-float drawOval overload exists only from API 21, so older devices go
            // through a RectF.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawOval(left, top, right, bottom, if (index == pageIndex) selectPaint else unselectPaint)
            } else {
                canvas.drawOval(RectF(left, top, right, bottom), if (index == pageIndex) selectPaint else unselectPaint)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Width takes whatever size the parent offers, while height is always the diameter, e.g.
        // radius 12 gives 24 pixels.
        val height = (2 * dotRadius).toInt()
        setMeasuredDimension(width, height)
    }

}
