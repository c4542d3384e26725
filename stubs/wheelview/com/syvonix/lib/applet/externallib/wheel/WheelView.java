/*
 * Replaces the wheel view of the relocated wheel-picker library (no registry serves it). Only the
 * members the picker dialogs and linkage providers call are here: a vertical wheel that draws its
 * items through ArrayWheelAdapter, is dragged or flung to an item, and reports the item it settles
 * on through OnWheelAdapterListener. Java, because callers use both the property and the setter form.
 */
package com.syvonix.lib.applet.externallib.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.syvonix.lib.applet.externallib.wheel.adapter.ArrayWheelAdapter;
import com.syvonix.lib.applet.externallib.wheel.format.WheelTextFormatter;
import com.syvonix.lib.applet.externallib.wheel.listener.OnWheelAdapterListener;

import java.util.List;

/**
 * Tracks the scroll in offsetY, items being text size plus twice the line spacing tall, and
 * settles by rounding: 95 px over 40 px items gives position 2. Drags stay inside the selectable
 * range; a release above 500 px/s flings the Scroller within it and computeScroll settles when the
 * fling ends, slower releases settle at once. selectPosition clamps to the range or data, aligns
 * offsetY, and notifies only on a settle or range change that moves the position, inner listener
 * first. setData clears the range; even visible counts become odd, 4 giving 5.
 */
public class WheelView extends View {

    /**
     * How the selectable range limits the wheel; CANT_SCROLL keeps the wheel inside the range.
     */
    public enum RangeMode { CANT_SCROLL, OVER_RANGE }

    /** Told of every settled selection before the public listener; used by LinkagePickerView. */
    public interface InnerSelectedListener {
        void onSelected(WheelView wheelView, int position);
    }

    private final ArrayWheelAdapter<Object> adapter = new ArrayWheelAdapter<>(null);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private VelocityTracker velocityTracker;

    private float textSizePx;
    private float lineSpacingPx;
    private int visibleCount = 5;
    private boolean autoFitTextSize;
    private boolean showDivider;
    private float dividerHeightPx = 1f;
    private int dividerColor = Color.LTGRAY;
    private int selectedTextColor = Color.BLACK;
    private int normalTextColor = Color.GRAY;
    private boolean curved;

    private int rangeMin = -1;
    private int rangeMax = -1;

    /** The wheel's scroll, in pixels from item 0 to the item on the centre line. */
    private float offsetY;
    private float lastY;
    private int position;

    private OnWheelAdapterListener onItemSelectedListener;
    private InnerSelectedListener innerSelectedListener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        paint.setTextAlign(Paint.Align.CENTER);
        textSizePx = sp(16f);
        lineSpacingPx = dp(2f);
    }

    public List<Object> getData() {
        return adapter.getVisibleItems();
    }

    @SuppressWarnings("unchecked")
    public void setData(List<?> data) {
        adapter.setData((List<Object>) data);
        rangeMin = -1;
        rangeMax = -1;
        selectPosition(position, false);
        requestLayout();
        invalidate();
    }

    public int getSelectedPosition() {
        return position;
    }

    public Object getSelectedItem() {
        return adapter.getItem(position);
    }

    public ArrayWheelAdapter<?> getAdapter() {
        return adapter;
    }

    public OnWheelAdapterListener getOnItemSelectedListener() {
        return onItemSelectedListener;
    }

    public void setOnItemSelectedListener(OnWheelAdapterListener listener) {
        onItemSelectedListener = listener;
    }

    public void setInnerSelectedListener(InnerSelectedListener listener) {
        innerSelectedListener = listener;
    }

    public void setAutoFitTextSize(boolean autoFit) {
        autoFitTextSize = autoFit;
        invalidate();
    }

    public void setTextFormatter(WheelTextFormatter formatter) {
        adapter.setFormatter(formatter);
        invalidate();
    }

    /** In sp. */
    public void setTextSize(float size) {
        textSizePx = sp(size);
        requestLayout();
        invalidate();
    }

    public void setCurved(boolean curved) {
        this.curved = curved;
        invalidate();
    }

    public void setSelectedTextColorRes(int res) {
        setSelectedTextColor(getResources().getColor(res));
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        invalidate();
    }

    public void setNormalTextColorRes(int res) {
        setNormalTextColor(getResources().getColor(res));
    }

    public void setNormalTextColor(int color) {
        normalTextColor = color;
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleCount = count % 2 == 0 ? count + 1 : count;
        requestLayout();
    }

    public void setShowDivider(boolean show) {
        showDivider = show;
        invalidate();
    }

    public void setDividerColorRes(int res) {
        dividerColor = getResources().getColor(res);
        invalidate();
    }

    /** In dp. */
    public void setDividerHeight(float height) {
        dividerHeightPx = dp(height);
        invalidate();
    }

    /** In dp. */
    public void setLineSpacing(float spacing) {
        lineSpacingPx = dp(spacing);
        requestLayout();
        invalidate();
    }

    /**
     * Limits the selection to min..max (positions in the data); the wheel moves only inside it.
     */
    public void setSelectableRange(int min, int max, RangeMode mode) {
        int last = Math.max(adapter.getDataSize() - 1, 0);
        rangeMin = Math.max(0, Math.min(min, last));
        rangeMax = Math.max(rangeMin, Math.min(max, last));
        if (position < rangeMin || position > rangeMax) {
            selectPosition(Math.max(rangeMin, Math.min(position, rangeMax)), true);
        }
        invalidate();
    }

    /** setSelectedPosition: selects position without telling the listeners. */
    public void a(int position) {
        scroller.forceFinished(true);
        selectPosition(position, false);
    }

    /**
     * Selects the item equal to item (with compareByLabel: equal to its displayed text); false when
     * no item matches.
     */
    public boolean selectItem(Object item, boolean compareByLabel) {
        int index = adapter.resolveIndex(item, compareByLabel);
        if (index < 0) {
            return false;
        }
        a(index);
        return true;
    }

    private float itemHeight() {
        return textSizePx + lineSpacingPx * 2;
    }

    private int minPosition() {
        return rangeMin >= 0 ? rangeMin : 0;
    }

    private int maxPosition() {
        return rangeMax >= 0 ? rangeMax : Math.max(adapter.getDataSize() - 1, 0);
    }

    private void selectPosition(int target, boolean notify) {
        int clamped = adapter.getDataSize() == 0 ? 0 : Math.max(minPosition(), Math.min(target, maxPosition()));
        offsetY = clamped * itemHeight();
        boolean changed = clamped != position;
        position = clamped;
        invalidate();
        if (notify && changed) {
            if (innerSelectedListener != null) {
                innerSelectedListener.onSelected(this, position);
            }
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onAdapterChanged(this, adapter, position);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(itemHeight() * visibleCount) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        int half = visibleCount / 2 + 1;
        int first = (int) (offsetY / itemHeight);
        for (int i = first - half; i <= first + half; i++) {
            if (i < 0 || i >= adapter.getDataSize()) {
                continue;
            }
            String text = adapter.getItemText(i);
            float y = centerY + i * itemHeight - offsetY;
            float distance = Math.abs(y - centerY) / itemHeight;
            paint.setTextSize(fittedTextSize(text));
            paint.setColor(distance < 0.5f ? selectedTextColor : normalTextColor);
            // Items outside a selectable range are drawn faded; a curved wheel fades with distance.
            if (rangeMin >= 0 && (i < rangeMin || i > rangeMax)) {
                paint.setAlpha(80);
            } else if (curved) {
                paint.setAlpha(Math.max(60, Math.min(255, (int) (255 - distance * 40))));
            }
            float baseline = y - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(text, getWidth() / 2f, baseline, paint);
        }
        if (showDivider) {
            paint.setColor(dividerColor);
            float top = centerY - itemHeight / 2;
            float bottom = centerY + itemHeight / 2;
            canvas.drawRect(0f, top - dividerHeightPx, getWidth(), top, paint);
            canvas.drawRect(0f, bottom, getWidth(), bottom + dividerHeightPx, paint);
        }
    }

    private float fittedTextSize(String text) {
        paint.setTextSize(textSizePx);
        if (!autoFitTextSize || getWidth() <= 0) {
            return textSizePx;
        }
        float size = textSizePx;
        while (size > sp(8f) && paint.measureText(text) > getWidth() - getPaddingLeft() - getPaddingRight()) {
            size -= 1f;
            paint.setTextSize(size);
        }
        return size;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter.getDataSize() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                scroller.forceFinished(true);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                offsetY = Math.max(minPosition() * itemHeight(),
                        Math.min(offsetY + lastY - event.getY(), maxPosition() * itemHeight()));
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocity) > 500) {
                    scroller.fling(0, (int) offsetY, 0, (int) -velocity, 0, 0,
                            (int) (minPosition() * itemHeight()), (int) (maxPosition() * itemHeight()));
                    postInvalidateOnAnimation();
                } else {
                    settle();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            offsetY = scroller.getCurrY();
            if (scroller.isFinished()) {
                settle();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    private void settle() {
        selectPosition(Math.round(offsetY / itemHeight()), true);
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
