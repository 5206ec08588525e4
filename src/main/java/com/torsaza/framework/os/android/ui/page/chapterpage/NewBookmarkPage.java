/*
 * Lists the open document's bookmarks and lets the user add, open, delete or clear them, showing a
 * placeholder when there are none. setInputParam must run first: it stores the list, the bookmark
 * to add and the file length, inflates the layout and binds the adapter. Each change edits bms,
 * saves through ApplicationInfo.doc, takes the document's reloaded list back into bms and
 * refreshes the view. ListAdapter reads the bms field directly, so it follows that replacement. A
 * tap stores selBmc and calls the chapter listener, and setResult then reports the choice and
 * whether anything was modified.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ITextDocument;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.DialogUtils;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class NewBookmarkPage extends LinearLayout implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Result codes from setResult: MARK_CANCEL when nothing was chosen or changed, MARK_OK
     * otherwise.
     */
    public static final int MARK_CANCEL = 100;
    public static final int MARK_OK = 200;

    public static final String OUTPUT_PARAM_CHOOSE = "OP_CHOOSE";
    public static final String OUTPUT_PARAM_BMS = "OP_BOOKMARS";

    /**
     * Bookmark picked by a tap; long-press handling also sets it and then clears it once the
     * dialog reports an option.
     */
    protected BookmarkWithContent selBmc;
    /**
     * Bookmark appended when the user adds one, as supplied to setInputParam.
     */
    private BookmarkWithContent curBmc;
    /**
     * Set by any add, delete or clear; it makes setResult return MARK_OK even when no bookmark was
     * chosen.
     */
    protected boolean isModified = false;
    /**
     * Document length, used as the denominator of each row's percentage.
     */
    protected long fileLen;
    // 判断是否是网络书籍
    private boolean isOnlineBook;

    private ArrayList<BookmarkWithContent> bms;
    private RelativeLayout rl_noMark;
    private ListView listView;
    private ListAdapter adapter;
    private OnChapterListener chapterListener;
    private Context mContext;

    public NewBookmarkPage(Context context, AttributeSet atts) {
        super(context, atts);
        mContext = context;
    }

    public void setOnChapeterListener(OnChapterListener listener) {
        chapterListener = listener;
    }

    public NewBookmarkPage(Context context) {
        this(context, null);
    }

    public void setInputParam(ArrayList<BookmarkWithContent> bm, BookmarkWithContent curBm, long fileLength,
            boolean isOnlineBook) {
        bms = bm;
        curBmc = curBm;
        this.fileLen = fileLength;
        this.isOnlineBook = isOnlineBook;
        initUI();
        // 设置adapter
        setAdapter();
    }

    private void initUI() {
        String infServie = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(infServie);
        View contentView = layoutInflater.inflate(R.layout.chapter_bookmark_new, this, true);
        setOrientation(VERTICAL);
        rl_noMark = (RelativeLayout) contentView.findViewById(R.id.rl_no_mark);
        // The placeholder doubles as the add button and starts onAddBookmark.
        rl_noMark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddBookmark();
            }
        });
        listView = (ListView) contentView.findViewById(R.id.lv_mark_list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    /**
     * A null or empty list hides the ListView and shows the placeholder; the adapter is created on
     * the first non-empty call and only notified after that.
     */
    private void setAdapter() {
        if (ValueUtil.isListEmpty(bms)) {
            listView.setVisibility(GONE);
            rl_noMark.setVisibility(VISIBLE);
        } else {
            listView.setVisibility(VISIBLE);
            rl_noMark.setVisibility(GONE);
            if (adapter == null) {
                adapter = new ListAdapter();
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The bookmark is added directly unless the book is online and isExistCloud returns false. In
     * that case the add-to-shelf dialog runs first. On confirmation with a network, the callback
     * fetches the online resource and adds the book to the cloud shelf. Only a result of "1" then
     * adds the bookmark and refreshes the shelf page; cancelling, no network, a null resource or
     * any other result leaves the list unchanged.
     */
    private void onAddBookmark() {
        if (isOnlineBook && !isExistCloud()) { // 添加的同时，添加到云书架
            NBSApiCallback callback = new NBSApiCallback() {

                @Override
                public void onFinished(Object result) {
                    final OnlineResource resource = getOnlineResource();
                    if (isOnlineBook && resource != null) {
                        NBSApiCallback callback1 = new NBSApiCallback() {

                            @Override
                            public void onFinished(Object result) {
                                if ("1".equals(result)) {
                                    addBookMark();
                                    if (ApplicationInfo.nbookShelfPage != null) {
                                        ApplicationInfo.nbookShelfPage.refresh();
                                    }
                                }
                            }
                        };

                        // The current login state is passed as addCloudBook's isUpdate flag.
                        boolean isUpdate = ApplicationInfo.nbsApi.isLogin();
                        SyncUtil.addCloudBook(getBookUrl(), resource, mContext, isUpdate, callback1);
                    }
                }
            };
            addBookshelfDlg(callback);
        } else {
            addBookMark();
        }
    }

    /**
     * OK without a network only shows a toast. OK with a network shows the success toast and then
     * runs callback with null, and Cancel does nothing.
     */
    public void addBookshelfDlg(final NBSApiCallback callback) {
        String detail = mContext.getString(R.string.dlg_add_to_shelf_info);
        UIFactory.DlalogClickListener listener = new UIFactory.DlalogClickListener() {

            @Override
            public void onClickOk() {
                if (!AndroidHardware.networkIsAvailable(mContext)) {
                    ToastHelper.show(mContext, R.string.sofeware_page_notfound_net);
                } else {
                    ToastHelper.show(mContext, R.string.collect_to_shelf_success);
                    if (callback != null) {
                        callback.onFinished(null);
                    }
                }
            }

            @Override
            public void onClickCancel() {
            }
        };
        UIFactory.showAddBookDlg(mContext, detail, listener);
    }

    /**
     * Needs both the list and curBmc. It stamps the current time on curBmc before appending, so
     * the row shows when it was added; each call appends that same object.
     */
    private void addBookMark() {
        if (bms != null && curBmc != null) {
            curBmc.mTime = System.currentTimeMillis();
            bms.add(curBmc);
            isModified = true;
            saveBookMarks();
            // 重新设置adapter
            setAdapter();
        }
    }

    // 保存书签
    private void saveBookMarks() {
        // The saved list is read back from the document into bms, so later edits and the adapter
        // work on whatever list the document returns.
        if (ApplicationInfo.doc != null && bms != null) {
            ApplicationInfo.doc.saveBookmarks(isOnlineBook);
            bms = (ArrayList) ApplicationInfo.doc.getBookmarks();
        }
    }

    /**
     * Casts the open document to ITextDocument and its text file to KJTextFileKot; it is reached
     * only from the online-book branch of onAddBookmark.
     */
    private OnlineResource getOnlineResource() {
        KJTextFileKot kotFile = (KJTextFileKot) ((ITextDocument) ApplicationInfo.doc).getITextFile();
        OnlineResource res = kotFile.getOnlineResource();
        return res;
    }

    /**
     * True when the book is in the cloud history or ChargeCenter.isFirstReadOnlineBook is false;
     * only an unknown book on a first online read returns false and brings up the shelf dialog.
     */
    private boolean isExistCloud() {
        BookUrl url = getBookUrl();
        BookUrl oldUrl = null;
        if (ApplicationInfo.cloudHistory != null) {
            oldUrl = ApplicationInfo.cloudHistory.find(url);
        }
        boolean isExistCloud = oldUrl != null ? true : false;
        return isExistCloud || !ChargeCenter.isFirstReadOnlineBook ? true : false;
    }

    /**
     * Returns null with no document or an empty path; otherwise builds a BookUrl from the full
     * path, carrying the document's current bookmark as lastReadBmc.
     */
    private BookUrl getBookUrl() {
        BookUrl url = null;
        if (ApplicationInfo.doc != null) {
            String fullPath = (String) ApplicationInfo.doc.getFullPath();
            if (!ValueUtil.isStrEmpty(fullPath)) {
                url = new BookUrl(fullPath);
                url.lastReadBmc = ApplicationInfo.doc.getBookmark();
                url.initTime();
            }
        }
        return url;
    }

    /**
     * A chosen bookmark is stored under OP_CHOOSE. Any modification stores the OP_BOOKMARS key
     * with a null value and forces MARK_OK, so deleting a mark and leaving gives MARK_OK with only
     * that key present.
     */
    public int setResult(Bundle backBundle) {
        int resultCode = MARK_CANCEL;
        if (selBmc != null) {
            backBundle.putSerializable(OUTPUT_PARAM_CHOOSE, selBmc);
            resultCode = MARK_OK;
        }
        if (isModified) {
            backBundle.putSerializable(OUTPUT_PARAM_BMS, null);
            resultCode = MARK_OK;
        }
        return resultCode;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListAdapter renders bms in order, so the row position indexes it directly.
        if (bms != null && position >= 0 && position < bms.size()) {
            selBmc = bms.get(position);
            chapterListener.onFinish();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // 显示删除界面
        if (bms != null && position >= 0 && position < bms.size()) {
            // The pressed mark is kept in selBmc so the dialog callback knows which entry to
            // delete.
            selBmc = bms.get(position);
            DialogUtils.showManagerBookMarkDialog(mContext, new UIListener() {
                @Override
                public void notifyUI(Object... object) {
                    // The callback passes the id of the tapped option: delete removes only the
                    // pressed mark, empty clears them all, and each path saves and refreshes.
                    // selBmc is reset after every option, so a long press never leaves a selection
                    // for setResult.
                    int clickId = (Integer) object[0];
                    if (clickId == R.id.tv_delete) {
                        if (selBmc != null) {
                            bms.remove(selBmc);
                            isModified = true;
                            saveBookMarks();
                            setAdapter();
                        }
                    } else if (clickId == R.id.tv_empty) {
                        bms.clear();
                        isModified = true;
                        saveBookMarks();
                        setAdapter();
                    }
                    // 清空上次选中记录
                    selBmc = null;
                }
            });
        }
        // Returning true consumes the long press, so the list does not also deliver it as an
        // ordinary click.
        return true;
    }

    /**
     * Reads the bms field on each call rather than holding its own copy, so it keeps working after
     * saveBookMarks replaces the list.
     */
    class ListAdapter extends BaseAdapter {

        LayoutInflater inflater = LayoutInflater.from(mContext);

        @Override
        public int getCount() {
            return bms == null ? 0 : bms.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a new row caches its three TextViews in a ViewHolder tag so that
            // reused rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chapter_bookmark_new_item, null);
                viewHolder = new ViewHolder();
                viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_bookmark_content);
                viewHolder.tv_persent = (TextView) convertView.findViewById(R.id.tv_bookmark_persent);
                viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_bookmark_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            BookmarkWithContent mark = bms.get(position);
            String percent = "0%";
            // The product is computed in long and divided as integers, so the percentage is whole
            // before formatting; txtPos 2550 with length 10000 gives 25 and shows "25%". A
            // non-positive length shows "0%".
            if (fileLen > 0) {
                percent = new DecimalFormat("#.#").format(mark.txtPos * 100L / fileLen) + "%";
            }
            viewHolder.tv_content.setText(mark.content);
            viewHolder.tv_time.setText(StringUtil.getTimeString(mark.mTime));
            // When the mark has a chapter name, it is shown before the percentage with a space
            // between them.
            viewHolder.tv_persent.setText(TextUtils.isEmpty(mark.mChapterName) ? percent : mark.mChapterName + " "
                    + percent);
            return convertView;
        }

    }

    /**
     * Holds a row's views so that getView can find them through the row's tag.
     */
    private static class ViewHolder {
        TextView tv_content;
        TextView tv_persent;
        TextView tv_time;
    }
}
