/*
 * Supplies the rows of a bookshelf shown as a list or a grid, where each row is an advert header,
 * a book or a trailing add-book footer chosen from the ListItem's itemType. setDatas may append a
 * footer item marked by itemType 1 and percent 1000, which getItemViewType and getView later
 * recognise. getView either inflates a new row or reuses convertView, rebuilding it when its
 * holder's isList no longer matches the adapter's mode. Book rows are filled through setUpdateTag,
 * then setLocalStatus or setCloudStatus. The static uiListener and userInfo are shared by every
 * instance and are refreshed through updateUserInfoStatus.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.UserProfileManageService;
import com.torsaza.framework.os.android.model.domain.AdvertImg;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.util.ChapterDownloadUtil;
import com.torsaza.framework.os.android.net.util.DownStepInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.WebImageView;
import com.torsaza.framework.os.android.ui.view.RoundImageViewByXfermode;
import com.torsaza.framework.os.android.util.DensityUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.lidroid.xutils.BitmapUtils;

import java.text.ParseException;
import java.util.List;

/**
 * 书架适配器（列表+网格）
 */
@SuppressLint("HandlerLeak")
public class AllBookShelfAdapter extends BaseAdapter {

    /**
     * Tag codes passed to setTagIcon as lastReadFlg; GONE_FLAG matches no case there, so iconId
     * stays -1 and the tag is hidden.
     */
    private static final int OFFLINE_FLAG = 1;
    private static final int LOCAL_FLAG = 2;
    private static final int THIRD_PATRT_FLAG = 4;
    private static final int GONE_FLAG = 3;
    private static final int RECOMMEND_FLAG = 5;
    private static final int YELLOW_FLAG = 0;
    /**
     * Values returned by getItemViewType; getViewTypeCount returns 3, so they must stay in 0..2.
     * LISTVIEW_FOOTER_LAYOUT is also compared against itemType, where 1 marks the footer item.
     */
    private static final int LISTVIEW_HEADER_LAYOUT = 0;
    private static final int LISTVIEW_FOOTER_LAYOUT = 1;
    protected static final int LISTVIEW_MIDDLE_LAYOUT = 2;
    /**
     * Static, so one listener serves every adapter instance; the last call to setUIlistener wins.
     */
    private static UIListener uiListener;
    private static NBSUserInfo userInfo;
    /**
     * Converted from dp to pixels in adjustImgViewWH to give the list cover width.
     */
    private static float LIST_ITEM_IMG_DPVALUE = 63.333332f; //列表项中图标padding+real width大小。
    /**
     * Height is width times this ratio: if dip2px yields 190 px, the height becomes (int)(190 *
     * 1.35) = 256.
     */
    private static float LIST_ITEM_IMG_W_H_RATIO = 1.35f; //列表项中图标

    private final int list_local_head_normal = R.layout.ctrl_bookshelf_list_item_header_view_v5;// 本地目录
    private final int list_book_item_normal = R.layout.ctrl_bookshelf_list_item_v5;// 书籍
    private final int list_foot_normal = R.layout.ctrl_bookshelf_cloud_foot_item;// 添加书籍和书虫入口
    /**
     * The grid header also inflates this book layout, reusing its img, text and btn_update views.
     */
    private final int grid_book_item = R.layout.ctrl_bookshelf_grid_item_v5_xlarge;
    private final int grid_foot_normal = R.layout.ctrl_bookshelf_grid_foot_item_v5;
    private final int grid_foot_xlarge = R.layout.ctrl_bookshelf_grid_foot_item_v5_large;

    /**
     * Screen width captured once at construction; only getFooterView reads it, to pick the grid
     * footer layout.
     */
    private int widthPixels;
    private LayoutInflater mInflater;
    protected List<ListItem> mDatas;
    private Context mContext;
    /**
     * Holds the holder of the book row most recently built by getMiddleView.
     */
    protected ViewHolder viewHolder;
    /**
     * Recreated on every initalLocalHeader call that finds a non-empty list.
     */
    private BitmapUtils bit;
    private AdvertInfo advert;
    private AdvertInfo gdt, baidu;
    /**
     * isList selects list or grid layouts; isBookShelf enables the appended footer row.
     */
    public boolean isList, isBookShelf;

    /**
     * isBookShelf must be assigned before setDatas runs, because setDatas reads it to decide
     * whether to append the footer.
     */
    public AllBookShelfAdapter(Context context, List<ListItem> data, boolean isList, boolean isBook_Shelf) {
        super();
        this.mContext = context;
        this.isList = isList;
        this.isBookShelf = isBook_Shelf;
        setDatas(data);
        this.mInflater = LayoutInflater.from(mContext);
        widthPixels = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 设置书架显示的数据
     *
     * @param datas 书籍实体类
     */
    public void setDatas(List<ListItem> datas) {
        // The caller's list is kept by reference, so the footer item is appended to that same
        // list; it must be non-null when isBookShelf is true, since size() is called on it.
        this.mDatas = datas;
        if (isBookShelf) {
            ListItem item = new ListItem();
            item.itemType = 1;
            item.percent = 1000;
            // Guards against duplicates: for [book, footer] the last item's percent is 1000, so a
            // second setDatas call on the same list appends nothing.
            if (mDatas.size() > 0) {
                ListItem item2 = mDatas.get(mDatas.size() - 1);
                if (item2.percent != 1000) {
                    mDatas.add(item);
                }
            } else {
                // An empty list gets the footer alone; getItemViewType then reports position 0 as
                // the footer, because the header test needs more than one item.
                mDatas.add(item);
            }
        }
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        return mDatas != null ? mDatas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing.
        return mDatas != null && mDatas.size() > position ? mDatas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * 判断当前展示的view 是footview
     */
    @Override
    public int getItemViewType(int position) {
        int type;
        // Row 0 is a header only when the list holds more than the footer alone and its item type
        // is neither a book nor the footer, as in getView. Otherwise row 0 is treated as an
        // ordinary book row.
        if ((position == 0) && (mDatas.size() > 1)) {
            if ((mDatas.get(0).itemType != 0) && (mDatas.get(0).itemType != LISTVIEW_FOOTER_LAYOUT)) {// 创意输出广告本地目录
                type = LISTVIEW_HEADER_LAYOUT;
            } else {
                type = LISTVIEW_MIDDLE_LAYOUT;
            }
        } else if (isBookShelf) {
            // The footer needs both the last position and percent 1000; a book in the last slot
            // falls through to the middle type. This must agree with the itemType test in getView
            // so that recycled views match their rows.
            if ((position == mDatas.size() - 1) && (mDatas.get(position).percent == 1000)) {
                type = LISTVIEW_FOOTER_LAYOUT;
            } else {
                type = LISTVIEW_MIDDLE_LAYOUT;
            }
        } else {
            type = LISTVIEW_MIDDLE_LAYOUT;
        }
        return type;
    }

    /****************************************************************/
    /** 头部广告view */
    private View getHeaderView(ViewGroup parent) {
        // Always builds a new header view; the holder records isList so that getView can detect a
        // later switch between list and grid.
        HeaderHolder headHolder = new HeaderHolder();
        View headView;

        headHolder.isList = isList;

        if (isList) {
            headView = mInflater.inflate(list_local_head_normal, parent, false);
            headHolder.rlayout = (RelativeLayout) headView.findViewById(R.id.rlAdvert);
            headHolder.title = (TextView) headView.findViewById(R.id.tv_title);
            headHolder.description = (TextView) headView.findViewById(R.id.tv_desc);
            headHolder.advertImg = (RoundImageViewByXfermode) headView.findViewById(R.id.advert_view);
            headHolder.headPBar = (ProgressBar) headView.findViewById(R.id.progressbar_head);
        } else {
            headView = mInflater.inflate(grid_book_item, parent, false);
            headHolder.rlayout = (RelativeLayout) headView.findViewById(R.id.rlAdvert);
            headHolder.gridImg = (WebImageView) headView.findViewById(R.id.img);
            headHolder.title = (TextView) headView.findViewById(R.id.text);
            headHolder.ivStatus = (ImageView) headView.findViewById(R.id.btn_update);
            headHolder.headPBar = (ProgressBar) headView.findViewById(R.id.progressbar);
        }

        // Filled before the tag is set, and filled again by getView each time this view is reused.
        setHeaderData(headHolder);

        headView.setTag(headHolder);
        return headView;
    }

    /**
     * Filled by getHeaderView: list mode sets advertImg and description, and grid mode sets
     * gridImg and ivStatus, so the fields of the other mode stay null.
     */
    public static class HeaderHolder {
        public RoundImageViewByXfermode advertImg;// 显示头条图片
        public TextView title;
        public TextView description;
        public boolean isList;
        public WebImageView gridImg;
        public ImageView ivStatus;
        public ProgressBar headPBar;
        public ProgressBar gridHeadPBar;
        public RelativeLayout rlayout;
    }

    private void setHeaderData(HeaderHolder headHolder) {

        ListItem data = AdverInfoManager.getInstance().addAdvert();

        initalLocalHeader(headHolder, data);

        // Shows the download tracked under the key "apk"; INVISIBLE rather than GONE keeps the
        // bar's space in the layout.
        DownStepInfo downInfo = ChapterDownloadUtil.getDownLoadingInfo("apk");
        if (downInfo != null) {
            headHolder.headPBar.setVisibility(View.VISIBLE);
            headHolder.headPBar.setMax(downInfo.maxProgress);
            headHolder.headPBar.setProgress(downInfo.progress);
        } else {
            headHolder.headPBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 初始化本地目录,广告位
     */
    private void initalLocalHeader(HeaderHolder holder, ListItem data) {
        // The advert comes from the tag of the first list item, not from the data argument. A tag
        // of another type throws ClassCastException, which the catch below prints, leaving the
        // header's previous content.
        if (!ValueUtil.isListEmpty(mDatas)) {
            bit = new BitmapUtils(mContext);

            String imgUrl = "";
            String fstTitle = "";
            String secTitle = "";
            try {
                ListItem listItem = mDatas.get(0);
                advert = (AdvertInfo) listItem.tag;
                if (advert != null) {
                    // Type 4 takes image-list entry 0 in list mode and entry 1 in grid mode; type
                    // 5 uses vcImgUrl in both modes; type 6 uses the icon in list mode and the
                    // image in grid mode. Any other type leaves the title, description and URL
                    // empty.
                    switch (AdverInfoManager.getInstance().getAdvertType()) {
                        case 4:
                            if (isList) {
                                imgUrl = ((AdvertImg) advert.getVcImgUrllist().get(0)).getImgUrl();
                            } else {
                                imgUrl = ((AdvertImg) advert.getVcImgUrllist().get(1)).getImgUrl();
                            }
                            fstTitle = advert.getVcFstTitle();
                            secTitle = advert.getVcSecTitle();
                            break;
                        case 5:
                            imgUrl = advert.getVcImgUrl();
                            fstTitle = advert.getVcFstTitle();
                            secTitle = advert.getVcSecTitle();
                            break;
                        case 6:
                            if (isList) {
                                imgUrl = advert.vcIconUrl;
                            } else {
                                imgUrl = advert.getVcImgUrl();
                            }
                            fstTitle = advert.getVcFstTitle();
                            secTitle = advert.getVcSecTitle();
                            break;
                        default:
                            break;
                    }

                    // List mode fills both titles and the round image; grid mode shows only the
                    // first title plus the recommend label.
                    if (isList) {
                        holder.title.setText(fstTitle);
                        holder.description.setText(secTitle);

                        bit.display(holder.advertImg, imgUrl);
                    } else {
                        holder.title.setText(fstTitle);
                        holder.ivStatus.setImageResource(R.drawable.shelf_lable_recommend);
                        holder.ivStatus.setVisibility(View.VISIBLE);
                        bit.display(holder.gridImg, imgUrl);
                    }
                    if (gdt != null) {
                        AdverInfoManager.getInstance().doExpose(mContext, isList ? holder.advertImg : holder.gridImg, advert);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /** 书籍view */
    protected View getMiddleView(ViewGroup parent, final ListItem data) {
        // Always builds a new book row and also replaces the viewHolder field with it.
        ViewHolder holder = new ViewHolder();
        View convertView;

        if (isList) {
            convertView = mInflater.inflate(list_book_item_normal, parent, false);
            // Arguments must follow setList's parameter order: image, title, desc, status, update
            // text, progress bar, type badge, checkbox.
            holder.setList((WebImageView) convertView.findViewById(R.id.img), (TextView) convertView.findViewById(R.id.tv_title),
                    (TextView) convertView.findViewById(R.id.tv_desc), (TextView) convertView.findViewById(R.id.tv_status),
                    (TextView) convertView.findViewById(R.id.tv_update_type), (ProgressBar) convertView.findViewById(R.id.progressbar),
                    (TextView) convertView.findViewById(R.id.tv_book_type),(CheckBox) convertView.findViewById(R.id.seleter) );

            // bg is wired only in list mode and stays null in grid rows.
            holder.bg = (ImageView) convertView.findViewById(R.id.book_cover);

        } else {
            convertView = mInflater.inflate(grid_book_item, parent, false);
            holder.setGrid((WebImageView) convertView.findViewById(R.id.img), (TextView) convertView.findViewById(R.id.text),
                    (ImageView) convertView.findViewById(R.id.btn_update), (ProgressBar) convertView.findViewById(R.id.progressbar),
                    (ImageView) convertView.findViewById(R.id.newState), (TextView) convertView.findViewById(R.id.tv_status),
                    (TextView) convertView.findViewById(R.id.tv_book_type),(CheckBox) convertView.findViewById(R.id.seleter) );
        }

        viewHolder = holder;
        setMiddleData(data, holder);

        convertView.setTag(holder);

        return convertView;
    }

    /**
     * Used by book rows and also by footer rows, which set only isList and, in list mode, bg.
     * Fields of the other mode stay null, so list-only views (desc, updateTvTag, progressBar) and
     * grid-only views (updateTag, newStateCircle, progressBarInGrid) must be used only after
     * checking isList.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView desc;
        public TextView status;
        public ImageView updateTag;
        public TextView updateTvTag;
        public TextView tvLocalBookType;
        public ImageView newStateCircle;
        public boolean isList;
        public WebImageView img;
        public ProgressBar progressBar;
        public ProgressBar progressBarInGrid;
        /** 书籍图 */
        public ImageView bg;
        public CheckBox check;

        public void setList(WebImageView iv, TextView tv, TextView desc, TextView status, TextView update, ProgressBar progressBar, TextView tvlocal,CheckBox check) {
            this.isList = true;
            img = iv;
            title = tv;
            this.desc = desc;
            this.status = status;
            updateTvTag = update;
            this.progressBar = progressBar;
            tvLocalBookType = tvlocal;
            this.check = check;
        }

        public void setGrid(WebImageView iv, TextView tv, ImageView update, ProgressBar progressBar, ImageView newCircleFlage, TextView status, TextView tvlocal,CheckBox check) {
            this.isList = false;
            img = iv;
            title = tv;
            updateTag = update;
            this.status = status;
            newStateCircle = newCircleFlage;
            progressBarInGrid = progressBar;
            tvLocalBookType = tvlocal;
            this.check = check;
        }

        /**
         * Skips silently when no image view is attached.
         */
        public void setImageValue(int imgID) {
            if (img != null) {
                img.setImageResource(imgID);
            }
        }
    }

    /**
     * Binds one book row. If the tag is not a BookUrl, the method returns and a reused view keeps
     * its old content; a null tag skips the tag and status but still sets the cover and title.
     */
    private void setMiddleData(ListItem data, ViewHolder holder) {
        BookUrl book;
        String name = null;
        String status = null;
        try {
            book = (com.torsaza.framework.model.viewer.BookUrl) data.tag;
        } catch (Exception e) {
            return;
        }

        int statusType = 0;// 现在显示的是更新标签,所以用这个变量控制

        if (book != null) {
            // The tag is set before the status: in list mode setLocalStatus then overwrites
            // updateTvTag with the local label.
            setUpdateTag(book, data, holder, isList);

            if (!data.isCloud) {
                setLocalStatus(book, holder, data.extName);
            } else {
                setCloudStatus(book, holder);
            }
        }

        if (isList) {
            // List mode re-applies the cover size on every bind.
            adjustImgViewWH(holder);
        }

        // The stored drawable shows first and is replaced by a load from coverUrl when one is
        // present.
        holder.img.setImageDrawable(data.cover);
        if (!StringUtil.isEmpty(data.coverUrl)) {
            holder.img.setImageUrl(data.coverUrl, 320);
        }
        // statusType is 0 here, so the title shown is data.title.
        name = statusType == 0 ? data.title : status;
        holder.title.setText(name);
    }

    /**
     * The local holder shadows the viewHolder field, so the field is left unchanged; only isList
     * (and bg in list mode) is recorded for getView's mode check.
     */
    private View getFooterView(ViewGroup parent) {
        View footView;
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.isList = isList;
        if (isList) {
            footView = mInflater.inflate(list_foot_normal, parent, false);
            viewHolder.bg = (ImageView) footView.findViewById(R.id.iv_add_bg);
        } else {
            int foot_id;
            // A 720-pixel-wide screen gets the xlarge grid footer; a 480-pixel screen gets the
            // normal one.
            if (widthPixels >= 640) {
                foot_id = grid_foot_xlarge;
            } else {
                foot_id = grid_foot_normal;
            }
            footView = mInflater.inflate(foot_id, parent, false);
        }
        footView.setTag(viewHolder);
        return footView;
    }

    public class FooterHolder {
        TextView tv;
        ImageView addBg;
    }

    /**
     * 设置列表书籍的图片的长宽，高：宽=1.35:1
     */
    private void adjustImgViewWH(ViewHolder viewHolder) {
        // The cast requires the image's parent to be a RelativeLayout; otherwise
        // ClassCastException reaches getView's catch.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.img.getLayoutParams();
        params.width = DensityUtil.dip2px(mContext, LIST_ITEM_IMG_DPVALUE);
        params.height = (int) (params.width * LIST_ITEM_IMG_W_H_RATIO);
        viewHolder.img.setLayoutParams(params);
    }


    /**
     * 统一设置状态标签
     */
    private void setTagIcon(ViewHolder holder, int lastReadFlg, boolean isList) {

        // Grid mode hides the new-state dot first so that a reused row does not keep it; only
        // YELLOW_FLAG shows it again.
        if (!isList) {
            holder.newStateCircle.setVisibility(View.GONE);
        }

        // iconId holds a string resource in list mode and a drawable in grid mode; -1 means no tag
        // is shown.
        int iconId = -1;
        // This colour applies to every tag except YELLOW_FLAG in list mode and RECOMMEND_FLAG,
        // which switch to the new-type colour.
        int textId = R.color.shelf_list_item_localtype;/**列表模式中TextView 统一设置文字颜色*/
        switch (lastReadFlg) {//0:最新   1:离线   2:本地   3:隐藏   4:第三方   5:推荐
            case YELLOW_FLAG:
                if (isList) {//列表模式
                    iconId = R.string.shelf_book_status_new;
                    textId = R.color.shelf_list_item_newtype;
                } else {//网格模式
                    holder.newStateCircle.setVisibility(View.VISIBLE);
                }
                break;
            case OFFLINE_FLAG:
                iconId = isList ? R.string.shelf_book_status_offline : R.drawable.shelf_lable_download;
                break;
            case LOCAL_FLAG:
                iconId = isList ? R.string.shelf_book_status_local : R.drawable.shelf_lable_local;
                break;
            case THIRD_PATRT_FLAG:
                iconId = isList ? R.string.shelf_book_status_third : R.drawable.shelf_lable_third;
                break;
            case RECOMMEND_FLAG:
                iconId = isList ? R.string.shelf_book_status_recommend : R.drawable.shelf_lable_recommend;
                textId = R.color.shelf_list_item_newtype;
                break;
        }

        // List mode shows a coloured text label; grid mode shows an image label.
        if (isList) {
            if (iconId != -1) {
                holder.updateTvTag.setText(iconId);
                holder.updateTvTag.setVisibility(View.VISIBLE);
                holder.updateTvTag.setTextColor(mContext.getResources().getColor(textId));
            } else {
                holder.updateTvTag.setVisibility(View.GONE);
            }
        } else {
            if (iconId != -1) {
                holder.updateTag.setVisibility(View.VISIBLE);
                holder.updateTag.setImageResource(iconId);
            } else {
                holder.updateTag.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads three bits of item.type: 1 (cloud), 2 (update) and 0x10 (last read). Checks run in
     * priority order: cprs 3, then cloud+update, then cloud+last-read, then last-read with cprs 2,
     * then the isCloud fallback. For example, type 0x13 with cprs 0 has both the update and
     * last-read bits but matches cloud+update first, so it gets YELLOW_FLAG.
     */
    private void setUpdateTag(BookUrl book, ListItem item, ViewHolder holder, boolean isList) {

        int cloudFlg = item.type & 1;
        int lastReadFlag = item.type & 0x10;
        int updateFlag = item.type & 2;
        //第三方强制更新的标签
        if (book.cprs == 3) {
            setTagIcon(holder, THIRD_PATRT_FLAG, isList);
            return;
        } else {
            if ((cloudFlg != 0) && (updateFlag != 0) && (book.cprs != 2)) {
                setTagIcon(holder, YELLOW_FLAG, isList);
                return;
            } else {
                if ((cloudFlg != 0) && (lastReadFlag != 0) && (book.cprs != 2)) {//这里判断文件不太准确
                    setTagIcon(holder, OFFLINE_FLAG, isList);
                    return;
                } else {
                    if ((lastReadFlag != 0) && (book.cprs == 2)) {//本地+书虫
                        setTagIcon(holder, LOCAL_FLAG, isList);
                        return;
                    } else {//LOCAL_FLAG:本地目录
                        if (!item.isCloud) {
                            setTagIcon(holder, LOCAL_FLAG, isList);
                        } else {
                            // A cloud book that matches no earlier rule gets GONE_FLAG, which
                            // hides the tag.
                            setTagIcon(holder, GONE_FLAG, isList);
                        }
                    }
                }
            }
        }

    }

    /**
     * Binds a book that is not from the cloud. List mode writes fixed description text, forces the
     * local label over whatever setUpdateTag set, and builds the status from the formatted
     * last-read date plus the last-read position's content when present. A ParseException leaves
     * the status empty.
     */
    private void setLocalStatus(BookUrl book, ViewHolder holder, String extName) {

        StringBuilder sbStatus = new StringBuilder("");

        if (isList) {
            holder.desc.setText("本地书籍" + "  " + "无章节信息");
            holder.updateTvTag.setTextColor(mContext.getResources().getColor(R.color.shelf_list_item_localtype));/**列表模式中TextView 统一设置文字颜色*/
            holder.updateTvTag.setText(R.string.shelf_book_status_local);
            holder.updateTvTag.setVisibility(View.VISIBLE);
            if (StringUtil.isEmpty(book.lastReadDate)) {
                sbStatus.append("尚未阅读");
            } else {
                try {
                    if ((book.lastReadBmc == null) || StringUtil.isEmpty(book.lastReadBmc.content.toString())) {
                        sbStatus.append(StringUtil.format(book.formatter.parse(book.lastReadDate))).append(" 阅读过");
                    } else {
                        sbStatus.append(StringUtil.format(book.formatter.parse(book.lastReadDate))).append(" 阅读至").append(book.lastReadBmc.content.toString());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Grid mode treats percent as a fraction: 0.256 becomes 25.6 and shows as "已读25.6%";
            // zero or negative shows "尚未阅读".
            if (StringUtil.isEmpty(book.lastReadDate)) {
                sbStatus.append("尚未阅读");
            } else if ((book.lastReadBmc != null) && (book.lastReadBmc.percent > 0)) {
                sbStatus.append("已读").append(String.format("%.1f%%", book.lastReadBmc.percent * 100));
            } else {
                sbStatus.append("尚未阅读");
            }
        }
        holder.status.setText(sbStatus.toString());

        // The extension is shown upper-cased as a badge, so "txt" displays "TXT"; an empty one
        // hides the badge.
        if (!StringUtil.isEmpty(extName)) {
            holder.tvLocalBookType.setVisibility(View.VISIBLE);
            holder.tvLocalBookType.setText(extName.toUpperCase());
        } else {
            holder.tvLocalBookType.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a cloud book from the BookNetMark stored for the current user and netBookId; with no
     * mark, nothing on the row is updated. The chapter count comes from temp.vct, or from
     * StorageService when vct is empty. A non-numeric vct or oid throws NumberFormatException,
     * which the ParseException catch here does not handle, so it reaches getView's catch.
     */
    private void setCloudStatus(BookUrl book, ViewHolder holder) {
        String time;
        String lastReadDate = null;
        String userId = ApplicationInfo.nbsApi.getUserName();
        BookNetMark temp = StorageService.instance().getBookNetMark(userId, book.netBookId);
        try {
            if (temp != null) {
                StringBuilder sbLastDesc = new StringBuilder();
                holder.tvLocalBookType.setVisibility(View.GONE);
                if (isList) {
                    int volumCount;
                    if (StringUtil.isEmpty(temp.vct)) {
                        volumCount = StorageService.startService(mContext).getChapterCounts((int) temp.book_identity, userId);
                    } else {
                        volumCount = Integer.parseInt(temp.vct);
                    }
                    String cprs = temp.es;
                    // A null es or "e" takes the finished branch, and any other value takes the
                    // serialised branch; in both, cprs 2 shows the total and local chapter counts
                    // instead.
                    if (cprs == null || cprs.equals("e")) {
                        if (temp.cprs == 2) {
                            sbLastDesc.append("总章节" + volumCount + "章").append("   ")
                                    .append("本地已有" + temp.downCount + "章   ");
                            holder.desc.setText(sbLastDesc.toString());

                        } else {
                            sbLastDesc.append("已完结：").append("共计" + volumCount + "章 ");
                            holder.desc.setText(sbLastDesc.toString());
                        }
                    } else {//连载
                        try {
                            if (temp.cprs == 2) {
                                sbLastDesc.append("总章节" + volumCount + "章").append("   ")
                                        .append("本地已有" + temp.downCount + "章   ");
                                holder.desc.setText(sbLastDesc.toString());

                            } else {
                                // The update time is parsed with the book's formatter, passed
                                // through getLocalToGMT and formatted; any failure is printed by
                                // the inner catch and the description is left unchanged.
                                time = StringUtil.format(StringUtil.getLocalToGMT(book.formatter.parse(temp.volume_update_time)));
                                sbLastDesc.append(time).append("更新：").append("第" + volumCount + "章 ");
                                holder.desc.setText(sbLastDesc.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A download in progress for this book, keyed by its netBookId as a string, shows
                // its progress and replaces the status text.
                DownStepInfo downInfo = ChapterDownloadUtil.getDownLoadingInfo(String.valueOf(book.netBookId));
                if (downInfo != null) {
                    if (isList) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setMax(downInfo.maxProgress);
                        holder.progressBar.setProgress(downInfo.progress);
                    } else {
                        holder.progressBarInGrid.setVisibility(View.VISIBLE);
                        holder.progressBarInGrid.setMax(downInfo.maxProgress);
                        holder.progressBarInGrid.setProgress(downInfo.progress);
                    }
                    holder.status.setText("图书下载中...");
                } else {
                    if (isList) {
                        holder.progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        holder.progressBarInGrid.setVisibility(View.INVISIBLE);
                    }
                    if (StringUtil.isEmpty(book.lastReadDate)) {
                        holder.status.setText("尚未阅读");
                    } else {

                        lastReadDate = book.lastReadDate;
                        time = StringUtil.format(book.formatter.parse(lastReadDate));
                        if (temp.oid != null) {
                            // oid is read as a zero-based chapter index and shown one higher: oid
                            // "4" gives "已读5章" in grid mode. A null oid leaves the status
                            // unchanged.
                            int readChapter = Integer.parseInt(temp.oid);
                            if ((readChapter == 0) && ((book.lastReadBmc == null) || StringUtil.isEmpty(book.lastReadBmc.content.toString()))) {
                                holder.status.setText("尚未阅读");
                            } else {
                                readChapter = readChapter + 1;
                                String albumRead = time + "  阅读至" + readChapter + "章";
                                String gridStateString = "已读" + readChapter + "章";
                                albumRead = isList ? albumRead : gridStateString;
                                holder.status.setText(albumRead);
                            }
                        }
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are recycled by getItemViewType, so its result must match the itemType branch here;
     * otherwise a holder of the wrong class reaches the cast and the exception is printed.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ListItem data;
        try {
            data = mDatas.get(position);
            if (data != null) {
                // The layout is chosen from data.itemType: 0 is a book, 1 is the footer, anything
                // else is the header, as in getItemViewType.
                int type = data.itemType;
                // A new view is bound while it is built; the footer needs no binding.
                if (convertView == null) {
                    if (type == 0) {
                        convertView = getMiddleView(parent, data);
                    } else if (type == LISTVIEW_FOOTER_LAYOUT) {
                        convertView = getFooterView(parent);
                    } else {
                        convertView = getHeaderView(parent);
                    }
                } else {
                    if (type == 0) {
                        holder = (ViewHolder) convertView.getTag();
                        // After setIsList, a recycled row from the other mode is rebuilt. The new
                        // row is already bound by getMiddleView and is bound again just below.
                        if (holder.isList != isList) {
                            convertView = getMiddleView(parent, data);
                            holder = (ViewHolder) convertView.getTag();
                        }
                        setMiddleData(data, holder);
                    } else if (type == LISTVIEW_FOOTER_LAYOUT) {
                        holder = (ViewHolder) convertView.getTag();
                        if (holder.isList != isList) {
                            convertView = getFooterView(parent);
                            holder = (ViewHolder) convertView.getTag();
                        }
                    } else {
                        HeaderHolder headHolder = (HeaderHolder) convertView.getTag();
                        if (headHolder.isList != isList) {
                            convertView = getHeaderView(parent);
                            headHolder = (HeaderHolder) convertView.getTag();
                        }
                        setHeaderData(headHolder);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After an exception this returns convertView as it stood, which is null if the failure
        // came before a new view was built.
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public static void setUIlistener(UIListener l) {
        uiListener = l;
    }

    /**
     * Passes the shared static userInfo, which may still be null.
     */
    protected void refreshVip() {
        if (ValueUtil.isNotEmpty(uiListener)) {
            uiListener.notifyUI(userInfo);
        }
    }

    /**
     * Created once and reused on later updateUserInfoStatus calls.
     */
    UserProfileManageService.ProfileChangedListener mProfileChangedListener = null;

    /**
     * Only changes the flag; rows are rebuilt in getView when their holder's isList differs, which
     * happens when the view next redraws its rows.
     */
    public void setIsList(boolean isList) {
        this.isList = isList;
    }

    /**
     * Does nothing without a current profile. Otherwise it registers the listener, then either
     * starts a profile update, whose result arrives through onChaged, or caches the current
     * profile if none is cached yet, and notifies the listener right away with whatever userInfo
     * holds.
     */
    public void updateUserInfoStatus() {
        if (UserProfileManageService.currentUserProfile() != null) {
            if (mProfileChangedListener == null) {
                mProfileChangedListener = new UserProfileManageService.ProfileChangedListener() {

                    @Override
                    public void onChaged(NBSUserInfo newUserInfo) {
                        // Writes the static field, so the new profile is visible to every adapter
                        // instance.
                        userInfo = newUserInfo;
                        refreshVip();
                    }
                };
            }
            UserProfileManageService.currentUserProfile().setProfileChangedListener(mProfileChangedListener);

            if (UserProfileManageService.currentUserProfile().checkStatus(mContext)) {
                UserProfileManageService.updateProfile(mContext, false);
            } else {
                if (userInfo == null) {
                    userInfo = UserProfileManageService.currentUserProfile().getCurrentProfile();
                }
            }

            refreshVip();
        }
    }

}
