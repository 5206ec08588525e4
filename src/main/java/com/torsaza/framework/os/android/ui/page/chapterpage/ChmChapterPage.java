/*
 * Shows a document's chapter entries either as a flat numbered list or as a collapsible tree, and
 * records which leaf entry the user picks. setInputParam stores the entries, finds the index of
 * the current entry and builds the view. parseChapter picks flat mode when every non-null entry
 * shares the first entry's nodeLevel; otherwise the tree mode uses TreeListAdapter. In tree mode,
 * tapping a non-leaf entry expands or collapses it, and tapping a leaf stores selFile and calls
 * the chapter listener; setResult then passes selFile back in a Bundle. The tree needs entries in
 * depth-first order, with each child after its parent and at a larger nodeLevel.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.page.IHomeScreenPage;
import com.torsaza.framework.os.android.ui.uicontrols.BookMultiList;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class ChmChapterPage extends BookMultiList implements AdapterView.OnItemClickListener, IHomeScreenPage {
    /**
     * Bundle key under which setResult stores the chosen entry.
     */
    public static final String OUTPUT_PARAM_CHOOSE = "OP_CHOOSE";
    private OnChapterListener chapterListener;
    protected ArrayList<InnerFileInfo> files;
    protected InnerFileInfo selFile;
    /**
     * Index into files of the entry matching the current one, or -1 when no match is found; in
     * flat mode that row is checked and selected.
     */
    protected int curSelIndex;
    private String stitle;
    private TreeListAdapter adapter = null;
    private boolean isListMode = true;
    private Context mContext;

    public ChmChapterPage(Context context) {
        super(context);
        mContext = context;
    }

    public ChmChapterPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Scans from the end of ifs toward the start, skipping null entries and empty paths, and
     * compares innerFilePath case-insensitively. The loop counter itself becomes the result: a
     * break leaves it at the match, and running out leaves it at -1. For example, three entries
     * with no match step through 2, 1 and 0, then end at -1; a null ifs also gives -1. When curIf
     * is null, curSelIndex keeps its previous value, and the view is built in every case.
     */
    public void setInputParam(ArrayList<InnerFileInfo> ifs, InnerFileInfo curIf) {
        try {
            files = ifs;
            if (curIf != null) {
                int i = ifs == null ? 0 : ifs.size();
                for (; --i >= 0; ) {
                    InnerFileInfo tmpInf = ifs.get(i);
                    if (tmpInf == null)
                        continue;
                    if (StringUtil.isEmpty(tmpInf.innerFilePath)) {
                        continue;
                    }
                    if (curIf.innerFilePath.equalsIgnoreCase(tmpInf.innerFilePath)) {
                        break;
                    }
                }
                curSelIndex = i;
            }
        } catch (Error e) {

        }
        initContentView();
    }

    public void setOnChapeterListener(OnChapterListener listener) {
        chapterListener = listener;

    }

    /**
     * Returns 0 and leaves the Bundle untouched while nothing has been chosen; once a leaf was
     * tapped it stores that entry under OP_CHOOSE and returns Activity.RESULT_OK.
     */
    public int setResult(Bundle backBundle) {
        int resultCode = 0;
        if (selFile != null) {
            backBundle.putSerializable(OUTPUT_PARAM_CHOOSE, selFile);
            resultCode = Activity.RESULT_OK;
        }
        return resultCode;
    }

    protected void initContentView() {
        setOnItemClickListener(this);
        initList();
    }

    public String getTitle() {
        return stitle;
    }

    /**
     * Sets isListMode to true only when each non-null entry after the first has the first entry's
     * nodeLevel. Levels 1,1,1 give flat mode and levels 1,2,1 give tree mode; with no entries the
     * mode is left unchanged.
     */
    private void parseChapter() {
        if (files == null || files.size() <= 0) {
            return;
        }
        short level = files.get(0).nodeLevel;
        int cnt = files.size();
        boolean isDoubleLevel = true;
        for (int i = 1; i < cnt; i++) {
            InnerFileInfo inf = files.get(i);
            if (inf == null) {
                continue;
            }
            if (inf.nodeLevel != level) {
                isDoubleLevel = false;
                break;
            }
        }
        isListMode = isDoubleLevel;
    }

    protected void initList() {
        parseChapter();
        if (isListMode) {
            Iterator<InnerFileInfo> iter = files.iterator();
            ListDataModel llm = new ListDataModel();
            // The counter also advances past null entries, so each row's 1-based label and its
            // checked test stay aligned with indexes in files; the entry at index 4 shows "5" and
            // is checked when curSelIndex is 4.
            int i = 1;
            while (iter.hasNext()) {
                InnerFileInfo inf = iter.next();
                if (inf != null) {
                    ListItem m1 = new ListItem("", inf.title, null, i + "", curSelIndex == (i - 1), 0, null);
                    llm.add(m1);
                }
                i++;
            }
            initDataModel(llm, 15, 1);
            if (curSelIndex >= 0) {
                setSelectionItem(curSelIndex);
            }
        } else {
            // The adapter is created once and kept, while expansion flags live on the
            // InnerFileInfo objects, so each rebuild recomputes visibility from them.
            if (adapter == null) {
                adapter = new TreeListAdapter(mContext, files);
            }
            adapter.parseVisibility();
            getBookList().getListView().setAdapter(adapter);
        }
        showBookList();
    }

    /**
     * 切换树列表，显示/隐藏子项目录
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // When the list reports an id that differs from the position and is not -1, the id is used
        // as the position.
        if (id != -1 && id != position) {
            position = (int) id;
        }
        // In tree mode the tapped row is a position among visible rows and is mapped back to an
        // index in files; in flat mode the adapter stays null and the position is used directly. A
        // position past the visible rows maps to -1 and the tap is ignored.
        int pos = position;
        if (adapter != null) {
            pos = adapter.getRealPos(position);
        }

        if (pos < 0) {
            return;
        }
        if (files != null) {
            InnerFileInfo inf = files.get(pos);
            if (inf.isLeafNode) {
                selFile = inf;
                if (chapterListener != null) {
                    chapterListener.onFinish();
                }
            } else {
                // toggle receives the visible position rather than pos, because it does the same
                // mapping itself.
                if (adapter != null) {
                    adapter.toggle(position);
                }
            }
        }
    }

    /**
     * Adapter over the full entry list that shows only rows whose isVisible flag is set; isVisible
     * runs parallel to files, and every visible-row position reaches its entry through getRealPos.
     */
    private class TreeListAdapter extends BaseAdapter {
        private Context mContext = null;
        private ArrayList<InnerFileInfo> files;
        private boolean[] isVisible;

        public TreeListAdapter(Context context, ArrayList<InnerFileInfo> files) {
            this.mContext = context;
            this.files = files;
            parseVisibility();
        }

        public int getCount() {
            int count = 0;
            for (int i = 0; i < isVisible.length; i++) {
                if (isVisible[i]) {
                    count++;
                }
            }
            return count;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.ctrl_tree_list_item, parent, false);
            }
            int pos = getRealPos(position);
            if (isVisible[pos]) {
                InnerFileInfo inf = files.get(pos);
                // 用一个空格占位表示第N级
                View viewSpace = convertView.findViewById(R.id.space);
                // Indent depth is nodeLevel minus one, minus one more for leaves, at 15 dp per
                // step; a leaf at level 3 gets one step (15 dp) while a branch at level 3 gets
                // two.
                int space = inf.nodeLevel - 1 - (inf.isLeafNode ? 1 : 0);
                float density = AndroidHardware.getDisplayMetrics((Activity) mContext).density;
                viewSpace.setPadding((int) (space * 15 * density), 0, viewSpace.getPaddingRight(), 0);
                TextView cover = (TextView) convertView.findViewById(R.id.cover);
                TextView title = (TextView) convertView.findViewById(R.id.title);
                title.setTextColor(0xff000000);
                // Leaves show a blank marker, expanded branches "-" and collapsed branches "+",
                // each with its own title color and padding.
                if (inf.isLeafNode) {
                    cover.setText(" ");
                    convertView.setBackgroundColor(0xffffffff);
                    title.setTextColor(0xff999999);
                    title.setPadding((int) (15 * density), 0, 0, 0);
                } else {
                    if (inf.isExpand) {
                        cover.setText("-");
                        cover.setTextColor(0xffd74738);
                        convertView.setBackgroundColor(0xffffffff);
                        title.setTextColor(0xffd74738);
                        title.setPadding((int) (6 * density), 0, 0, 0);
                    } else {
                        cover.setText("+");
                        cover.setTextColor(0xff000000);
                        convertView.setBackgroundColor(0xffffffff);
                        title.setTextColor(0xff333333);
                        title.setPadding((int) (6 * density), 0, 0, 0);
                    }
                }
                TextView name = (TextView) convertView.findViewById(R.id.title);
                name.setText(inf.title);
            }
            return convertView;
        }

        /**
         * 切换树列表
         * 处理流程：
         * 1、获取当前选择项的序号，并由此得到当前选择项
         * 2、已展开则设置为折叠，收缩子项
         * 3、未展开则设置为展开，显示子项
         * 4、并且处理同级项目，如果有同级项目是展开的，则自动折叠
         */
        public void toggle(int position) {
            // The flag is flipped on the entry itself, so the state lasts across visibility
            // rebuilds.
            int pos = getRealPos(position);
            InnerFileInfo curInfo = files.get(pos);
            curInfo.isExpand = !curInfo.isExpand;

            // Climbs back while each earlier entry has a smaller nodeLevel than the node reached
            // so far. For levels 1,2,3 and a toggle at index 2, it moves to index 1 and then index
            // 0. When the preceding entry is at the same or a deeper level, no climb happens and
            // tempNode stays the toggled entry.
            InnerFileInfo tempNode = curInfo;

            // 向上查找连续的上级目录
            for (int i = pos - 1; i >= 0 && files.get(i).nodeLevel < tempNode.nodeLevel; i--) {
                tempNode = files.get(i);
            }

            // Every other expanded entry anywhere in files at that node's level is collapsed,
            // matching by level alone rather than by shared parent.
            if (tempNode != null) {
                Iterator<InnerFileInfo> iterator = files.iterator();
                while (iterator.hasNext()) {
                    InnerFileInfo inf = iterator.next();
                    if (tempNode != inf && tempNode.nodeLevel == inf.nodeLevel) { // 同级节点
                        if (inf.isExpand) { // 展开的节点
                            inf.isExpand = false;
                        }
                    }
                }
            }

            // Visibility is rebuilt before notifying so that getCount and getRealPos reflect the
            // new flags.
            parseVisibility();
            this.notifyDataSetChanged();
        }

        /**
         * Counts set flags to find the index in files of the position-th visible row; with flags
         * true,false,true,true, position 1 gives 2 and position 3 gives -1.
         */
        public int getRealPos(int position) {
            int count = 0;
            for (int i = 0; i < isVisible.length; i++) {
                if (isVisible[i]) {
                    if (position == count) {
                        return i;
                    } else {
                        count++;
                    }
                }
            }
            return -1;
        }

        public void parseVisibility() {
            // The array is sized from files on the first call and reused afterwards, so the entry
            // list's size has to stay fixed once the adapter exists.
            if (isVisible == null) {
                isVisible = new boolean[files.size()];
            }
            boolean[] b = isVisible;
            // colItem holds the latest collapsed branch, and deeper entries after it are hidden.
            // The first entry at its level or shallower clears it and is judged normally; levels 1
            // (collapsed), 2, 3, 1 give true, false, false, true.
            InnerFileInfo colItem = null;
            Iterator<InnerFileInfo> iterator = files.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                InnerFileInfo tenp = iterator.next();
                if (colItem != null) {
                    if (colItem.nodeLevel < tenp.nodeLevel) {
                        b[i] = false; // 不可见
                        i++;
                        continue;
                    }
                    colItem = null;
                }

                b[i] = true; // 可见
                if (!tenp.isExpand) {
                    if (!tenp.isLeafNode) {
                        colItem = tenp;
                    }
                }
                i++;
            }
        }
    }

    /**
     * These IHomeScreenPage callbacks do nothing on this page.
     */
    @Override
    public void showMenu() {

    }

    public void showMenu(Object arg) {

    }

    @Override
    public void onFocus() {

    }

}
