/*
 * Replaces the linkage picker view of the relocated wheel-picker library (no registry serves it).
 * Only the members the picker dialogs call are here: three WheelViews side by side, where the items
 * of the second and third wheel come from the provider and follow the selection of the wheel
 * before. Java, because callers use both the property and the setter form.
 */
package com.syvonix.lib.applet.externallib.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.syvonix.lib.applet.externallib.picker.listener.WheelChangeListener;
import com.syvonix.lib.applet.externallib.picker.listener.WheelItemsProvider;
import com.syvonix.lib.applet.externallib.picker.listener.WheelLinkageProvider;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.externallib.wheel.format.WheelTextFormatter;

import java.util.Collections;
import java.util.List;

/**
 * With a WheelItemsProvider, setData hides the third wheel and fills the second from
 * provideItems(first wheel); with a WheelLinkageProvider it also fills the third from
 * provideLinkedItems(first, second). When a wheel reports a settled selection, its inner listener
 * refills each wheel after it, then hands all three wheels to the WheelChangeListener once. A
 * refill resets the wheel to position 0, or, with resetSelectedPosition false, keeps its old
 * position clamped to the new items. Programmatic selection notifies nobody, so a(int,int,int) and
 * setSelectedItems refill the following wheels themselves, in wheel order. Style setters store
 * each value and apply it to all three wheels.
 */
public class LinkagePickerView extends LinearLayout {

    private final WheelView linkage1WheelView;
    private final WheelView linkage2WheelView;
    private final WheelView linkage3WheelView;

    private WheelItemsProvider itemsProvider;
    private WheelLinkageProvider linkageProvider;
    private WheelChangeListener onLinkageSelectedListener;

    private boolean resetSelectedPosition = true;
    private boolean autoFitTextSize;
    private WheelTextFormatter textFormatter;
    private int visibleItems = 5;
    private float textSize = 16f;
    private boolean curved;
    private int selectedTextColorRes;
    private int normalTextColorRes;
    private boolean showDivider;
    private int dividerColorRes;
    private float dividerHeight;
    private float lineSpacing;

    public LinkagePickerView(Context context) {
        this(context, null);
    }

    public LinkagePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        linkage1WheelView = addWheel(context);
        linkage2WheelView = addWheel(context);
        linkage3WheelView = addWheel(context);
        linkage1WheelView.setInnerSelectedListener((wheel, position) -> {
            refreshSecond();
            refreshThird();
            notifyChanged();
        });
        linkage2WheelView.setInnerSelectedListener((wheel, position) -> {
            refreshThird();
            notifyChanged();
        });
        linkage3WheelView.setInnerSelectedListener((wheel, position) -> notifyChanged());
    }

    private WheelView addWheel(Context context) {
        WheelView wheelView = new WheelView(context);
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.weight = 1f;
        addView(wheelView, params);
        return wheelView;
    }

    public WheelView getLinkage1WheelView() {
        return linkage1WheelView;
    }

    public WheelView getLinkage2WheelView() {
        return linkage2WheelView;
    }

    public WheelView getLinkage3WheelView() {
        return linkage3WheelView;
    }

    public Object getLinkage1SelectedItem() {
        return linkage1WheelView.getSelectedItem();
    }

    public Object getLinkage2SelectedItem() {
        return linkage2WheelView.getSelectedItem();
    }

    public Object getLinkage3SelectedItem() {
        return linkage3WheelView.getSelectedItem();
    }

    /** Two linked wheels: the second lists provider.provideItems(first); the third is hidden. */
    public void setData(List<?> data, WheelItemsProvider provider) {
        itemsProvider = provider;
        linkageProvider = null;
        linkage3WheelView.setVisibility(View.GONE);
        linkage1WheelView.setData(data);
        refreshSecond();
    }

    /** Three linked wheels. */
    public void setData(List<?> data, WheelLinkageProvider provider) {
        itemsProvider = null;
        linkageProvider = provider;
        linkage1WheelView.setData(data);
        refreshSecond();
        refreshThird();
    }

    public void a(List<?> data, WheelItemsProvider provider) {
        setData(data, provider);
    }

    public void a(List<?> data, WheelLinkageProvider provider) {
        setData(data, provider);
    }

    /** Selects the positions in order, each wheel's items following the selection before. */
    public void a(int first, int second, int third) {
        linkage1WheelView.a(first);
        refreshSecond();
        linkage2WheelView.a(second);
        refreshThird();
        linkage3WheelView.a(third);
    }

    /** Selects two items (with compareByLabel: by displayed text). */
    public void a(Object first, Object second, boolean compareByLabel) {
        setSelectedItems(first, second, null, compareByLabel);
    }

    public void setSelectedItems(Object first, Object second, Object third, boolean compareByLabel) {
        linkage1WheelView.selectItem(first, compareByLabel);
        refreshSecond();
        linkage2WheelView.selectItem(second, compareByLabel);
        refreshThird();
        if (third != null) {
            linkage3WheelView.selectItem(third, compareByLabel);
        }
    }

    private void refreshSecond() {
        List<?> items = Collections.emptyList();
        if (itemsProvider != null) {
            items = itemsProvider.provideItems(linkage1WheelView);
        } else if (linkageProvider != null) {
            items = linkageProvider.provideItems(linkage1WheelView);
        }
        refill(linkage2WheelView, items);
    }

    private void refreshThird() {
        if (linkageProvider == null) {
            return;
        }
        refill(linkage3WheelView, linkageProvider.provideLinkedItems(linkage1WheelView, linkage2WheelView));
    }

    private void refill(WheelView wheelView, List<?> items) {
        int keep = wheelView.getSelectedPosition();
        wheelView.setData(items);
        // Without reset the wheel keeps its position (clamped to the new items), else it starts at 0.
        wheelView.a(resetSelectedPosition ? 0 : keep);
    }

    private void notifyChanged() {
        if (onLinkageSelectedListener != null) {
            onLinkageSelectedListener.onItemsChanged(linkage1WheelView, linkage2WheelView, linkage3WheelView);
        }
    }

    public WheelChangeListener getOnLinkageSelectedListener() {
        return onLinkageSelectedListener;
    }

    public void setOnLinkageSelectedListener(WheelChangeListener listener) {
        onLinkageSelectedListener = listener;
    }

    public boolean getResetSelectedPosition() {
        return resetSelectedPosition;
    }

    public void setResetSelectedPosition(boolean reset) {
        resetSelectedPosition = reset;
    }

    public boolean getAutoFitTextSize() {
        return autoFitTextSize;
    }

    public void setAutoFitTextSize(boolean autoFit) {
        autoFitTextSize = autoFit;
        linkage1WheelView.setAutoFitTextSize(autoFit);
        linkage2WheelView.setAutoFitTextSize(autoFit);
        linkage3WheelView.setAutoFitTextSize(autoFit);
    }

    public WheelTextFormatter getTextFormatter() {
        return textFormatter;
    }

    public void setTextFormatter(WheelTextFormatter formatter) {
        textFormatter = formatter;
        linkage1WheelView.setTextFormatter(formatter);
        linkage2WheelView.setTextFormatter(formatter);
        linkage3WheelView.setTextFormatter(formatter);
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        linkage1WheelView.setVisibleItems(count);
        linkage2WheelView.setVisibleItems(count);
        linkage3WheelView.setVisibleItems(count);
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float size) {
        textSize = size;
        linkage1WheelView.setTextSize(size);
        linkage2WheelView.setTextSize(size);
        linkage3WheelView.setTextSize(size);
    }

    public boolean getCurved() {
        return curved;
    }

    public void setCurved(boolean curved) {
        this.curved = curved;
        linkage1WheelView.setCurved(curved);
        linkage2WheelView.setCurved(curved);
        linkage3WheelView.setCurved(curved);
    }

    public int getSelectedTextColorRes() {
        return selectedTextColorRes;
    }

    public void setSelectedTextColorRes(int res) {
        selectedTextColorRes = res;
        linkage1WheelView.setSelectedTextColorRes(res);
        linkage2WheelView.setSelectedTextColorRes(res);
        linkage3WheelView.setSelectedTextColorRes(res);
    }

    public int getNormalTextColorRes() {
        return normalTextColorRes;
    }

    public void setNormalTextColorRes(int res) {
        normalTextColorRes = res;
        linkage1WheelView.setNormalTextColorRes(res);
        linkage2WheelView.setNormalTextColorRes(res);
        linkage3WheelView.setNormalTextColorRes(res);
    }

    public boolean getShowDivider() {
        return showDivider;
    }

    public void setShowDivider(boolean show) {
        showDivider = show;
        linkage1WheelView.setShowDivider(show);
        linkage2WheelView.setShowDivider(show);
        linkage3WheelView.setShowDivider(show);
    }

    public int getDividerColorRes() {
        return dividerColorRes;
    }

    public void setDividerColorRes(int res) {
        dividerColorRes = res;
        linkage1WheelView.setDividerColorRes(res);
        linkage2WheelView.setDividerColorRes(res);
        linkage3WheelView.setDividerColorRes(res);
    }

    public float getDividerHeight() {
        return dividerHeight;
    }

    public void setDividerHeight(float height) {
        dividerHeight = height;
        linkage1WheelView.setDividerHeight(height);
        linkage2WheelView.setDividerHeight(height);
        linkage3WheelView.setDividerHeight(height);
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(float spacing) {
        lineSpacing = spacing;
        linkage1WheelView.setLineSpacing(spacing);
        linkage2WheelView.setLineSpacing(spacing);
        linkage3WheelView.setLineSpacing(spacing);
    }
}
