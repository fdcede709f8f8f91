/*
 * Stand-in for Android-PullToRefresh's PullToRefreshListView (com.handmark.pulltorefresh.library),
 * which is not served: a ListView whose first row is the pull-to-refresh header, so the adapter's
 * rows start at position 1.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getRefreshableView().addHeaderView(headerView, null, false);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    protected boolean isReadyForPull() {
        ListView list = getRefreshableView();
        return list.getFirstVisiblePosition() == 0
                && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }

    /** Shows the empty view in place of the list while the adapter has no rows. */
    public void setEmptyView(View emptyView) {
        if (emptyView.getParent() == null) {
            refreshableViewWrapper.addView(emptyView);
        }
        getRefreshableView().setEmptyView(emptyView);
    }
}
