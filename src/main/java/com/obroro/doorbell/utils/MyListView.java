/*
 * Listens to its own scroll events, and when scrolling stops with the last row visible it sets a
 * loading flag and calls the OnLoadMoreListener. The owner calls setLoadCompleted() once its new
 * rows are in, which allows the next request.
 */
package com.obroro.doorbell.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its listener for more rows when it is scrolled to its end, once until
 * setLoadCompleted() is called.
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {
    private OnLoadMoreListener onLoadMoreListener;
    private boolean loading = false;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers itself, so any outside call to setOnScrollListener would replace this listener
        // and stop load-more.
        setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setLoadCompleted() {
        loading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && !loading && onLoadMoreListener != null
                && getCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
            loading = true;
            onLoadMoreListener.onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
