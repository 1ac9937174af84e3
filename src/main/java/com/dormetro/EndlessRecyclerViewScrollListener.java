package com.dormetro;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore when the user scrolls near the bottom (bLoadAtBottom true) or near the top
 * (false). _bStop is set when it fires and no further load fires until the caller clears it.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;
    private final LinearLayoutManager _layoutManager;
    private final boolean _bLoadAtBottom;
    private int _nPage = 0;
    public boolean _bStop = false;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, boolean bLoadAtBottom) {
        _layoutManager = layoutManager;
        _bLoadAtBottom = bLoadAtBottom;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        onScroll(view);

        int nItemCount = _layoutManager.getItemCount();
        if (_bStop || nItemCount == 0)
            return;

        boolean bLoad;
        if (_bLoadAtBottom)
            bLoad = dy > 0 && _layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= nItemCount;
        else
            bLoad = dy < 0 && _layoutManager.findFirstVisibleItemPosition() <= VISIBLE_THRESHOLD;

        if (bLoad) {
            _bStop = true;
            _nPage++;
            onLoadMore(_nPage, nItemCount, view);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

    public abstract void onScroll(RecyclerView view);
}
