/*
 * Shows the list of files inside an archive and returns the one the user taps. A caller builds the
 * launch Bundle with createInputParam, which serializes the file list and the index of the current
 * entry. parseInputParam reads both back into files and curSelIndex, and onSaveInstanceState
 * writes the same keys so a recreated activity gets the same state. initContentView builds a
 * BookMultiList and fills it from files with curSelIndex marked. A tap stores selFile and
 * finishes, and setResult then puts selFile into the result bundle.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.os.android.ui.uicontrols.BookMultiList;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 压缩包内books列表界面
 */
public class InnerFileActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * 输出参数关键字：选择的InnerFileInfo对象
     */
    public static final String OUTPUT_PARAM_CHOOSE = "OP_CHOOSE";
    /**
     * 输入参数关键字：所有压缩包内文件列表
     */
    public static final String INPUT_PARAM_INNER_FILES = "IP_INNER_FILES";
    /**
     * 当前选中的压缩包内文件索引
     */
    public static final String INPUT_PARAM_CUR_FILE = "IP_CUR_INNER_FILE";
    /**
     * List control that owns the rows built by initList; this activity is its item click and
     * context menu listener.
     */
    protected BookMultiList shelf;
    protected ArrayList<InnerFileInfo> files;
    /**
     * Null until the user taps an item; setResult checks it to decide between RESULT_OK and 0.
     */
    protected InnerFileInfo selFile;
    /**
     * Index into files of the entry to mark and scroll to, or -1 when createInputParam found no
     * match.
     */
    protected int curSelIndex;

    /**
     * 转换参数
     */
    public static Bundle createInputParam(ArrayList<InnerFileInfo> files, InnerFileInfo curFile) {
        Bundle bundle = new Bundle();
        try {
            bundle.putByteArray(INPUT_PARAM_INNER_FILES, InnerFileInfo.write(files));
            if (curFile != null) {
                int index = files == null ? 0 : files.size();
                // Searches from the end, so the loop leaves index at -1 when nothing matches. For
                // 3 files with a match at position 1, index goes 3, 2, 1 and then breaks at 1.
                while (--index >= 0) {
                    InnerFileInfo file = files.get(index);
                    // Entries that are null or have an empty path are skipped, so they can never
                    // be the match.
                    if (file != null && !StringUtil.isEmpty(file.innerFilePath)) {
                        if (curFile.innerFilePath.equalsIgnoreCase(file.innerFilePath)) {
                            break;
                        }
                    }
                }
                // The key is only written when curFile is set; otherwise getInt on the reading
                // side gives 0 and the first entry is marked.
                bundle.putInt(INPUT_PARAM_CUR_FILE, index);
            }
        } catch (Error e) { // 出错时返回null
            bundle = null;
        }
        return bundle;
    }

    @Override
    protected void parseInputParam(Bundle inputParam) {
        super.parseInputParam(inputParam);
        // InnerFileInfo.read is the counterpart of the write call used in createInputParam and
        // onSaveInstanceState, so all three must use the same format.
        files = InnerFileInfo.read(inputParam.getByteArray(INPUT_PARAM_INNER_FILES));
        // 当前有记录，则在进入bookshelf之后自动选到那本book
        curSelIndex = inputParam.getInt(INPUT_PARAM_CUR_FILE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putByteArray(INPUT_PARAM_INNER_FILES, InnerFileInfo.write(files));
        outState.putInt(INPUT_PARAM_CUR_FILE, curSelIndex);
    }

    /**
     * 组装回传参数
     */
    @Override
    protected int setResult(Bundle backBundle) {
        // Returns 0 when nothing was chosen and RESULT_OK when a file was chosen, so the caller
        // only finds OP_CHOOSE in the bundle on RESULT_OK.
        int result = 0;
        if (selFile != null) {
            backBundle.putSerializable(OUTPUT_PARAM_CHOOSE, selFile);
            result = Activity.RESULT_OK;
        }
        return result;
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        shelf = new BookMultiList(this);
        shelf.setOnItemClickListener(this);
        shelf.setOnCreateContextMenuListener(this);
        setContentView(shelf);
        hideMenuButton();
        initList();
    }

    protected void initList() {
        int fileCount = 0;
        if (this.files != null) {
            // book shelf
            ListDataModel dm = new ListDataModel();
            Iterator<InnerFileInfo> iter = this.files.iterator();
            ListItem item = null;
            InnerFileInfo info = null;
            String subTitle = null;
            int index = 0;
            // Maps an upper-case file extension to an icon resource id. For example, "book.epub"
            // looks up "EPUB".
            HashMap<String, Integer> formatFilter = OpenFileActivity.getFileFormatFilter(1);
            while (iter.hasNext()) {
                info = iter.next();
                Integer iconId = null;
                String fileExeName = FileInfo.getFileExeName(info.innerFilePath);
                if (fileExeName != null) {
                    fileExeName = fileExeName.toUpperCase();
                    iconId = formatFilter.get(fileExeName);
                }
                // A missing or unknown extension falls back to the TXT icon, so getDrawable always
                // gets an id from the map.
                if (iconId == null) {
                    iconId = formatFilter.get("TXT");
                }
                // One-based position label, so index 0 shows "( 1 ) ".
                subTitle = "( " + (index + 1) + " ) ";
                item = new ListItem(getResources().getDrawable(iconId),
                                    info.title.toString(),
                                    null,
                                    subTitle,
                                    curSelIndex == index,
                                    0,
                                    info);
                dm.add(item);
                index++;
            }
            shelf.initDataModel(dm, 5, 1);
            shelf.showBookList();
            // -1 means no entry matched, so nothing is scrolled to.
            if (curSelIndex >= 0) {
                shelf.setSelectionItem(curSelIndex);
            }
            fileCount = this.files.size();
        }
        String title = getString(R.string.inner_file_list_dlg_title);
        // The title string takes the file count; it shows 0 when files is null.
        setTitle(String.format(title, fileCount));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When the adapter reports an id that is set (not -1) and differs from position, that id
        // is used as the index into files instead of the row position.
        position = id != -1 && id != position ? (int) id : position;
        if (position >= 0 && this.files != null) {
            selFile = files.get(position);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.string.common_back) {
            back();
        }
    }

    private void back() {
        // The 300 ms delay lets the click finish on screen before close runs.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                close();
            }
        }, 300);
    }
}
