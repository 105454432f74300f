/*
 * FrameLayout that works out how many columns of a set width fit in its measured width and reports
 * changes to a listener. Once setColumnWidth has been called, each onMeasure pass divides the
 * width from the measure spec by the column width. The listener is told only when the result
 * differs from the last stored count.
 */
package com.jalvivia.yards.ui.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class GridWrapperView extends FrameLayout {

    /**
     * Null means no column width was set, so onMeasure skips the column calculation entirely.
     */
    private Float mColumnWidth = null;
    /**
     * Starts at 1, so a first computed count of 1 does not notify the listener.
     */
    private int mColumnCount = 1;

    public GridWrapperView(@NonNull Context context) {
        super(context);
    }

    public GridWrapperView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GridWrapperView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GridWrapperView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setColumnWidth(float columnWidth) {
        // Read only in onMeasure, so the new width is applied on the next measure pass.
        mColumnWidth = columnWidth;
    }

    public interface OnColumnCountChangeListener {
        void onColumnCountChanged(int columnCount);
    }

    private OnColumnCountChangeListener mOnColumnCountChangeListener;

    public void setOnColumnCountChangeListener(OnColumnCountChangeListener onColumnCountChangeListener) {
        mOnColumnCountChangeListener = onColumnCountChangeListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mColumnWidth != null) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // A spec size of 0 leaves the previous count in place.
            if (width != 0) {
                // Truncating division: width 1080 with column width 300 gives 3.6, so 3 columns;
                // width 200 gives 0, which is raised to 1 below.
                int columnCount = (int) (width / mColumnWidth);
                if (columnCount < 1) {
                    columnCount = 1;
                }
                if (columnCount != mColumnCount) {
                    mColumnCount = columnCount;
                    if (mOnColumnCountChangeListener != null) {
                        // Called from inside the measure pass, with the new count already stored.
                        mOnColumnCountChangeListener.onColumnCountChanged(mColumnCount);
                    }
                }
            }
        }
    }
}
