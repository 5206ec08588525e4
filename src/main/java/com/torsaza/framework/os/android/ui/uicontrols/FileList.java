/*
 * Shows one folder in a BookMultiList. load reads the folder, drops hidden entries and files whose
 * extension is not in the filter, then sorts folders by name and files by the chosen mode. fill
 * turns the result into rows with icons and size details. onItemClick opens folders, goes up from
 * the ".." row or hands file paths to the listener, and onItemLongClick passes rows on. init must
 * run first, since it installs the click handlers, filter and listener. navStack keeps the
 * selected row of each folder entered, so going back up lands on the same row.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.PathFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * File browser list: shows the folders and the files of the accepted formats in one folder, with
 * a ".." row to go up. Tapping a folder opens it, tapping a file or long-pressing a row is passed
 * to the OnFileListEventListener.
 */
public class FileList extends BookMultiList implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /** Events of the file list. */
    public interface OnFileListEventListener {
        void onFolderChange(FileList fileList, String curPath);

        void onFileClick(FileList fileList, String curSelFile);

        void onLongPress(FileList fileList, FileInfo curSelFile, View v);
    }

    private static final String PARENT_DIR = "..";

    /**
     * The folder now shown, with folders before files in display order; it is null until the first
     * load, and clicks do nothing while it is null.
     */
    private PathFileInfo curPathInfo;
    /**
     * Maps an upper-case extension to an icon resource; null accepts every file and gives all
     * files the text icon.
     */
    private HashMap<String, Integer> filter;
    /**
     * Starts at 1, name order, until init or refresh(int) changes it.
     */
    private int sortMode = 1;
    private OnFileListEventListener listener;
    /** Folders left by going down, with the first row then shown, to come back to the same place. */
    private final Stack<Object[]> navStack = new Stack<Object[]>();
    /** Whether the list starts with the ".." row. */
    private boolean hasParentRow;

    public FileList(Context context) {
        super(context);
    }

    public FileList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens dir (the external storage when dir is empty or missing).
     *
     * @param filter upper-case extensions that are listed, with their icons; null lists all files
     * @param sortMode 1 by name, 2 by size (largest first), 3 by date (newest first), 4 by size
     *            (smallest first)
     */
    public void init(String dir, HashMap<String, Integer> filter, int sortMode, OnFileListEventListener listener) {
        this.filter = filter;
        this.sortMode = sortMode;
        this.listener = listener;
        setOnItemClickListener(this);
        // The long-click listener goes on the list view reached through getBookList, while the
        // item click listener is set on this widget.
        getBookList().getListView().getRefreshableView().setOnItemLongClickListener(this);
        // A null path or one that is not an existing directory falls back to the external storage
        // root.
        if (dir == null || !new File(dir).isDirectory()) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        gotoFolder(dir);
    }

    public PathFileInfo getCurPathInfo() {
        return curPathInfo;
    }

    public HashMap<String, Integer> getFilter() {
        return filter;
    }

    public int getSortMode() {
        return sortMode;
    }

    /** Forgets the folders that going up would come back to. */
    public void clearNavStack() {
        navStack.clear();
    }

    /** Reads the current folder again. */
    public void refresh() {
        if (curPathInfo != null && curPathInfo.curPath != null) {
            // The selected row index is saved and set again after the reload, so the view stays
            // near where it was; the index is not adjusted when rows were added or removed.
            int pos = getBookList().getSelectionItem();
            load(curPathInfo.curPath);
            setSelectionItem(pos);
        }
    }

    /** Sorts the current folder anew; see init for the modes. */
    public void refresh(int sortMode) {
        // The mode is stored before the reload because load reads sortMode for the files.
        this.sortMode = sortMode;
        refresh();
    }

    /** Opens a folder. */
    public void gotoFolder(String path) {
        if (path == null) {
            return;
        }
        File dir = new File(path);
        // A path that is not a directory is ignored: the rows and curPathInfo stay as they were.
        if (dir.isDirectory()) {
            load(dir);
            setSelectionItem(0);
        }
    }

    public void startLayoutAnimation(int ani) {
        // The animation runs on the inner list view; ani is a layout animation resource id.
        ListView lv = getBookList().getListView().getRefreshableView();
        LayoutAnimationController lac = AnimationUtils.loadLayoutAnimation(getContext(), ani);
        lv.setLayoutAnimation(lac);
        lv.startLayoutAnimation();
    }

    /** Lets the user pick a picture from the gallery; the answer comes to onActivityResult. */
    public static void showImageSelector(Activity act, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        act.startActivityForResult(intent, requestCode);
    }

    /**
     * listFiles returns null for an unreadable folder, which gives an empty list rather than an
     * error. Folders are kept regardless of the filter; files only when accepts passes. The
     * listener hears onFolderChange after the rows are filled.
     */
    private void load(File dir) {
        ArrayList<FileInfo> dirs = new ArrayList<FileInfo>();
        ArrayList<FileInfo> files = new ArrayList<FileInfo>();
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isHidden()) {
                    continue;
                }
                if (f.isDirectory()) {
                    dirs.add(new FileInfo(f));
                } else if (accepts(f.getName())) {
                    files.add(new FileInfo(f));
                }
            }
        }
        PathFileInfo dirInfo = new PathFileInfo(dir, dirs);
        PathFileInfo fileInfo = new PathFileInfo(dir, files);
        // Folders use mode 1 whatever sortMode is; only files follow the chosen mode.
        sort(dirInfo, 1);
        sort(fileInfo, sortMode);
        // Folders always come first, in name order.
        ArrayList<FileInfo> all = new ArrayList<FileInfo>(dirs.size() + files.size());
        all.addAll(dirInfo.files);
        all.addAll(fileInfo.files);
        PathFileInfo info = new PathFileInfo(dir, all);
        curPathInfo = info;
        fill(info);
        if (listener != null) {
            listener.onFolderChange(this, dir.getAbsolutePath());
        }
    }

    private boolean accepts(String name) {
        if (filter == null) {
            return true;
        }
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts, upper-cased to match the keys, so
        // "photo.tar.gz" is checked as "GZ"; a name without a dot is rejected.
        return dot >= 0 && filter.containsKey(name.substring(dot + 1).toUpperCase());
    }

    private static void sort(PathFileInfo info, int mode) {
        // Unknown modes fall back to name order, so 0 or 9 behave like 1.
        switch (mode) {
            case 2:
                info.sortByLength(true);
                break;
            case 3:
                info.sortByDate(true);
                break;
            case 4:
                info.sortByLength(false);
                break;
            case 1:
            default:
                info.sortByName();
                break;
        }
    }

    private void fill(PathFileInfo info) {
        ListDataModel dm = new ListDataModel();
        File parent = info.curPath.getParentFile();
        // The ".." row appears only when a parent exists and can be read. At the filesystem root
        // it is absent. When it is present, every file row sits one position lower.
        hasParentRow = parent != null && parent.canRead();
        if (hasParentRow) {
            dm.add(new ListItem(drawable(R.drawable.format_dir), PARENT_DIR, null, null, false, 0, null));
        }
        for (int i = 0; i < info.files.size(); i++) {
            FileInfo fi = info.files.get(i);
            String name = fi.fileOrDir;
            String detail = null;
            Integer icon = null;
            if (fi.isFile) {
                int dot = name.lastIndexOf('.');
                String ext = dot >= 0 ? name.substring(dot + 1) : null;
                if (ext != null && filter != null) {
                    // With no filter, or an extension missing from it, the file falls back to the
                    // text icon below.
                    icon = filter.get(ext.toUpperCase());
                }
                if (icon == null) {
                    icon = R.drawable.format_txt;
                }
                // The detail is the lower-case extension, two spaces, then the formatted size, so
                // "Book.EPUB" shows "epub" followed by its size.
                detail = (ext != null ? ext.toLowerCase() + "  " : "") + fi.formatFileLength();
                // dot > 0 keeps a name that starts with a dot, such as ".cfg", whole instead of
                // emptying it; "Book.epub" shows as "Book".
                if (dot > 0) {
                    name = name.substring(0, dot);
                }
            } else {
                icon = R.drawable.format_dir;
            }
            // The FileInfo travels in the row's tag, and fileAt reads it back on a click or long
            // press.
            dm.add(new ListItem(drawable(icon), name, detail, null, false, 0, fi));
        }
        initDataModel(dm, BookList.FileExplorerSytle, 1);
        showBookList();
    }

    private Drawable drawable(int resId) {
        try {
            // Any failure loading the drawable gives a null icon instead of an exception.
            return getResources().getDrawable(resId);
        } catch (Exception e) {
            return null;
        }
    }

    /** File behind an adapter position, or null for the ".." row. */
    private FileInfo fileAt(int position) {
        ListItem item = getBookList().getListItem(position);
        // The ".." row has a null tag, so it and any row without a FileInfo yield null.
        return item != null && item.tag instanceof FileInfo ? (FileInfo) item.tag : null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (curPathInfo == null) {
            return;
        }
        // Position 0 means ".." only when that row exists; otherwise it is the first real entry.
        if (hasParentRow && position == 0) {
            goUp();
            return;
        }
        FileInfo fi = fileAt(position);
        if (fi == null) {
            return;
        }
        String path = curPathInfo.getAbsolutePath(fi.fileOrDir);
        if (fi.isFile) {
            if (listener != null) {
                listener.onFileClick(this, path);
            }
        } else {
            // Pushes the folder being left with its selected row; goUp restores that row only when
            // it comes back to exactly this folder.
            navStack.push(new Object[] { curPathInfo.curPath.getAbsolutePath(),
                    getBookList().getSelectionItem() });
            gotoFolder(path);
        }
    }

    private void goUp() {
        File parent = curPathInfo.curPath.getParentFile();
        if (parent == null) {
            return;
        }
        int pos = 0;
        // The row is restored only if the top entry is the parent being opened. For example, from
        // /sd/books at row 7 into /sd/books/a, ".." pops 7. A mismatch, as after gotoFolder jumped
        // elsewhere, clears the stack and the list starts at the top.
        if (!navStack.isEmpty() && parent.getAbsolutePath().equals(navStack.peek()[0])) {
            pos = (Integer) navStack.pop()[1];
        } else {
            navStack.clear();
        }
        load(parent);
        setSelectionItem(pos);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        FileInfo fi = fileAt(position);
        // Returning true consumes the long press so no item click follows; the ".." row, or no
        // listener, returns false.
        if (fi != null && listener != null) {
            listener.onLongPress(this, fi, view);
            return true;
        }
        return false;
    }
}
