/*
 * Stand-in for Android-PullToRefresh's PullToRefreshBase (com.handmark.pulltorefresh.library),
 * which is not served. It wraps a scrolling view under a header row; pulling the view down from
 * its top past the threshold shows "refreshing" in the header and asks the listener to refresh,
 * until onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    /** Holds the wrapped view, and the empty view shown in its place. */
    protected final FrameLayout refreshableViewWrapper;
    protected final TextView headerView;
    private final int pullThreshold;
    private final int touchSlop;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullThreshold = (int) (context.getResources().getDisplayMetrics().density * 64);
        headerView = new TextView(context);
        headerView.setGravity(android.view.Gravity.CENTER);
        int padding = pullThreshold / 4;
        headerView.setPadding(padding, padding, padding, padding);
        headerView.setVisibility(GONE);
        refreshableView = createRefreshableView(context, attrs);
        refreshableViewWrapper = new FrameLayout(context);
        refreshableViewWrapper.addView(refreshableView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(refreshableViewWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the wrapped view shows its first row at the top, so a pull down may refresh. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    /** Shows the refreshing state, as the caller has started a refresh itself. */
    public final void setRefreshing() {
        refreshing = true;
        headerView.setText("Refreshing\u2026");
        headerView.setVisibility(VISIBLE);
    }

    public final void onRefreshComplete() {
        refreshing = false;
        headerView.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && isReadyForPull()
                && ev.getY() - downY > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            return true;
        case MotionEvent.ACTION_MOVE:
            if (!refreshing) {
                headerView.setText(ev.getY() - downY > pullThreshold ? "Release to refresh" : "Pull to refresh");
                headerView.setVisibility(VISIBLE);
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (!refreshing && ev.getY() - downY > pullThreshold) {
                setRefreshing();
                if (onRefreshListener != null) {
                    onRefreshListener.onRefresh(this);
                }
            } else if (!refreshing) {
                headerView.setVisibility(GONE);
            }
            return true;
        default:
            return true;
        }
    }
}
