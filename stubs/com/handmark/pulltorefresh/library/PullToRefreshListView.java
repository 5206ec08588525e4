/*
 * Stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh): the list flavour
 * of the small pull-to-refresh container in PullToRefreshBase.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pull-to-refresh container around a ListView. The ListView takes the list attributes given to
 * this view in a layout and has the id android.R.id.list.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView lv = new ListView(context, attrs);
        lv.setId(android.R.id.list);
        return lv;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView lv = getRefreshableView();
        if (lv.getCount() == 0) {
            return true;
        }
        if (lv.getFirstVisiblePosition() == 0) {
            View first = lv.getChildAt(0);
            return first != null && first.getTop() >= lv.getPaddingTop();
        }
        return false;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView lv = getRefreshableView();
        int count = lv.getCount();
        if (count == 0) {
            return true;
        }
        if (lv.getLastVisiblePosition() == count - 1) {
            View last = lv.getChildAt(lv.getChildCount() - 1);
            return last != null && last.getBottom() <= lv.getHeight() - lv.getPaddingBottom();
        }
        return false;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }
}
