/*
 * Shows a vertically scrolling row list inside a frame, with optional progress bars above and
 * below it; pulling to refresh is switched off. Rows live in a ListDataModel held by the inner
 * BookShelfAdapter, which is created lazily by add or initDataModel. fill(style) then picks a
 * layout strategy, and that strategy attaches the adapter to the ListView. The strategy supplies
 * the row layout id and binds each ListItem to its row view. Data has to be added or set before
 * fill, because fill does nothing while no adapter exists. An optional scroll listener reports
 * scroll direction and the moments the list comes to rest at either end.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.listener.ScrollViewListener;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.StringUtil;

import java.lang.reflect.Field;

/**
 * 单独的列表控件
 */
public class BookList extends FrameLayout {

    /**
     * Style codes for fill(style); they are only compared in its switch, and a code with no case
     * there leaves the current strategy unchanged.
     */
    public static final int FileExplorerSytle = 2;
    public static final int ProgressSytle = 3;
    public static final int SoftwareSytle = 4;
    public static final int ChapterSytle = 5;
    public static final int AlterDlgSingleSytle = 6;
    public static final int BookStoreSytle = 7;

    public static final int SearchBookSytle = 13;
    public static final int BookmarkSytle = 14;
    public static final int NewChapterSytle = 15;

    /**
     * Outer pull-to-refresh wrapper; the adapter, scroll listener, footers and selection all go to
     * the ListView returned by getRefreshableView.
     */
    private PullToRefreshListView listView;
    /**
     * Null until add or initDataModel runs, so every accessor below falls back to 0, null or no
     * effect before then.
     */
    private BookShelfAdapter adapter;
    private ProgressBar topPro;
    private ProgressBar bottomPro;

    /**
     * When true, fill recomputes the list height from its rows so the list can grow to full size
     * inside an outer scrolling parent.
     */
    private boolean supportScrollView = false;
    private int lastTopItem = -1;
    private int lastBottomItem = -1;

    /**
     * True only while a finger drags the list; onScroll reports direction only in that state, so
     * flings and idle layout passes report nothing.
     */
    private boolean scrollFlag = false;// 标记是否滑动  
    /**
     * First visible position at the last reported direction change, used as the reference for the
     * next comparison in onScroll.
     */
    private int lastVisibleItemPosition = 0;// 标记上次滑动位置  

    /**
     * Passes null attributes to the two-argument constructor, so both code paths build the same
     * children.
     */
    public BookList(Context context) {
        this(context, null);
    }

    public BookList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context, attrs);
    }

    /**
     * Inflation must come before the findViewById calls, since the list and progress bars come
     * from the inflated layout.
     */
    private void initUI(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is true, so the layout's views become children of this frame rather than
        // being returned detached.
        inflater.inflate(R.layout.ctrl_book_list, this, true);
        listView = (PullToRefreshListView) findViewById(R.id.bl_list);
        listView.setVerticalFadingEdgeEnabled(false);
        topPro = (ProgressBar) findViewById(R.id.topPro);
        bottomPro = (ProgressBar) findViewById(R.id.bottomPro);
        // DISABLED mode turns off the pull gesture, so the wrapper behaves as a plain list.
        listView.setMode(PullToRefreshBase.Mode.DISABLED); // 屏蔽下拉
        // 通过反射替换快速滚动条的滑块图片
        try {
            // Reads the private fast-scroller field of AbsListView and swaps its thumb drawable
            // for a custom one. Every Exception and Error is swallowed, so the control still
            // builds if these fields do not exist; in that case the default thumb is kept.
            Field fastScrollerField = AbsListView.class.getDeclaredField("mFastScroller");
            fastScrollerField.setAccessible(true);
            Object fastScroller = fastScrollerField.get(listView);
            Field thumbField = fastScrollerField.getType().getDeclaredField("mThumbDrawable");
            thumbField.setAccessible(true);
            Drawable thumbCache = (Drawable) thumbField.get(fastScroller);
            Drawable drawable = getResources().getDrawable(R.drawable.scrollbar_handle_accelerated_anim2);
            thumbField.set(fastScroller, drawable);
        } catch (Exception e) {
        } catch (Error le) {
        }
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE; does nothing if the bar was not
     * found in the layout.
     */
    public void setTopProVisible(int visible) {
        if (topPro != null) {
            topPro.setVisibility(visible);
        }
    }

    public void setBottomProVisible(int visible) {
        if (bottomPro != null) {
            bottomPro.setVisibility(visible);
        }
    }

    /**
     * Gives callers the wrapper itself; most list operations need its getRefreshableView.
     */
    public PullToRefreshListView getListView() {
        return listView;
    }

    // 是否嵌套了ScrollView
    public void enableSupportScrollView(boolean enable) {
        // Only read by fill, so it takes effect on the next fill call.
        supportScrollView = enable;
    }

    // 选中某一项，并滚动过去
    public void setSelectionItem(int pos) {
        // Negative positions are ignored. setSelection scrolls by adapter position, but getChildAt
        // counts attached child views from the first visible row, so focus goes to the child at
        // that index in the current window.
        if (pos >= 0 && listView != null) {
            listView.getRefreshableView().setSelection(pos);
            // 设定焦点
            View focusView = listView.getRefreshableView().getChildAt(pos);
            if (focusView != null)
                focusView.requestFocus();
        }
    }

    // 获取选中项
    public int getSelectionItem() {
        // Returns the first visible adapter position, not a selected index; the result is 0 when
        // there is no list.
        int item = 0;
        if (listView != null)
            item = listView.getRefreshableView().getFirstVisiblePosition();
        return item;
    }

    public void addToListView(View addTo) {
        // Adds the view last in bl_container, so in a FrameLayout it is drawn above the earlier
        // children, spanning the full width at its natural height.
        ViewGroup vg = (ViewGroup) findViewById(R.id.bl_container);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        vg.addView(addTo, vg.getChildCount(), lp);
    }

    // 添加底部空间
    public void addFooterSpace(int height) {
        // Adds a blank, transparent, non-clickable row of the given height in pixels at the end of
        // the list; calling it again stacks another footer.
        if (listView != null) {
            TextView foot = new TextView(getContext());
            foot.setBackgroundColor(Color.TRANSPARENT);
            foot.setHeight(height);
            foot.setClickable(false);
            ((ListView) listView.getRefreshableView()).addFooterView(foot);
            // Stops a divider being drawn above the blank footer.
            listView.getRefreshableView().setFooterDividersEnabled(false);
        }
    }

    /**
     * Same container that addToListView appends to.
     */
    public ViewGroup getADHostContainer() {
        return (ViewGroup) findViewById(R.id.bl_container);
    }

    public void startLayoutAnimation(int ani) {
        // ani is an animation resource id loaded as a layout animation; it starts at once on the
        // current children.
        LayoutAnimationController lac = AnimationUtils.loadLayoutAnimation(getContext(), ani);

        listView.setLayoutAnimation(lac);
        listView.startLayoutAnimation();
    }

    /**
     * disable=true clears enableTurbo, so getView inflates a fresh row for every position instead
     * of reusing convertView. Before the adapter exists this does nothing.
     */
    public void disableTurbo(boolean disable) {
        if (adapter != null)
            adapter.enableTurbo = !disable;
    }

    /**
     * Keeps bitmaps (recycleBitmap=false).
     */
    public void clearAll() {
        clearAll(false);
    }

    // 清空所有数据，准备存储下一页数据
    public void clearAll(boolean recycleBitmap) {
        // The adapter empties the model and drops its strategy, so fill(style) picks a strategy
        // again before rows are drawn.
        if (adapter != null)
            adapter.clearAll(recycleBitmap);
    }

    // 获取某条项目
    public ListItem getListItem(int index) {
        // Returns null instead of throwing for an index outside 0..size-1 or when no adapter
        // exists.
        return adapter != null && index >= 0 && index < adapter.dataModel.size() ? adapter.dataModel
                .get(index) : null;
    }

    // 获取列表项目数
    public int getListItemCount() {
        // 0 before any data has been added.
        return adapter != null ? adapter.dataModel.size() : 0;
    }

    // 获取列表数据模型
    public ListDataModel getDataModel() {
        // Returns the adapter's live model, so changes made through it show only after a notify
        // such as invalidateDataSet.
        return adapter != null ? adapter.dataModel : null;
    }

    // 更新列表项目
    public void updateListItem(int index, ListItem item) {
        // Replaces the item in place and refreshes the list; out-of-range indexes and null items
        // are ignored silently.
        if (adapter != null && index >= 0 && index < adapter.dataModel.size() && item != null) {
            adapter.dataModel.set(index, item);
            adapter.notifyDataSetChanged();
        }
    }

    // 增加列表项目
    public void add(ListItem item) {
        // Appends without notifying the adapter, unlike BookShelfAdapter.add; rows appear after
        // fill or invalidateDataSet.
        if (adapter == null)
            adapter = new BookShelfAdapter();
        adapter.dataModel.add(item);
    }

    // 填充数据
    public void fill(int style) {
        // No-op until data exists; fill creates the strategy and, through its init, attaches the
        // adapter to the ListView.
        if (adapter != null) {
            adapter.fill(listView.getRefreshableView(), style);
            // Height is computed after the strategy has set the adapter, because
            // setListViewHeightBasedOnChildren reads the adapter from the list.
            if (supportScrollView)
                setListViewHeightBasedOnChildren();
        }
    }

    // 初始化数据模型
    public void initDataModel(ListDataModel model) {
        // Stores the caller's model by reference, so later edits to that object change the list
        // contents.
        if (adapter == null)
            adapter = new BookShelfAdapter();
        adapter.initDataModel(model);
    }

    // 使缓存失效，这样唤起的数据将重新生成
    public void invalidateDataSet() {
        // Changed asks the list to rebind its rows; invalidated tells observers the old data is no
        // longer valid.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            adapter.notifyDataSetInvalidated();
        }
    }

    // 重新计算ListView的高度
    // 其使用方法：在setAdapter方法之后调用listview.setListViewHeightBasedOnChildren()即可
    public void setListViewHeightBasedOnChildren() {
        // 获取ListView对应的Adapter   
        ListAdapter listAdapter = getListView().getRefreshableView().getAdapter();
        // Returns before fill has attached an adapter, so the height is left as it is.
        if (listAdapter == null) {
            return;
        }

        // Each row is built fresh and measured with unspecified specs (0,0), giving its natural
        // height. For example, three rows of 50 px each with a 2 px divider give 150 + 2*2 = 154.
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目   
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高   
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度   
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers lie only between rows, hence count-1; an empty adapter gives 0 + divider*(-1).
        params.height = totalHeight
                + (listView.getRefreshableView().getDividerHeight() * (listAdapter.getCount() - 1));
        // Takes the wrapper's params object and applies it to the inner ListView.
        listView.getRefreshableView().setLayoutParams(params);
    }

    /**
     * adapter实现部分
     */
    public class BookShelfAdapter extends BaseAdapter {
        /**
         * Can be replaced by initDataModel; getCount treats a null model as empty.
         */
        ListDataModel dataModel = new ListDataModel();
        /**
         * Set by fill and cleared by clearAll; getView asks it for the row layout id and for
         * binding.
         */
        IListViewLayoutStrategy stratery;
        /**
         * When true, recycled convertViews are rebound rather than inflated again, which keeps the
         * holder stored in each row's tag.
         */
        boolean enableTurbo = true;// 是否使用“缓存”增强型randerer，使用之后适宜连贯型数据
        /**
         * Created with the enclosing view's context, so the adapter is tied to this BookList.
         */
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            // Row count follows the model size directly.
            return dataModel != null ? dataModel.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position as a boxed Integer, not the ListItem; callers use getListItem
            // for the item itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds the item at position into a row view that is reused or newly inflated, then lets
         * the strategy fill it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (dataModel != null) {
                ListItem info = dataModel.get(position);
                View iv = convertView;
                // 没有可复用的视图或未启用复用时，重新加载布局
                if (iv == null || !enableTurbo)
                    iv = inflater.inflate(stratery.getItemLayoutId(position),
                            null);
                stratery.setItemData(info, iv, position);
                return iv;
            }
            // With a null model the recycled view is passed back unchanged.
            return convertView;
        }

        // 清空所有数据，准备存储下一页数据
        public void clearAll(boolean recycleBmp) {
            if (dataModel != null) {
                dataModel.clear();
            }
            // Dropping the strategy means a new fill is needed to choose a layout again.
            stratery = null;
            notifyDataSetChanged();
        }

        /**
         * Replaces the model and refreshes at once; a null model makes getCount return 0.
         */
        public void initDataModel(ListDataModel model) {
            dataModel = model;
            notifyDataSetChanged();
        }

        /**
         * Ignores null items and a null model, and refreshes after each append.
         */
        public void add(ListItem info) {
            if (info != null && dataModel != null) {
                dataModel.add(info);
                notifyDataSetChanged();
            }
        }

        /**
         * Maps the style code to a fresh strategy instance; unknown codes fall to default and
         * leave the previous strategy in place.
         */
        public void fill(ListView list, int style) {
            switch (style) {
                case ProgressSytle:
                    stratery = new ProgressListViewLayoutStrategy();
                    break;
                case FileExplorerSytle:
                    stratery = new FileListViewLayoutStrategy();
                    break;
                case SoftwareSytle:
                    stratery = new SoftwareListViewLayoutStrategy();
                    break;
                case ChapterSytle:
                    stratery = new ChapterListViewLayoutStrategy();
                    break;
                case AlterDlgSingleSytle:
                    stratery = new AlterDlgSingleListViewLayoutStrategy();
                    break;
                case SearchBookSytle:
                    stratery = new SearchBookListViewLayoutStrategy();
                    break;
                case BookmarkSytle: // 书签列表
                    stratery = new BookmarkListViewLayoutStrategy();
                    break;
                case NewChapterSytle:
                    stratery = new NewChapterListViewLayoutStrategy();
                    break;
                default:
                    break;
            }
            // init attaches this adapter to the inner ListView, so rows are drawn from now on.
            if (stratery != null) {
                stratery.init((ListView) listView.getRefreshableView(), this);
            }
        }
    }

    /**
     * Forwards every call to the wrapped strategy; with a null target it does nothing and returns
     * 0 or null.
     */
    class ProxyStrategy implements IListViewLayoutStrategy {
        IListViewLayoutStrategy realImpl;

        public ProxyStrategy(IListViewLayoutStrategy impl) {
            realImpl = impl;
        }

        @Override
        public void init(ListView list, BookShelfAdapter dm) {
            if (realImpl != null) {
                realImpl.init(list, dm);
            }
        }

        @Override
        public void setItemData(ListItem info, View iv, int pos) {
            if (realImpl != null) {
                realImpl.setItemData(info, iv, pos);
            }
        }

        @Override
        public int getItemLayoutId(int position) {
            return realImpl != null ? realImpl.getItemLayoutId(position) : 0;
        }

        @Override
        public ListView getListView() {
            return realImpl != null ? realImpl.getListView() : null;
        }
    }

    // ////////////////////////////////////////////
    //
    // 列表布局策略基类
    //
    // ////////////////////////////////////////////
    public abstract class ListViewLayoutStrategyBase implements IListViewLayoutStrategy {
        /**
         * Caches the child views of one row in the row's tag so lookups run once per inflated
         * view. Fields that a strategy does not look up stay null, and the shared fill skips them.
         */
        class ViewHolder {
            public ImageView cover;
            public View bookmark;
            public TextView title;
            public TextView detail;
            public TextView demo;
            public TextView percent;
            public ProgressBar progress;
        }

        /**
         * Set by init; getListView returns it.
         */
        protected ListView listView;
        protected BookShelfAdapter adapter;
        protected int layoutId;

        /**
         * Each subclass passes the single row layout it uses for every position.
         */
        protected ListViewLayoutStrategyBase(int itemLayout) {
            layoutId = itemLayout;
        }

        /**
         * setAdapter is where the adapter first becomes visible to the list; subclasses that
         * override this call super first.
         */
        @Override
        public void init(ListView list, BookShelfAdapter dm) {
            listView = list;
            adapter = dm;
            listView.setAdapter(adapter);
        }

        /**
         * Default binds nothing; concrete strategies override it.
         */
        @Override
        public void setItemData(ListItem info, View iv, int pos) {
            return;
        }

        /**
         * Position is ignored, so every row uses the same layout.
         */
        @Override
        public int getItemLayoutId(int position) {
            return layoutId;
        }

        /**
         * No-op hook; nothing shown here calls it.
         */
        protected void setTitle(TextView titleView, ListItem info) {
            return;
        }

        /**
         * Null until init has run.
         */
        @Override
        public ListView getListView() {
            return listView;
        }

        // 复制填充列表项
        protected final void fill(ViewHolder holder, ListItem info) {
            // 填充封面
            if (holder.cover != null) {
                // A cover URL takes precedence. The view is cast to WebImageView and loaded with
                // 160 on tablets or 320 otherwise. Without a URL the item's drawable is set, so a
                // reused row does not keep the previous cover.
                if (info.coverUrl != null) {
                    ((WebImageView) holder.cover).setImageUrl(info.coverUrl, (AndroidHardware.isTabletDevice(getContext())) ? 160 : 320);
                } else {
                    holder.cover.setImageDrawable(info.cover);
                }
            }
            if (holder.bookmark != null) {
                // showBm=true shows the bookmark marker; false removes it from layout with GONE.
                holder.bookmark.setVisibility(!info.showBm ? View.GONE : View.VISIBLE);
            }
            if (holder.title != null) {
                // Styled text variants take precedence over plain strings for title, detail and
                // demo.
                if (info.spanTitle != null)
                    holder.title.setText(info.spanTitle);
                else
                    holder.title.setText(info.title);
            }
            if (holder.detail != null) {
                if (info.spanDetail != null)
                    holder.detail.setText(info.spanDetail);
                else
                    holder.detail.setText(info.detail);
            }
            if (holder.demo != null) {
                if (info.spanDemo != null)
                    holder.demo.setText(info.spanDemo);
                else
                    holder.demo.setText(info.demo);
            }
            if (holder.progress != null) {
                // Percent is passed straight to setProgress, so it is read against the bar's max.
                holder.progress.setProgress(info.percent);
            }
        }
    }

    // 声明：本类要求layoutStrately为非共享性质，所有的数据都存储于外部数据
    public interface IListViewLayoutStrategy {
        /**
         * Contract used by BookShelfAdapter: init attaches the adapter, getItemLayoutId picks the
         * row layout, and setItemData binds one row.
         */
        public void init(ListView list, BookShelfAdapter dm);

        /**
         * iv is either a fresh inflation or a recycled row of the same layout.
         */
        public void setItemData(ListItem info, View iv, int pos);

        /**
         * Called before inflation whenever a new view is needed.
         */
        public int getItemLayoutId(int position);

        public ListView getListView();
    }

    // 下载列表实现部分
    private class ProgressListViewLayoutStrategy extends ListViewLayoutStrategyBase {
        /**
         * Rows carry a cover, three text lines and a progress bar.
         */
        public ProgressListViewLayoutStrategy() {
            super(R.layout.ctrl_download_list_item);
        }

        @Override
        public void setItemData(ListItem info, View iv, int pos) {
            // Looks up the views once per inflated row; recycled rows reuse the holder from their
            // tag.
            ViewHolder holder = (ViewHolder) iv.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.cover = (ImageView) iv.findViewById(R.id.cover);
                holder.title = (TextView) iv.findViewById(R.id.title);
                holder.detail = (TextView) iv.findViewById(R.id.detail);
                holder.demo = (TextView) iv.findViewById(R.id.demo);
                holder.progress = (ProgressBar) iv.findViewById(R.id.progress);
                iv.setTag(holder);
            }
            fill(holder, info);
        }
    }


    // 文件列表实现部分
    private class FileListViewLayoutStrategy extends ListViewLayoutStrategyBase {
        /**
         * File rows have a cover, bookmark marker and two detail lines.
         */
        public FileListViewLayoutStrategy() {
            super(R.layout.ctrl_file_list_item);
        }

        @Override
        public void setItemData(ListItem info, View iv, int pos) {
            ViewHolder holder = (ViewHolder) iv.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.cover = (ImageView) iv.findViewById(R.id.cover);
                holder.bookmark = iv.findViewById(R.id.bookmark);
                holder.title = (TextView) iv.findViewById(R.id.title);
                holder.detail = (TextView) iv.findViewById(R.id.detail);
                holder.demo = (TextView) iv.findViewById(R.id.demo);
                iv.setTag(holder);
            }
            fill(holder, info);
            // The detail panel collapses only when both detail and demo are null; one non-null
            // value keeps it visible. It is set both ways so a recycled row gets the right state.
            if (info.detail == null && info.demo == null) {
                iv.findViewById(R.id.detail_panel).setVisibility(View.GONE);
            } else {
                iv.findViewById(R.id.detail_panel).setVisibility(View.VISIBLE);
            }
        }
    }

    // 搜索书籍列表实现部分
    private class SearchBookListViewLayoutStrategy extends ListViewLayoutStrategyBase {
        /**
         * Same holder fields as the progress rows, minus the progress bar.
         */
        public SearchBookListViewLayoutStrategy() {
            super(R.layout.ctrl_search_book_list_item);
        }

        @Override
        public void setItemData(ListItem info, View iv, int pos) {
            ViewHolder holder = (ViewHolder) iv.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.cover = (ImageView) iv.findViewById(R.id.cover);
                holder.title = (TextView) iv.findViewById(R.id.title);
                holder.detail = (TextView) iv.findViewById(R.id.detail);
                holder.demo = (TextView) iv.findViewById(R.id.demo);
                iv.setTag(holder);
            }
            fill(holder, info);
        }
    }

    // 软件列表实现部分
    private class SoftwareListViewLayoutStrategy extends ListViewLayoutStrategyBase {
        public SoftwareListViewLayoutStrategy() {
            // The no-arg form uses the default software row layout.
            this(R.layout.ctrl_software_list_item);
        }

        /**
         * Lets a caller supply a different row layout with the same ids.
         */
        public SoftwareListViewLayoutStrategy(int itemLayout) {

            super(itemLayout);
        }

        @Override
        public void setItemData(ListItem info, View iv, int pos) {
            // The tag holds the item's own tag, not a holder, so every field is looked up on each
            // bind. Cover, detail and demo are set even when null.
            iv.setTag(info.tag);
            // 填充封面和文字
            ImageView cover = (ImageView) iv.findViewById(R.id.cover);
            // Set on every bind, so a null drawable clears the cover of a recycled row.
            cover.setImageDrawable(info.cover);
            // A null title leaves the previous text in a recycled row, while detail and demo are
            // always overwritten.
            if (info.title != null) {
                TextView tv = (TextView) iv.findViewById(R.id.title);
                // Forces the title onto one line whatever the layout defines.
                tv.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                tv.setText(info.title);
            }
            TextView detailView = (TextView) iv.findViewById(R.id.detail);
            detailView.setText(info.detail);
            TextView demoView = (TextView) iv.findViewById(R.id.demo);
            demoView.setText(info.demo);
        }
    }

    // 章节列表实现部分
    private class ChapterListViewLayoutStrategy extends ListViewLayoutStrategyBase {
        /**
         * Chapter rows use cover, bookmark, title and demo.
         */
        public ChapterListViewLayoutStrategy() {
            super(R.layout.ctrl_chapter_list_item);
        }

        @Override
        public void setItemData(ListItem info, View iv, int pos) {
            ViewHolder holder = (ViewHolder) iv.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.cover = (ImageView) iv.findViewById(R.id.cover);
                holder.bookmark = iv.findViewById(R.id.bookmark);
                holder.title = (TextView) iv.findViewById(R.id.title);
                holder.demo = (TextView) iv.findViewById(R.id.demo);
                iv.setTag(holder);
            }
            fill(holder, info);
            // When showBm is set the cover is hidden with INVISIBLE, so it keeps its space and the
            // row text stays aligned.
            holder.cover.setVisibility(info.showBm ? View.INVISIBLE : View.VISIBLE);
        }
    }

    // 新章节列表实现部分
    private class NewChapterListViewLayoutStrategy extends ListViewLayoutStrategyBase {
        /**
         * Only title and demo are bound; no cover or progress.
         */
        public NewChapterListViewLayoutStrategy() {
            super(R.layout.ctrl_new_chapter_list_item);
        }

        @Override
        public void setItemData(ListItem info, View iv, int pos) {
            ViewHolder holder = (ViewHolder) iv.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.title = (TextView) iv.findViewById(R.id.title);
                holder.demo = (TextView) iv.findViewById(R.id.demo);
                iv.setTag(holder);
            }
            // 填充文字
            if (holder.title != null) {
                // A styled title is used as it is, without setting a color, so the text color is
                // not reset for that row.
                if (info.spanTitle != null)
                    holder.title.setText(info.spanTitle);
                else {
                    holder.title.setText(info.title);
                    // Plain titles get one color when showBm is set and a grey otherwise; both
                    // branches set a color so recycled rows are correct.
                    if (info.showBm)
                        holder.title.setTextColor(0xff56768f);
                    else
                        holder.title.setTextColor(0xff999999);
                }
            }
            if (holder.demo != null) {
                if (info.spanDemo != null) {
                    holder.demo.setText(info.spanDemo);
                    holder.demo.setVisibility(View.VISIBLE);
                } else {
                    // Empty or missing demo text hides the line with GONE so the row shrinks;
                    // otherwise it is shown.
                    if (StringUtil.isEmpty(info.demo)) {
                        holder.demo.setVisibility(View.GONE);
                    } else {
                        holder.demo.setText(info.demo);
                        holder.demo.setVisibility(View.VISIBLE);
                    }
                    if (info.showBm)
                        holder.demo.setTextColor(0xff56768f);
                    else
                        holder.demo.setTextColor(0xff999999);
                }
            }
        }
    }

    // 书签列表
    private class BookmarkListViewLayoutStrategy extends ListViewLayoutStrategyBase {
        /**
         * Bookmark rows show title, a percent label and detail.
         */
        public BookmarkListViewLayoutStrategy() {
            super(R.layout.ctrl_bookmark_list_item);
        }

        @Override
        public void setItemData(ListItem info, View iv, int pos) {
            // Uses its own binding rather than the shared fill, because the percent field is not
            // handled there.
            ViewHolder holder = (ViewHolder) iv.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.title = (TextView) iv.findViewById(R.id.title);
                holder.percent = (TextView) iv.findViewById(R.id.percent);
                holder.detail = (TextView) iv.findViewById(R.id.detail);
                iv.setTag(holder);
            }
            // 填充文字
            if (holder.title != null) {
                holder.title.setText(info.title);
            }
            if (holder.percent != null) {
                // The percent label shows info.demo.
                holder.percent.setText(info.demo);
            }
            if (holder.detail != null) {
                holder.detail.setText(info.detail);
            }
        }
    }

    // 对话框式单选列表布局
    private class AlterDlgSingleListViewLayoutStrategy extends ListViewLayoutStrategyBase {

        /**
         * Dialog single-choice rows reuse cover, bookmark and title.
         */
        public AlterDlgSingleListViewLayoutStrategy() {
            super(R.layout.ctrl_dlg_list_item);
        }

        @Override
        public void init(ListView list, BookShelfAdapter dm) {
            super.init(list, dm);
            // Removes the list background and sets the cache color hint to 0 so the list draws
            // over the dialog's own background.
            list.setBackgroundDrawable(null);
            list.setCacheColorHint(0);
        }

        @Override
        public void setItemData(ListItem info, View iv, int pos) {

            ViewHolder holder = (ViewHolder) iv.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.cover = (ImageView) iv.findViewById(R.id.cover);
                holder.bookmark = iv.findViewById(R.id.bookmark);
                holder.title = (TextView) iv.findViewById(R.id.title);
                iv.setTag(holder);
            }
            fill(holder, info);
            // The bookmark view works as a checkbox here: it is always shown, and showBm chooses
            // the on or off image. It is cast to ImageView for that.
            holder.bookmark.setVisibility(View.VISIBLE);
            ((ImageView) holder.bookmark).setImageResource(info.showBm ? R.drawable.icon_checkbox_on : R.drawable.icon_checkbox_off);
        }

    }

    /**
     * Does nothing before the list exists; a later call replaces the previous scroll listener.
     */
    public void setScrollEventListener(final ScrollViewListener listener) {
        if (listView != null) {
            // Set on the inner ListView, so it receives the state changes and scroll positions of
            // the actual rows.
            listView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 当屏幕停止滚动时
                            // On coming to rest, reports 0 when the last row is visible and again
                            // when the first row is visible; a list short enough to show both
                            // triggers two calls.
                            if (((ListView) listView.getRefreshableView()).getLastVisiblePosition()
                                    == ((ListView) listView.getRefreshableView()).getCount() - 1
                                    && listener != null) {
                                listener.scrollCurrentPosition(0);
                            }
                            if (((ListView) listView.getRefreshableView()).getFirstVisiblePosition()
                                    == 0 && listener != null) {
                                listener.scrollCurrentPosition(0);
                            }
                            // Resting ends the drag, so later layout-driven onScroll calls are not
                            // counted as user scrolling.
                            scrollFlag = false;
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// 当屏幕滚动状态时
                            // Only a finger drag enables direction reports.
                            scrollFlag = true;
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:// 当用户由于之前划动屏幕并抬起手指，屏幕产生惯性滑动时  
                            // The fling phase is not reported, though the drag that started it
                            // already was.
                            scrollFlag = false;
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // 当滚动时
                    if (scrollFlag) {
                        // 当此时滚动到位置firstVisibleItem大于之前的lastVisibleItemPosition，就认为是向下滑动  
                        if (firstVisibleItem > lastVisibleItemPosition) {
                            if (listener != null) {
                                listener.scrollButtomPosition();
                            }
                        } else if (firstVisibleItem < lastVisibleItemPosition) {
                            if (listener != null) {
                                listener.scrollTopPosition();
                            }
                        } else {
                            return;
                        }
                        // Updated only after a direction was reported, so small moves within one
                        // row never trigger a second call.
                        lastVisibleItemPosition = firstVisibleItem;
                    }
                }
            });
        }
    }
}
