/*
 * Shows the chapter list of a locally stored book as bookmarks, highlights the chapter that holds
 * the current reading position, and hands back the chapter the user taps. setInputParam stores the
 * bookmarks and position. loadDatas then finds the highlighted index and fills MyAdapter, which
 * reads mBms and selIndex directly. For an editable book, a drop list of five split modes
 * regenerates the chapters: onChapterSelect picks a suffix character, a background thread searches
 * the file, and the handler swaps in the new list and reloads. A tap stores selBmc, which
 * setResult later puts into the result bundle.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.ArrayList;

public class NewLocalChapterPage extends NewChapterPage {
    private Context mContext;

    public NewLocalChapterPage(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * The constructor has built the views; loadDatas reads curReadPos, so the position must be
     * stored before loading. Pull-to-refresh is disabled because local chapters have no remote
     * source to reload.
     */
    public void setInputParam(final ArrayList<BookmarkWithContent> bm, boolean readOnly, long curPos, String file, String fullPath) {//初始化各参数
        mBms = bm;
        this.isReadOnly = readOnly;
        this.file = file;
        this.fileFullPath = fullPath;
        this.curReadPos = curPos;
        this.listView.setMode(PullToRefreshBase.Mode.DISABLED);
        loadDatas();
        setTitle();
    }

    public static class ViewHolder {
        TextView tv1, tv2;
        LinearLayout layout;
    }

    /**
     * Rebuilds the menu labels in chapterUtils order, then picks the row to highlight. That row is
     * the bookmark whose txtPos is at or before curReadPos while the next one starts after it, or
     * the last bookmark when no other follows. With txtPos 0, 100, 250 and curReadPos 120 the
     * result is 1; with 300 it is 2. selIndex is not reset here, so with curReadPos -1 or no match
     * it keeps its earlier value.
     */
    @Override
    public void loadDatas() {
        chapterList = new ArrayList<>();
        for (int i = 0; i < chapterUtils.length; i++) {
            chapterList.add(String.valueOf(mContext.getResources().getString(chapterUtils[i])));
        }
        if (mBms != null) {
            for (int position = 0; position < mBms.size(); position++) {
                BookmarkWithContent mark = mBms.get(position);
                if (curReadPos >= 0 && mark.txtPos <= curReadPos) {
                    BookmarkWithContent nextMark = null;
                    if (position + 1 < mBms.size()) {
                        nextMark = mBms.get(position + 1);
                    }
                    if (nextMark != null && nextMark.txtPos > curReadPos) {
                        selIndex = position;
                        break;
                    } else if (nextMark == null) {
                        selIndex = mBms.size() - 1;
                        break;
                    }
                }
            }
        }
        setAdapter();
    }

    /**
     * The adapter is created and attached once; later calls only notify it, since it reads mBms
     * and selIndex live. Both paths then pass the recomputed row, possibly -1, to
     * setSelectionItem.
     */
    protected void setAdapter() {
        if (adapter == null) {
            adapter = new MyAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        setSelectionItem(selIndex);
    }

    protected void setTitle() {
        setChapterCount();
        setDropListData(chapterList, "", -1, true);
    }

    /**
     * chapCount changes only when mBms has items, so a null or empty list keeps the earlier count,
     * which starts at 0.
     */
    private void setChapterCount() {
        String format = mContext.getString(R.string.chapter_dlg_title);
        if (ValueUtil.isListNotEmpty(mBms)) {
            chapCount = mBms.size();
        }
        String title = String.format(format, chapCount);
        setChapterCount(title);
    }

    protected String file;
    protected String fileFullPath;
    protected boolean isReadOnly = true;
    protected ArrayList<BookmarkWithContent> mBms;
    protected ProgressDialog msgDlg, msgDlg2;
    protected long curReadPos = -1;
    protected BookmarkWithContent selBmc;
    private int chapCount;
    /**
     * Order matters: loadDatas builds chapterList from these ids in this order, and
     * onChapterSelect maps a drop-list index back to an id, so index 2 yields the section item.
     */
    private int[] chapterUtils = {R.string.chapter_dlg_menu_item_gen_by_volume, R.string.chapter_dlg_menu_item_gen_by_chapter, R.string.chapter_dlg_menu_item_gen_by_section, R.string.chapter_dlg_menu_item_gen_by_part,
            R.string.chapter_dlg_menu_item_gen_by_jie};
    private MyAdapter adapter;
    private ArrayList<String> chapterList;
    /**
     * -1 means no row is highlighted; the handler resets it before each reload.
     */
    private int selIndex = -1;

    /**
     * Does nothing for a read-only book. Each known id maps to the suffix searched after the fixed
     * prefix '第', and an unknown id falls back to the volume suffix. The dialog shown here is
     * dismissed by the handler once the thread posts its result.
     */
    public void onMenuCmd(int cmdId) {
        if (!isReadOnly) {
            char postFix;
            if (cmdId == R.string.chapter_dlg_menu_item_gen_by_volume) {
                postFix = '卷';
            } else if (cmdId == R.string.chapter_dlg_menu_item_gen_by_chapter) {
                postFix = '章';
            } else if (cmdId == R.string.chapter_dlg_menu_item_gen_by_section) {
                postFix = '回';
            } else if (cmdId == R.string.chapter_dlg_menu_item_gen_by_part) {
                postFix = '集';
            } else if (cmdId == R.string.chapter_dlg_menu_item_gen_by_jie) {
                postFix = '节';
            } else {
                postFix = '卷';
            }
            msgDlg = ProgressDialog.show(mContext, null, mContext.getString(R.string.tips_wait_for_generate_chapter), true, false);

            final char c = (char) postFix;
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The new list is handed to the handler, which replaces mBms on the UI
                        // thread. The result is also stored on the open document and saved so it
                        // persists.
                        ArrayList<BookmarkWithContent> found = (ArrayList<BookmarkWithContent>) KJViewer.findAllChapter(StorageService.instance(), file, '第', c);
                        if (ApplicationInfo.doc != null) {
                            ApplicationInfo.doc.setChapters(found);
                            ApplicationInfo.doc.saveChapters();
                        }
                        handler.obtainMessage(1, found).sendToTarget();
                    } catch (Error e) {
                        handler.sendEmptyMessage(0);
                    }
                }
            }.start();
        }
    }

    /**
     * Built with the no-argument constructor, so messages run on the Looper of the thread that
     * created the page, where mBms and the adapter are changed. Message 1 carries the new list and
     * message 0 signals failure. Both dismiss the dialog, recount, clear the selection and reload.
     * A message arriving while msgDlg is null is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msgDlg != null) {
                msgDlg.dismiss();
                if (msg.what == 1) {
                    mBms = (ArrayList<BookmarkWithContent>) msg.obj;
                }
                setChapterCount();
                selIndex = -1;
                loadDatas();
                if (msg.what == 0) {
                    ToastHelper.show(mContext, R.string.tips_generate_chapter_failed);//生成目录失败
                }
            }
        }
    };


    class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mBms == null ? 0 : mBms.size();
        }

        @Override
        public Object getItem(int position) {
            return (mBms != null && mBms.size() > position) ? mBms.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.chapter_page_new_item, parent, false);
                holder.tv1 = (TextView) convertView.findViewById(R.id.tv_chapter_name);
                holder.tv2 = (TextView) convertView.findViewById(R.id.tv_chapter_state);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BookmarkWithContent mark = mBms.get(position);
            String title = mark.content.toString();
            // Both branches set the text color and the background, because a recycled view would
            // otherwise keep the previous row's look.
            if (position == selIndex) {
                holder.tv1.setText(Html.fromHtml("<font color=#56768F>" + title + "</font>"));
                holder.layout.setBackgroundResource(R.color.chapter_light_background);
            } else {
                holder.tv1.setText(Html.fromHtml("<font color=#999999>" + title + "</font>"));
                holder.layout.setBackgroundResource(R.drawable.chapter_page_new_item_selector);
            }
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Positions include header views. When any header exists, one is subtracted, so with one
        // header a tap at 3 picks bookmark 2, and a tap on the header at 0 picks bookmark 0.
        // selBmc is set before onFinish so that setResult can read it.
        int count = listView.getRefreshableView().getHeaderViewsCount();
        if (count > 0) {
            if (position > 0) {
                position--;
            }
        }
        if (position >= 0 && mBms != null) {
            selBmc = mBms.get(position);
            if (chapterListener != null) {
                chapterListener.onFinish();
            }
        }
    }

    @Override
    public void onChapterSelect(int index) {
        int cmd = chapterUtils[index];
        onMenuCmd(cmd);
    }

    /**
     * 设置返回的数据
     * @param backBundle
     * @return
     */
    @Override
    public int setResult(Bundle backBundle) {
        // 0 and -1 match Activity.RESULT_CANCELED and RESULT_OK; the bookmark goes under OP_CHOOSE
        // only when a row was chosen.
        int resultCode = 0;
        if (selBmc != null) {
            backBundle.putSerializable("OP_CHOOSE", selBmc);
            resultCode = -1;
        }
        return resultCode;
    }
}
