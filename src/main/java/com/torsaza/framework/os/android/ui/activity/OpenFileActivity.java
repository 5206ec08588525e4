/*
 * Shows a folder browser from which the user picks a file to open, and lets the user create,
 * rename and delete files and folders in place. A caller builds the input Bundle with
 * createInputParam, usually with a filter from getFileFormatFilter, and initContentView reads it
 * back to start the FileList after a short delay. The list reports back through onFolderChange,
 * onFileClick and onLongPress. Action-bar menus and context-menu buttons all funnel into
 * onMenuCmd, which navigates, re-sorts, imports or hands off to the file operations. Rename and
 * create-folder use managed dialogs keyed by string resource ids, and the setResult override
 * returns the chosen path and an import flag. The sort mode lives in a static field shared by
 * every instance.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.PathFileInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;
import com.torsaza.framework.os.android.ui.uicontrols.FileList;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.animation.animator.WidthEvaluator;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ActionBarPopMenuImage;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.HashMap;

public final class OpenFileActivity extends BaseActivity implements FileList.OnFileListEventListener, View.OnClickListener {

    public static final int WEBSITE_TYPE = 2;
    public static final int FILE_TYPE = 1;

    /**
     * Keys of the result bundle filled by setResult: the chosen file path and whether the caller
     * should refresh after an import.
     */
    public static final String OUTPUT_PARAM_PATH = "OP_OPEN_FILE_PATH";
    public static final String OUTPUT_PARAM_REFRESH = "OP_REFRESH";

    /**
     * Input keys written by createInputParam and read by initContentView; onSaveInstanceState
     * writes the same keys, so saved state has the same shape as fresh input.
     */
    private static final String INPUT_PARAM_FILTER = "IP_FILTER";
    private static final String INPUT_PARAM_SORT_MODE = "IP_SORT_MODE";
    private static final String INPUT_PARAM_PATH = "IP_OPEN_PATH";
    private static final String INPUT_PARAM_OPEN_MODE = "IP_OPEN_MODE";

    /**
     * Parallel to icons: format[i] is drawn with icons[i], and both arrays hold 23 entries, so a
     * new format needs its icon at the same index.
     */
    private static final String[] format =
        {
         "TXT", "LOG", "UMD", "KEB", "CHM", "ZIP", "RAR", "PDB", "HTM", "HTML", "XHTML", "FB2", "EPUB",
         "WEBSITE", "BMP", "JPG", "JPEG", "PNG", "GIF", "DIR", "CBZ", "CBR", "PDF",
        };

    /**
     * Icon resource for the format at the same index in format, e.g. index 22 pairs PDF with
     * format_pdf.
     */
    private static final int[] icons =
        {
         R.drawable.format_txt, R.drawable.format_txt, R.drawable.format_umd, R.drawable.format_txt,
         R.drawable.format_html, R.drawable.format_zip, R.drawable.format_rar, R.drawable.format_html,
         R.drawable.format_html, R.drawable.format_html, R.drawable.format_html, R.drawable.format_epub,
         R.drawable.format_epub, R.drawable.format_html,

         R.drawable.format_pic, R.drawable.format_pic, R.drawable.format_pic, R.drawable.format_pic,
         R.drawable.format_pic, R.drawable.format_pic,

         R.drawable.format_zip, R.drawable.format_zip, R.drawable.format_pdf
        };

    public static final int FILE_MODE = 1;

    public static final int FONT_MODE = 2;

    /**
     * Static, so it outlives any one activity; it starts at 1, is overwritten by initContentView
     * and the sort menu items, and is the default used by the two-argument createInputParam.
     */
    private static int SORT_MODE = 1;
    private TextView tipView;
    private FileList fileList;
    /**
     * Set when a file is tapped or an image is picked; a non-null value makes setResult report
     * RESULT_OK with this path.
     */
    private String selOpenFile;
    /**
     * Carries the target path of a rename from onFileOperationCmd to onCreateDialog, which cannot
     * take extra arguments.
     */
    private String tmpParam;
    /**
     * Set from the import screen's result code and returned as the refresh flag.
     */
    private boolean imported = false;
    private int openMode = FILE_MODE;
    /**
     * Used by onClick to delay button handling by 300 ms.
     */
    private Handler handler = new Handler();

    /**
     * Font mode maps only TTF; any other mode keeps each entry of format that
     * KJFileFactory.isKJFile accepts, mapped to its paired icon. For example, if isKJFile("PDF")
     * is true, the map gets PDF mapped to format_pdf.
     */
    public static HashMap<String, Integer> getFileFormatFilter(int mode) {
        HashMap<String, Integer> filter = new HashMap<String, Integer>();
        switch (mode) {
            case FONT_MODE:

                filter.put("TTF", R.drawable.format_html);

                break;
            case FILE_MODE:
            default:
                for (int i = 0; i < format.length; i++) {
                    if (KJFileFactory.isKJFile(format[i])) {
                        filter.put(format[i], icons[i]);
                    }
                }
                break;
        }

        return filter;
    }

    /**
     * Uses the current shared sort mode and file mode, so a sort chosen earlier in the menu
     * carries over to the next opening.
     */
    public static Bundle createInputParam(String path, HashMap<String, Integer> filter) {
        return createInputParam(path, SORT_MODE, filter, FILE_MODE);
    }

    public static Bundle createInputParam(String path, int sortMode, HashMap<String, Integer> filter, int mode) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(INPUT_PARAM_FILTER, filter);
        bundle.putInt(INPUT_PARAM_SORT_MODE, sortMode);
        bundle.putString(INPUT_PARAM_PATH, path);
        bundle.putInt(INPUT_PARAM_OPEN_MODE, mode);
        return bundle;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only when the list has a current path, since the path key is read from it;
        // otherwise nothing of this screen is stored.
        if (outState != null && this.fileList != null && this.fileList.getCurPathInfo() != null) {
            outState.putSerializable(INPUT_PARAM_FILTER, fileList.getFilter());
            outState.putInt(INPUT_PARAM_SORT_MODE, fileList.getSortMode());
            outState.putString(INPUT_PARAM_PATH, fileList.getCurPathInfo().curPath.getAbsolutePath());
            outState.putInt(INPUT_PARAM_OPEN_MODE, openMode);
        }
    }

    @Override
    protected void initContentView(Bundle bundle) {
        super.initContentView(bundle);

        // A missing int key reads as 0 here, so a bundle not built by createInputParam gives sort
        // mode 0 and open mode 0.
        @SuppressWarnings("unchecked")
        final HashMap<String, Integer> formatFilter = (HashMap<String, Integer>) bundle
                .getSerializable(INPUT_PARAM_FILTER);
        final int sortMode = bundle.getInt(INPUT_PARAM_SORT_MODE);
        final String initDir = bundle.getString(INPUT_PARAM_PATH);
        // Overwrites the shared static, affecting later two-argument createInputParam calls.
        SORT_MODE = sortMode;
        openMode = bundle.getInt(INPUT_PARAM_OPEN_MODE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.activity_open_file, null, false);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        this.setContentView(v, params);

        this.tipView = (TextView) v.findViewById(R.id.tip);
        this.fileList = (FileList) v.findViewById(R.id.file_list);
        fileList.showBookList();
        tipView.setVisibility(View.VISIBLE);

        final Handler handler = new Handler();
        // fileList.init is posted to run 100 ms later, after this method has returned, so the code
        // below runs before the list is initialised from initDir.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fileList.init(initDir, formatFilter, sortMode, OpenFileActivity.this);
            }
        }, 100);

        PathFileInfo pfi = fileList.getCurPathInfo();
        if (pfi != null) {
            // Both paths are lowercased so the prefix test ignores case, e.g. /SDCARD/Books/x
            // matches a shelf of /sdcard/books; the list is refreshed only when its current folder
            // lies under the bookshelf directory.
            String curPath = pfi.curPath.getAbsolutePath().toLowerCase();
            String shelfPath = StorageService.getBookShelfDir();
            if (shelfPath != null) {
                shelfPath = shelfPath.toLowerCase();
                // compare is not case sensitive
                if (curPath.startsWith(shelfPath)) {
                    fileList.refresh();
                }
            }
        }
    }

    @Override
    public void intialActionBar() {
        ActionBarPopMenuImage btn0 = getActionImageBar(0, R.drawable.icon_menu);
        btn0.setDropdownListScaleWidth(3.0f);
        // Each entry is a string id that doubles as a command; the clicked index is mapped back to
        // its id and passed to onMenuCmd.
        final int[] items =
            {
             R.string.open_file_dlg_menu_item_create_dir, R.string.open_file_dlg_menu_item_open_image_browser,
             R.string.TBI_Import, R.string.bookshelf_page_order_by_name, R.string.bookshelf_page_order_by_date,
             R.string.bookshelf_page_order_by_size, R.string.bookshelf_page_order_by_size2, };

        btn0.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onMenuCmd(items[which], null);
            }
        });

        ActionBarPopMenuImage btn1 = getActionImageBar(1, R.drawable.icon_tiao_zhuang);
        btn1.setDropdownListScaleWidth(3.2f);
        btn1.setDropdownListGravity(Gravity.CENTER_HORIZONTAL);

        // Navigation shortcuts; like the menu above, the clicked index selects the string id
        // handed to onMenuCmd.
        final int[] menuGoto =
            {
             R.string.recent_page_open_sdcard, R.string.recent_page_open_bookshelf, R.string.recent_page_mx_bookshelf,
             R.string.recent_page_qq_bookshelf, R.string.recent_page_ireader_bookshelf,
             R.string.recent_page_anyview_bookshelf, };
        btn1.setItems(menuGoto, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onMenuCmd(menuGoto[which], null);
            }
        });
    }

    @Override
    public void onFolderChange(FileList fileList, String curPath) {
        // Keeps the tip label showing the folder the list has just entered.
        tipView.setText(curPath);
    }

    @Override
    public void onFileClick(FileList fileList, String curSelFile) {
        // Records the chosen path through StorageService, keeps it for setResult, and closes the
        // screen so the result is delivered.
        StorageService.writeBookPath(this, curSelFile);
        selOpenFile = curSelFile;
        finish();
    }

    @Override
    protected int setResult(Bundle backBundle) {
        // RESULT_OK only when a file was chosen; the refresh flag is added in every case, so the
        // caller can react to an import even after a cancel.
        int resultCode = RESULT_CANCELED;
        if (this.selOpenFile != null) {
            backBundle.putString(OUTPUT_PARAM_PATH, selOpenFile);
            resultCode = RESULT_OK;
        }
        // refresh the page
        backBundle.putBoolean(OUTPUT_PARAM_REFRESH, imported);
        return resultCode;
    }

    @Override
    protected void onBackward() {
        // Back first collapses an open context menu, and only otherwise performs the normal back
        // action.
        if (this.isItemContextMenuShown()) {
            this.hideItemContextMenu(null);
        } else {
            super.onBackward();
        }
    }

    /**
     * Context menu view, inflated once and reused; each long press inserts it into the pressed
     * row, and hiding removes it again.
     */
    private ViewGroup mItemContextMenu;
    private Button btnRename;
    private Button btnDelete;

    @Override
    public void onClick(final View v) {
        // Work is delayed 300 ms. Rename and delete first collapse the menu and act only in the
        // dismiss callback, once it is detached, taking the file from the button tag set in
        // showItemContextMenu. Any other view's id is passed as a command, which matches only if
        // it equals one of the string ids.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (v == btnDelete) {
                    hideItemContextMenu(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            FileInfo info = (FileInfo) v.getTag();
                            if (info != null) {
                                // The delete command depends on the item: remove_file for files
                                // and delete_dir for folders, matching the button label.
                                onMenuCmd(info.isFile ? R.string.open_file_dlg_menu_item_remove_file
                                        : R.string.open_file_dlg_menu_item_delete_dir, info);
                            }
                        }
                    });
                } else if (v == btnRename) {
                    hideItemContextMenu(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            onMenuCmd(R.string.open_file_dlg_menu_item_rename_file, (FileInfo) v.getTag());
                        }
                    });
                } else {
                    onMenuCmd(v.getId(), null);
                }
            }
        }, 300);
    }

    /**
     * Dispatches on string resource ids; curSelFile is needed only for the delete, remove and
     * rename commands and may be null for the rest.
     */
    private void onMenuCmd(int id, FileInfo curSelFile) {
        if (id == R.string.common_check_keb) {
            // Opens the check screen on the list's current folder.
            Bundle bundle = CheckFileActivity.createInputParam(fileList.getCurPathInfo().curPath.getAbsolutePath());
            Intent intent = new Intent(this, CheckFileActivity.class);
            if (intent != null) {
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                this.startActivity(intent);
            }
        } else if (id == R.string.TBI_Import) {
            this.onImport();
        } else if (id == R.string.recent_page_open_sdcard) {
            try {
                // Each jump clears the list's navigation stack before entering the new root; any
                // Error or Exception is swallowed, leaving the list where it was.
                this.fileList.clearNavStack();
                this.fileList.gotoFolder(Environment.getExternalStorageDirectory().getAbsolutePath());
                this.fileList.startLayoutAnimation(R.anim.listview_left_in);
            } catch (Error e) {
            } catch (Exception e) {
            }
        } else if (id == R.string.recent_page_open_bookshelf) {
            try {
                this.fileList.clearNavStack();
                this.fileList.gotoFolder(StorageService.getBookShelfDir());
                this.fileList.startLayoutAnimation(R.anim.listview_left_in);
            } catch (Error e) {
            } catch (Exception e) {
            }
        } else if (id == R.string.recent_page_ireader_bookshelf) {
            // Shortcuts to app folders on the SD card; when getSDCardDir yields null, nothing
            // changes.
            String path = StorageService.getSDCardDir("/iReader/books");
            if (path != null) {
                this.fileList.clearNavStack();
                this.fileList.gotoFolder(path);
                this.fileList.startLayoutAnimation(R.anim.listview_left_in);
            }
        } else if (id == R.string.recent_page_panda_bookshelf) {
            String path = StorageService.getSDCardDir("/91PandaReader");
            if (path != null) {
                this.fileList.clearNavStack();
                this.fileList.gotoFolder(path);
                this.fileList.startLayoutAnimation(R.anim.listview_left_in);
            }
        } else if (id == R.string.recent_page_qq_bookshelf) {
            String path = StorageService.getSDCardDir("/QQReader/Download/Books");
            if (path != null) {
                this.fileList.clearNavStack();
                this.fileList.gotoFolder(path);
                this.fileList.startLayoutAnimation(R.anim.listview_left_in);
            }
        } else if (id == R.string.recent_page_mx_bookshelf) {
            String path = StorageService.getSDCardDir("/\u58a8\u9999\u641c\u4e66/Books");
            if (path != null) {
                this.fileList.clearNavStack();
                this.fileList.gotoFolder(path);
                this.fileList.startLayoutAnimation(R.anim.listview_left_in);
            }
        } else if (id == R.string.recent_page_anyview_bookshelf) {
            String path = StorageService.getSDCardDir("/Anyview/Books");
            if (path != null) {
                this.fileList.clearNavStack();
                this.fileList.gotoFolder(path);
                this.fileList.startLayoutAnimation(R.anim.listview_left_in);
            }
        } else if (id == R.string.bookshelf_page_order_by_name) {
            // The sort entries map to modes 1 (name), 3 (date), 2 (size) and 4 (second size
            // entry); each value is passed to refresh and stored in SORT_MODE.
            this.fileList.clearNavStack();
            this.fileList.refresh(1);
            SORT_MODE = 1;
        } else if (id == R.string.bookshelf_page_order_by_date) {
            this.fileList.clearNavStack();
            this.fileList.refresh(3);
            SORT_MODE = 3;
        } else if (id == R.string.bookshelf_page_order_by_size) {
            this.fileList.clearNavStack();
            this.fileList.refresh(2);
            SORT_MODE = 2;
        } else if (id == R.string.bookshelf_page_order_by_size2) {
            this.fileList.clearNavStack();
            this.fileList.refresh(4);
            SORT_MODE = 4;
        } else if (id == R.string.open_file_dlg_menu_item_open_image_browser) {
            // The string id doubles as the request code that onActivityResult checks for the
            // picked image.
            FileList.showImageSelector(this, id);
        } else if (id == R.string.open_file_dlg_menu_item_create_dir) {
            // showDialog leads to onCreateDialog with the same id, which builds the create-folder
            // dialog.
            this.showDialog(id);
        } else if (id == R.string.open_file_dlg_menu_item_delete_dir
                || id == R.string.open_file_dlg_menu_item_remove_file
                || id == R.string.open_file_dlg_menu_item_rename_file) {
            this.onFileOperationCmd(curSelFile, id);
        }
        else if (id == R.string.common_back) {
            this.finish();
        }
    }

    /**
     * Resolves the item against the current folder and does nothing if there is no current folder,
     * no item, or the path no longer exists as a file or folder.
     */
    private void onFileOperationCmd(final FileInfo curSelFile, int id) {
        PathFileInfo path = fileList.getCurPathInfo();
        if (path != null && curSelFile != null) {
            String curFile = path.getAbsolutePath(curSelFile.fileOrDir);
            if (FileSystem.fileIsExist(curFile) || FileSystem.dirIsExist(curFile)) {
                if (id == R.string.open_file_dlg_menu_item_delete_dir) {
                    // Only empty folders are deleted; otherwise a toast is shown for 1000 ms and
                    // nothing is removed.
                    if (FileSystem.isEmptyDir(curFile)) {
                        // The first visible row is remembered before deleting and restored after
                        // refresh, so the list stays near where the user was, e.g. at row 12.
                        int pos = this.fileList.getBookList().getListView().getRefreshableView()
                                .getFirstVisiblePosition();
                        FileSystem.deleteDir(curFile);
                        this.fileList.refresh();
                        this.fileList.setSelectionItem(pos);
                    } else {
                        ToastHelper.show(this, R.string.tips_cannot_delete_dir, 1000);
                    }
                } else if (id == R.string.open_file_dlg_menu_item_remove_file) {
                    int pos = this.fileList.getBookList().getListView().getRefreshableView().getFirstVisiblePosition();
                    FileSystem.deleteFile(curFile);
                    this.fileList.refresh();
                    this.fileList.setSelectionItem(pos);
                } else if (id == R.string.open_file_dlg_menu_item_rename_file) {
                    // removeDialog drops any cached rename dialog so showDialog rebuilds it
                    // through onCreateDialog with the new path in tmpParam; without it, a managed
                    // dialog would keep the first file's name.
                    this.tmpParam = curFile;
                    this.removeDialog(id);
                    this.showDialog(id);
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(int dialogID) {
        // Returns null for any other id; createDirDlg can also return null when there is no
        // current folder.
        return dialogID == R.string.open_file_dlg_menu_item_rename_file ? this.createFileRenameDlg(this.tmpParam) : dialogID == R.string.open_file_dlg_menu_item_create_dir ? this.createDirDlg()
                : null;
    }

    /**
     * Prefills the name without its extension for files and re-appends the original extension on
     * OK. For notes.txt the field shows notes, and typing diary renames it to diary.txt in the
     * same parent folder; folders keep their full name. Both buttons remove the dialog so the next
     * rename builds a fresh one.
     */
    private final Dialog createFileRenameDlg(final String curFile) {
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.dlg_text_entry, null);
        final EditText textEntryView = (EditText) view.findViewById(R.id.text_entry);
        TextView title = (TextView) view.findViewById(R.id.tv_tilte);
        final boolean isDir = FileSystem.dirIsExist(curFile);
        String fileName = FileInfo.getFileName(curFile);
        // lastIndexOf strips only the last extension, e.g. a.b.txt becomes a.b; a name without a
        // dot is left whole.
        int pos = fileName.lastIndexOf('.');
        title.setText(this.getResources().getString(R.string.open_file_dlg_menu_item_rename_file));

        if (!isDir && pos != -1) {
            fileName = fileName.substring(0, pos);
        }
        textEntryView.setText(fileName);

        AlertDialog dlg = new AlertDialog(this);

        dlg.setView(view);
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable newName = textEntryView.getText();
                String newFileName = newName.toString();
                // /用于防止新建的文件非法，比如文件名为空

                newFileName = newFileName.trim();
                // Input that is empty after trimming is ignored, but the dialog is still removed.
                if (newFileName.length() > 0) {

                    newFileName = FileInfo.convertPath(FileInfo.getFilePath(curFile), newFileName);
                    String extName = FileInfo.getFileExeName(curFile);
                    if (!isDir && extName != null) {
                        newFileName = newFileName + "." + extName;
                    }

                    PathFileInfo curPath = fileList.getCurPathInfo();
                    // The list is refreshed only when the rename succeeds and a current folder
                    // exists.
                    if (FileSystem.renameFile(curFile, newFileName) && curPath != null) {
                        fileList.refresh();
                    }
                }
                removeDialog(R.string.open_file_dlg_menu_item_rename_file);
            }
        });
        dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                removeDialog(R.string.open_file_dlg_menu_item_rename_file);
            }
        });
        return dlg;
    }

    /**
     * Builds the create-folder dialog only when the list has a current folder; otherwise returns
     * null.
     */
    private final Dialog createDirDlg() {
        AlertDialog dlg = null;
        PathFileInfo curPath = fileList.getCurPathInfo();
        if (curPath != null && curPath.curPath != null) {
            LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = factory.inflate(R.layout.dlg_text_entry, null);
            TextView title = (TextView) view.findViewById(R.id.tv_tilte);
            final EditText textEntryView = (EditText) view.findViewById(R.id.text_entry);
            textEntryView.setHint(R.string.create_dir_dlg_edittext_hint);
            title.setText(this.getResources().getString(R.string.open_file_dlg_menu_item_create_dir));

            dlg = new AlertDialog(this);

            dlg.setView(view);
            dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Editable newName = textEntryView.getText();
                    String newDirName = newName.toString();
                    // The current folder is read again at click time, so the folder is created
                    // where the list is then, not where it was when the dialog was built.
                    PathFileInfo curPath = fileList.getCurPathInfo();

                    // /用于防止新建的文件夹非法，比如文件名为空

                    newDirName = newDirName.trim();

                    // Blank names are skipped; the list refreshes only if createDir reports
                    // success.
                    if (newDirName.length() > 0) {
                        if (FileSystem.createDir(curPath.getAbsolutePath(newDirName))) {
                            fileList.refresh();
                        }
                    }
                    removeDialog(R.string.open_file_dlg_menu_item_create_dir);
                }
            });
            dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    removeDialog(R.string.open_file_dlg_menu_item_create_dir);
                }
            });
        }
        return dlg;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The image picker result is read only when not cancelled; the returned content Uri is
        // queried for its DATA column.
        if (requestCode == R.string.open_file_dlg_menu_item_open_image_browser) {
            if (resultCode != RESULT_CANCELED) {
                try {
                    Uri uri = data.getData();
                    if (uri != null) {
                        ContentResolver resover = getContentResolver();
                        Cursor cursor = resover.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                        // The data column of the picker's result row is taken as the file path. A null
                        // path leaves the activity open, and any failure is silently ignored.
                        cursor.moveToFirst();
                        selOpenFile = cursor.getString(0);
                        cursor.close();
                        if (selOpenFile != null) {
                            finish();
                        }
                    }
                } catch (Error e) {
                } catch (Exception ex) {
                }
            }
        } else if (requestCode == 132) {
            // any non-cancelled result from the import screen counts as imported
            imported = resultCode != RESULT_CANCELED;
        }
    }

    @Override
    public void onLongPress(FileList fileList, final FileInfo curSelFile, View v) {
        showItemContextMenu(curSelFile, v);
    }

    /**
     * The row view must be a ViewGroup. The menu is inserted at index 0 with width 0, and its
     * width is animated up to the row's width over 400 ms with a slight overshoot. Buttons are
     * looked up and wired once, but their tags and delete label are reset on every call to match
     * the pressed item.
     */
    private void showItemContextMenu(FileInfo curSelFile, View v) {
        ViewGroup vg = (ViewGroup) v;

        if (mItemContextMenu == null) {
            LayoutInflater inflater = getLayoutInflater();
            mItemContextMenu = (ViewGroup) inflater.inflate(R.layout.ctrl_file_list_item_context_menu, null, false);
            mItemContextMenu.setVisibility(View.GONE);
        }

        ViewGroup ly = mItemContextMenu;
        if (btnRename == null || btnDelete == null) {
            btnRename = (Button) ly.findViewById(R.id.btn_rename);
            btnDelete = (Button) ly.findViewById(R.id.btn_delete);
            btnRename.setOnClickListener(this);
            btnDelete.setOnClickListener(this);
        }

        btnRename.setTag(curSelFile);
        btnDelete.setTag(curSelFile);
        btnDelete.setText(curSelFile.isFile ? R.string.open_file_dlg_menu_item_remove_file
                : R.string.open_file_dlg_menu_item_delete_dir);

        ly.setVisibility(View.VISIBLE);
        vg.addView(ly, 0, new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));

        Animator anim = ValueAnimator.ofObject(new WidthEvaluator(ly), ly.getWidth(), vg.getWidth());
        anim.setInterpolator(new OvershootInterpolator(1.15f));
        anim.setDuration(400).start();
    }

    /**
     * Set when a touch-down outside the open menu closes it; the rest of that gesture is swallowed
     * until the collapse animation ends and clears the flag.
     */
    boolean consumeThisPress = false;

    /**
     * Touches inside the menu's on-screen rectangle pass through normally. A down outside an open
     * menu closes it and is consumed, and while consumeThisPress is true every event returns true
     * without reaching the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean consume = true;
        int act = ev.getAction();

        if (isItemContextMenuShown()) {
            Rect ltrb = new Rect();
            mItemContextMenu.getGlobalVisibleRect(ltrb);
            if (ltrb.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return super.dispatchTouchEvent(ev);
            }
        }

        if (!consumeThisPress && act == MotionEvent.ACTION_DOWN && isItemContextMenuShown()) {
            hideItemContextMenu(null);
            consumeThisPress = true;
        } else if (!consumeThisPress) {
            consume = super.dispatchTouchEvent(ev);
        }

        return consume;
    }

    /**
     * Counts as shown only when the menu has been inflated and is visible with its ancestors,
     * which holds while it is attached to a row.
     */
    private boolean isItemContextMenuShown() {
        ViewGroup ly = mItemContextMenu;
        return ly != null && ly.isShown();
    }

    /**
     * Does nothing when the menu is not attached. Otherwise its width shrinks to 0 over 250 ms,
     * and only when the animation ends is it detached, hidden and the listener called, so callers
     * act on the item after the menu is gone.
     */
    private void hideItemContextMenu(final DialogInterface.OnDismissListener onDismissListener) {
        ViewGroup ly = mItemContextMenu;
        if (ly != null && ly.getParent() != null) {
            Animator anim = ValueAnimator.ofObject(new WidthEvaluator(ly), ly.getMeasuredWidth(), 0);
            anim.setDuration(250).start();
            anim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Detaching here lets the next long press insert the same view into another
                    // row; the touch flag is reset before the callback runs, which receives null
                    // as its dialog.
                    if (mItemContextMenu != null && mItemContextMenu.getParent() != null) {
                        ((ViewGroup) mItemContextMenu.getParent()).removeView(mItemContextMenu);
                        mItemContextMenu.setVisibility(View.GONE);
                        consumeThisPress = false;
                        if (onDismissListener != null) {
                            onDismissListener.onDismiss(null);
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
    }

    /**
     * Starts the import screen on the current folder with request code 132; onActivityResult turns
     * that result into the imported flag returned by setResult.
     */
    public void onImport() {
        String curPath = fileList.getCurPathInfo().curPath.getAbsolutePath();
        Bundle bundle = ImportBook2Activity.createInputParam(curPath);
        Intent intent = new Intent(this, ImportBook2Activity.class);
        if (intent != null) {
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            this.startActivityForResult(intent, 132);
        }
    }

}
