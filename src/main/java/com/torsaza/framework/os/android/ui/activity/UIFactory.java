/*
 * Builds and shows the app's dialogs from static methods, keeping no state of its own. Most
 * methods inflate a layout or configure the project's AlertDialog, wire button or list callbacks,
 * then call clearBlurBehind and show; several also return the dialog. The callbacks write back
 * into KJViewer settings, StorageService or the global ApplicationInfo state. Reader dialogs read
 * and move the open document through viewer.doc and viewer commands, so they need a viewer with a
 * document open. The shelf helpers update the read history list and persist it through
 * StorageService, and two nested interfaces carry button clicks and an entered amount back to
 * callers.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.viewer.Book;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.Bookmark;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ImageDisplayInfo;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.PicDocument;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.service.DownLoadAPKService;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ColorPickerDialog;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingPanel;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingTextToolbar;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.Toolbox;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

public class UIFactory {

    /**
     * 修改密码对话框
     */
    public static Dialog changePassword(final Activity act) {
        // Builds a two-page dialog in a ViewFlipper: child 0 (tab1) changes the password and child
        // 1 (tab2) clears it. The page on display when OK is pressed decides which branch runs.
        LayoutInflater inflator = (LayoutInflater) act.getSystemService(act.LAYOUT_INFLATER_SERVICE);
        View layout = inflator.inflate(R.layout.dlg_paswd_page, (ViewGroup) act.findViewById(R.id.layout_root));

        // The stored password is read once, when the dialog is built; saves made later by the OK
        // handler do not update this local, so every check compares against the value at creation
        // time.
        final String curPassword = StorageService.startService(act).loadPassword();
        final ViewFlipper flipper = (ViewFlipper) layout.findViewById(R.id.flipper);
        final Button tab1 = (Button) layout.findViewById(R.id.tab1);
        final Button tab2 = (Button) layout.findViewById(R.id.tab2);
        tab1.setText(R.string.password_dlg_tab1);
        tab2.setText(R.string.password_dlg_tab2);
        tab1.setSelected(true);
        tab2.setSelected(false);
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the flipper to the change page. When no password is stored, neither tab
                // is left selected, which matches the state set below where tab2 is hidden.
                int child = flipper.getDisplayedChild();
                if (child == 1) {
                    flipper.setDisplayedChild(0);
                }
                if (StringUtil.isEmpty(curPassword)) {
                    tab1.setSelected(false);
                    tab2.setSelected(false);
                } else {
                    tab1.setSelected(true);
                    tab2.setSelected(false);
                }
            }
        });
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the clear page and marks tab2 as the selected tab.
                int child = flipper.getDisplayedChild();
                if (child == 0) {
                    flipper.setDisplayedChild(1);
                }
                tab1.setSelected(false);
                tab2.setSelected(true);
            }
        });

        View layout1 = layout.findViewById(R.id.change);
        View layout2 = layout.findViewById(R.id.clear);
        // Container of the old-password field on the change page; it is hidden when no password is
        // stored, because there is nothing to verify.
        final ViewGroup panel = (ViewGroup) layout1.findViewById(R.id.old_pwd_container);
        final EditText op = (EditText) layout1.findViewById(R.id.old_pwd);
        final EditText np = (EditText) layout1.findViewById(R.id.new_pwd);
        final EditText np2 = (EditText) layout1.findViewById(R.id.new_pwd2);

        // Both pages use the id old_pwd, so the lookup is scoped to layout2; a lookup from the
        // root layout would find the field on the change page first.
        final EditText opInput = (EditText) layout2.findViewById(R.id.old_pwd);

        // With no stored password (null or empty), the old-password row, the clear tab and the
        // clear page are hidden, so the only path left is setting a new password.
        if (curPassword == null || curPassword.length() < 1) {
            panel.setVisibility(View.GONE);
            tab2.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            tab1.setSelected(false);
        }


        AlertDialog dlg = new AlertDialog(act);

        dlg.setView(layout);

        // Asks the dialog window to show the soft keyboard when it gains focus.
        dlg.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        InputMethodManager imm = (InputMethodManager) act.getSystemService(act.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state, and HIDE_NOT_ALWAYS keeps a keyboard
        // that was shown explicitly from being hidden by this toggle.
        imm.showSoftInput(panel, 0);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Child 0 is the change page; any other child is treated as the clear page.
                int child = flipper.getDisplayedChild();
                if (child == 0) {

                    // When a password exists, the old one must be typed and must match, ignoring
                    // case. An empty field leaves ps null, which fails, shows the failure toast
                    // and keeps the password.
                    if (curPassword != null) {
                        Editable s = op.getEditableText();
                        String ps = null;
                        if (s.length() > 0) {
                            ps = s.toString();
                        }
                        if (ps == null || !curPassword.equalsIgnoreCase(ps)) {
                            ToastHelper.show(act, R.string.operation_fail);
                            return;
                        }
                    }

                    Editable s1 = np.getEditableText();
                    Editable s2 = np2.getEditableText();
                    // Different lengths fail at once, without comparing the text.
                    if (s1.length() != s2.length()) {
                        ToastHelper.show(act, R.string.operation_fail);
                    } else {
                        // Both strings stay null when the fields are empty. In that case the
                        // reference test ps1 == ps2 is true and savePassword(null) runs, the same
                        // result as clearing. Otherwise the two entries are compared ignoring
                        // case, so "abc" and "ABC" pass and "abc" is saved.
                        String ps1 = null, ps2 = null;
                        if (s1.length() > 0) {
                            ps1 = s1.toString();
                            ps2 = s2.toString();
                        }

                        if (ps1 == ps2 || ps1.equalsIgnoreCase(ps2)) {
                            StorageService.instance().savePassword(ps1);
                            ToastHelper.show(act, R.string.operation_succ);
                        } else {
                            ToastHelper.show(act, R.string.operation_fail);
                        }
                    }
                } else {
                    // The clear page asks for the old password with the same case-insensitive
                    // check, then stores null.
                    if (curPassword != null) {
                        Editable s = opInput.getEditableText();
                        String s1 = null;
                        if (s.length() > 0) {
                            s1 = s.toString();
                        }
                        if (s1 == null || !curPassword.equalsIgnoreCase(s1)) {
                            ToastHelper.show(act, R.string.operation_fail);
                            return;
                        }
                    }

                    StorageService.instance().savePassword(null);
                    ToastHelper.show(act, R.string.operation_succ);
                }
            }
        });

        dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dlg.clearBlurBehind();
        dlg.show();
        return dlg;
    }


    /**
     * 拖动进度条对话框
     */
    public static Dialog showSeekFilePosDlg(final Activity act, final KJViewer viewer) {
        // Position picker that keeps the document percentage as an integer in hundredths of a
        // percent, from 0 to 9999. The integer part goes in v1 and the remainder in v2: getPercent
        // 0.4567 gives pos 4567, shown as "45" and "67". Dragging the bar jumps at once, OK
        // commits the typed values, and Cancel returns to the bookmark captured here.
        LayoutInflater inflator = (LayoutInflater) act.getSystemService(act.LAYOUT_INFLATER_SERVICE);
        View layout = inflator.inflate(R.layout.dlg_seek_pos, (ViewGroup) act.findViewById(R.id.layout_root));

        final EditText v1 = (EditText) layout.findViewById(R.id.integer_value);
        final EditText v2 = (EditText) layout.findViewById(R.id.decimal_value);
        final SeekBar sb = (SeekBar) layout.findViewById(R.id.seekbar);
        final Button prev = (Button) layout.findViewById(R.id.prev_chapter);
        final Button next = (Button) layout.findViewById(R.id.next_chapter);

        // The cast truncates. A percent of 1.0 gives 10000, above the bar's maximum of 9999, and
        // SeekBar.setProgress clamps it to the maximum.
        int pos = (int) (viewer.doc.getPercent() * 10000);
        // Captured before any jump so that Cancel can restore the starting position.
        final BookmarkWithContent bm = viewer.doc.getBookmark();

        // Documents in format KOT get the chapter buttons even when they have no chapter list (see
        // the condition below).
        boolean isHtmlChm = Boolean.valueOf(viewer.isFormat("KOT"));
        // Inner-file index at open time; the OK and Cancel handlers of the multi-file formats
        // compare against it.
        final int curChapterIndex = viewer.doc == null ? -1 : viewer.doc.getCurOpenInnerFileIndex();
        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only drags by the user move the document. setProgress calls made elsewhere in
                // this method report fromUser false and do not trigger a second jump. For example,
                // progress 1234 fills in "12" and "34" and calls jumpToPercentage(0.1234).
                if (fromUser) {
                    int pos = seekBar.getProgress();
                    v1.setText(Integer.toString(pos / 100));
                    v2.setText(Integer.toString(pos % 100));
                    viewer.jumpToPercentage(progress / 10000.0f);
                }
            }
        };

        // The maximum of 9999 matches the hundredths-of-a-percent scale. A key press moves the bar
        // by 100, which is one whole percent.
        sb.setMax(9999);
        sb.setProgress(pos);
        sb.setKeyProgressIncrement(100);
        sb.setOnSeekBarChangeListener(seekListener);

        v1.setText(Integer.toString(pos / 100));
        v2.setText(Integer.toString(pos % 100));

        //当编辑框获得焦点时自动全选编辑框内容
        v1.setSelectAllOnFocus(true);
        v2.setSelectAllOnFocus(true);

        // When either field loses focus, both are parsed again, and the bar and the document move
        // only if the typed value differs from the bar.
        View.OnFocusChangeListener listen1 = new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean isFocus) {
                if (!isFocus) {
                    Editable s1 = v1.getEditableText();
                    Editable s2 = v2.getEditableText();
                    // An empty integer field counts as 0. Text that is not a number makes parseInt
                    // throw NumberFormatException.
                    int i1 = Integer.parseInt(s1.length() < 1 ? "0" : s1.toString());
                    int i2;
                    String ss2 = s2.toString().trim();

                    // Fraction rule: two or more digits are taken as they are, empty counts as 0,
                    // and a single digit is multiplied by ten, so "5" means 50 hundredths and 12
                    // with "5" gives 1250, which is 12.50%.
                    if (ss2.length() > 1)
                        i2 = Integer.parseInt(ss2);
                    else if (ss2.equals(""))
                        i2 = 0;
                    else
                        i2 = Integer.parseInt(ss2) * 10;

                    // Combines the two parts: 12 and 34 give 1234, which jumps to 0.1234 of the
                    // document.
                    int pos = i1 * 100 + i2;
                    if (sb.getProgress() != pos) {
                        sb.setProgress(pos);
                        viewer.jumpToPercentage(pos / 10000.0f);
                    }
                }
            }
        };
        v1.setOnFocusChangeListener(listen1);
        v2.setOnFocusChangeListener(listen1);


        // The chapter buttons appear when the document lists chapters, when the doc type is 2 or
        // 4, or for KOT; otherwise both are hidden.
        List<BookmarkWithContent> bms = viewer.doc.getChapters();

        if ((bms != null && !bms.isEmpty())
                || viewer.getDocType() == 2 || viewer.getDocType() == 4 || isHtmlChm) {
            View.OnClickListener btnListen = new View.OnClickListener() {
                public void onClick(View v) {
                    // A click is dropped when JSCatch.isNextJustClick() returns true.
                    if (JSCatch.isNextJustClick()) return;
                    if (v.getId() == R.id.prev_chapter) {
                        // The prev button sends viewer command 122 and the other button sends 121.
                        // The new percent is then read back so that both fields and the bar show
                        // where the chapter move landed.
                        viewer.onViewerCmd(122);
                    } else {
                        viewer.onViewerCmd(121);
                    }
                    int pos = (int) (viewer.doc.getPercent() * 10000);
                    v1.setText(Integer.toString(pos / 100));
                    v2.setText(Integer.toString(pos % 100));
                    sb.setProgress(pos);
                }
            };
            prev.setVisibility(View.VISIBLE);
            next.setVisibility(View.VISIBLE);
            prev.setOnClickListener(btnListen);
            next.setOnClickListener(btnListen);
        } else {
            prev.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
        }

        AlertDialog dlg = new AlertDialog(act);
        dlg.setTitle(R.string.seekbar_dlg_caption);
        dlg.setView(layout);
        // Effectively-final copy of the starting chapter index for the button handlers.
        final int i = curChapterIndex;
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // For KOT, CHM and EPUB, if a different inner file is open than at dialog
                // creation, the handler returns without jumping and without calling removeDialog.
                if (viewer.isFormat("KOT") || viewer.isFormat("CHM") || viewer.isFormat("EPUB")) {
                    if (viewer.doc.getCurOpenInnerFileIndex() != i) return;
                }
                Editable s1 = v1.getEditableText();
                Editable s2 = v2.getEditableText();
                int i1 = Integer.parseInt(s1.length() < 1 ? "0" : s1.toString());
                int i2;
                // The same fraction rule as the focus listener, written as a switch on length:
                // empty is 0, one digit is tenths, and two or more digits are used as typed.
                switch (s2.toString().trim().length()) {
                    case 0:
                        i2 = 0;
                        break;
                    case 1:
                        i2 = Integer.parseInt(s2.toString().trim()) * 10;
                        break;
                    default:
                        i2 = Integer.parseInt(s2.toString().trim());
                }

                int pos = i1 * 100 + i2;
                // Jumps only when the typed position differs from the bar, so an OK after a drag
                // does not jump a second time.
                if (sb.getProgress() != pos)
                    viewer.jumpToPercentage(pos / 10000.0f);
                // Drops the activity-managed dialog registered under id 118, so the next
                // showDialog builds it fresh.
                act.removeDialog(118);
            }
        });
        dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (viewer.isFormat("KOT") || viewer.isFormat("CHM") || viewer.isFormat("EPUB")) {
                    if (viewer.doc.getCurOpenInnerFileIndex() != i) return;
                }
                // Cancel undoes any drags or chapter moves by jumping back to the bookmark taken
                // when the dialog opened.
                viewer.jumpToBm(bm);
                act.removeDialog(118);
            }
        });


        Window win = dlg.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        // An alpha of 0.95 makes the window slightly see-through, so the page behind stays faintly
        // visible while seeking.
        lp.alpha = 0.95F;
        win.setAttributes(lp);
        dlg.clearBlurBehind();
        dlg.show();
        return dlg;
    }

    /**
     * 图片阅读选项对话框
     */

    public static Dialog createPicZoomModeDlg(Activity act, final KJViewer viewer) {
        // Requires the open document to be a PicDocument; any other type makes this cast throw
        // ClassCastException.
        final PicDocument doc = (PicDocument) viewer.doc;
        ImageDisplayInfo disp = doc.getImgDisplayInfo();
        AlertDialog dlg = new AlertDialog(act);
        dlg.setTitle(R.string.TBI_Pic_ZoomMode);
        // zoomMode is 1-based while list indexes are 0-based: mode 1 preselects row 0, and
        // choosing row 2 stores 3.
        dlg.setSingleChoiceItems(R.array.pic_set_open_mode_title, disp.zoomMode - 1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int mode) {
                // The assignment expression stores the mode in the picture settings and passes the
                // same byte to the document, so both always agree.
                doc.setZoomMode(viewer.setting.picSetting.picOpenMode = (byte) (mode + 1));
            }
        });
        // The only button sits in the negative slot and has no listener.
        dlg.setNegativeButton(R.string.ok, null);
        dlg.clearBlurBehind();
        dlg.show();
        return dlg;
    }

    /**
     * 简繁转换模式对话框
     */
    public static Dialog showChineseConvertModeDlg(Activity act, final KJViewer viewer) {
        AlertDialog dlg = new AlertDialog(act);

        dlg.setTitle(R.string.TBI_ChineseCovertMode);
        // Preselects the current conversion mode. A choice stores its index, redraws the text
        // through refresh(true, null), and closes the list.
        dlg.setSingleChoiceItems(R.array.txt_set_chinese_convert_mode_title, viewer.setting.txtTypeset.chineseCovertMode, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int mode) {
                viewer.setting.txtTypeset.chineseCovertMode = mode;
                viewer.refresh(true, null);
                dialog.dismiss();
            }
        });
        dlg.setNegativeButton(R.string.ok, null);
        dlg.clearBlurBehind();
        dlg.show();
        return dlg;
    }

    /**
     * 网页排版模式选择对话框
     */
    public static Dialog showWebViewLayoutAlgorDlg(Activity act, final KJViewer viewer) {
        AlertDialog dlg = new AlertDialog(act);
        dlg.setTitle(R.string.TBI_Pic_ZoomMode);
        // Two-row list: row 1 means fit the page to the screen width and row 0 means no fit. The
        // viewer environment is reset only when the viewer has an owner.
        dlg.setSingleChoiceItems(R.array.web_browser_zoom_mode_title, viewer.setting.htmlSetting.autoFitScreenWidth ? 1 : 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int algorNo) {
                viewer.setting.htmlSetting.autoFitScreenWidth = (algorNo == 1 ? true : false);
                if (viewer.getOwner() != null)
                    viewer.getOwner().resetKJViewerEnv();
            }
        });
        dlg.setNegativeButton(R.string.ok, null);
        dlg.clearBlurBehind();
        dlg.show();
        return dlg;
    }

    /**
     * 跳转上次记住的文件位置 对话框
     */
    public static Dialog showConfirmCurPosDlg(Activity act, final KJViewer viewer, final Bookmark lastPos) {
        AlertDialog dlg = new AlertDialog(act);
        dlg.setMessage(R.string.search_bar_confirm_pos);
        dlg.setPositiveButton(R.string.seekbar_bar_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Yes jumps to the saved position; the No listener does nothing.
                viewer.jumpToBm(lastPos);
            }
        });

        dlg.setNegativeButton(R.string.seekbar_bar_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });


        dlg.clearBlurBehind();
        dlg.show();
        return dlg;
    }

    /**
     * 字符编码列表对话框
     *
     * @return 没有可用编码时为 null
     */

    public static Dialog showCharsetListDlg(Activity act, final KJViewer viewer) {
        // Builds two parallel lists from the JVM charsets: result holds display names, used for
        // selection, and listNames holds labels, used for display. Charsets that are not
        // registered or cannot encode are skipped, and so are those whose display name starts with
        // "ISO-" or "windows-". Both lists grow only together, so index i means the same charset
        // in each.
        SortedMap<String, Charset> charsets = Charset.availableCharsets();
        CharSequence[] nameList = null;
        final ArrayList<CharSequence> result = new ArrayList<CharSequence>();
        ArrayList<CharSequence> listNames = new ArrayList<CharSequence>();
        int curSelIndex = -1;
        if (charsets != null) {
            Collection<Charset> cs = charsets.values();
            for (Iterator<Charset> iter = cs.iterator(); iter.hasNext(); ) {
                Charset c = iter.next();
                if (c.isRegistered() && c.canEncode()) {
                    String dispName = c.displayName();

                    if (dispName.startsWith("ISO-") || dispName.startsWith("windows-")) continue;

                    // Preselects the entry whose canonical name matches the current default ANSI
                    // charset. If none matches, curSelIndex stays -1 and no row is checked.
                    if (c.name().equalsIgnoreCase(TextEncoding.DefaultAnsiCharsetName)) {
                        curSelIndex = result.size();
                    }
                    result.add(dispName);

                    // Three charsets get Chinese labels, while result still keeps their display
                    // names, so the stored setting is the charset name and not the label.
                    if (dispName.equalsIgnoreCase("Big5")) {
                        listNames.add("繁体中文BIG5");
                    } else if (dispName.equalsIgnoreCase("GBK")) {
                        listNames.add("简体中文GBK(默认编码)");
                    } else if (dispName.equalsIgnoreCase("HZ-GB-2312")) {
                        listNames.add("简体中文GB2312");
                    } else {
                        listNames.add(dispName);
                    }
                }
            }
        }
        // Returns null when no charset passes the filters; callers must check before using the
        // dialog.
        if (result.size() == 0) {
            return null;
        }
        nameList = new CharSequence[listNames.size()];
        listNames.toArray(nameList);
        // Every row uses the same encoding icon.
        int[] icons = new int[nameList.length];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = R.drawable.kr_icon_bianma;
        }
        AlertDialog dlg = new AlertDialog(act);
        dlg.setFromResource(true);
        dlg.setSingleChoiceItems(nameList, icons, curSelIndex,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int index) {
                        // Stores the choice in the static TextEncoding.DefaultAnsiCharsetName,
                        // which is global. For doc type 1 the current file is then reopened
                        // asynchronously with code 109, so it is decoded again with the new
                        // charset.
                        TextEncoding.DefaultAnsiCharsetName = (String) result.get(index);
                        dialog.dismiss();
                        if (viewer.getDocType() == 1) {
                            String fullPath = (String) viewer.doc.getFullPath();
                            viewer.asyncOpenFile(fullPath, null, 109);
                        }
                    }

                });
        dlg.clearBlurBehind();
        dlg.show();
        return dlg;
    }


    /*
     * 显示在线云同步好友列表
     */
    public static Dialog showSyncOtherUserListDlg(final Context ctx, final CharSequence[] names) {
        // The names serve as row labels and as the user name passed to loadUserOnlineBooks, so
        // each entry must be a String or the cast throws ClassCastException. Index -1 means no row
        // starts checked.
        AlertDialog dlg = new AlertDialog(ctx);
        dlg.setTitle(R.string.menu_load_other_cloud_books);
        dlg.setSingleChoiceItems(names, (Drawable[]) null, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                dialog.dismiss();
                SyncUtil.getInstance().loadUserOnlineBooks((String) names[index], ctx);
            }
        });
        dlg.clearBlurBehind();
        dlg.show();
        return dlg;
    }

    /**
     * Dialog id constant for the toolbox.
     */
    public static final int TOOLBOX_DLG_ID = 1001;

    /**
     * 工具箱对话框
     *
     * @return 总是 false
     */
    public static boolean showToolbox(Activity act, final KJViewer viewer, int[] toolbarCmdIds) {
        // With null or empty ids nothing is shown. Otherwise icon and text resource arrays are
        // built in parallel with the command ids through ResourceManager, and the which value
        // Toolbox reports is passed unchanged to onViewerCmd.
        if (toolbarCmdIds != null && toolbarCmdIds.length > 0) {
            int[] imgResIds = new int[toolbarCmdIds.length];
            int[] txtResIds = new int[toolbarCmdIds.length];
            for (int i = 0; i < toolbarCmdIds.length; i++) {
                imgResIds[i] = ResourceManager.getToolbarIcon(toolbarCmdIds[i]);
                txtResIds[i] = ResourceManager.getToolbarText(toolbarCmdIds[i]);
            }
            Toolbox.show(act, R.string.common_dlg_text_toolbar_menu, toolbarCmdIds,
                    imgResIds, txtResIds, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            viewer.onViewerCmd(which);
                        }
                    });
        }
        return false;
    }

    /**
     * 退出对话框
     */

    public static void showQuitDlg(final Activity act) {
        // The checkbox shows the inverse of showQuitConfirmDlg, so checked means "don't ask
        // again".
        LayoutInflater inflator = (LayoutInflater) act.getSystemService(act.LAYOUT_INFLATER_SERVICE);
        View layout = inflator
                .inflate(R.layout.dlg_quit_confirm, null);
        CheckBox btn = (CheckBox) layout.findViewById(R.id.btn_visible);
        btn.setChecked(!ApplicationInfo.setting.globSetting.showQuitConfirmDlg);
        final CheckBox btns = btn;
        AlertDialog dlg = new AlertDialog(act);
        dlg.setView(layout);
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (dialog != null)
                    dialog.dismiss();
                // Only when the box is checked is the flag turned off, the settings saved and
                // setDowning(false) called. The activity finishes either way.
                if (btns.isChecked()) {
                    ApplicationInfo.setting.globSetting.showQuitConfirmDlg = false;
                    StorageService.instance().saveSetting(ApplicationInfo.setting);
                    DownLoadAPKService.setDowning(false);
                }
                act.finish();
            }
        });
        // The second button only closes the dialog and keeps the activity running.
        dlg.setNegativeButton(R.string.again_see_see, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        dlg.clearBlurBehind();
        dlg.show();
    }

    /**
     * 更新对话框
     */
    public static void showUpdateBookDlg(final Activity act, final List<BookNetMark> list, final UIListener listener) {
        // The work is posted to the UI thread, so this can be called from a background thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflator = (LayoutInflater) act.getSystemService(act.LAYOUT_INFLATER_SERVICE);
                View layout = inflator
                        .inflate(R.layout.dlg_update_confirm, null);
                LinearLayout booklayout = (LinearLayout) layout.findViewById(R.id.llyt_books);
                // Lists the first few books from the list in the dialog body.
                UIFactory.setBookLayout(act, booklayout, list);
                AlertDialog dlg = new AlertDialog(act);
                dlg.setView(layout);
                // Button labels go through Html.fromHtml so markup in the string resources
                // renders. The positive button does nothing beyond closing, and only the negative
                // button notifies the listener, with "OK".
                dlg.setPositiveButton(Html.fromHtml(act.getString(R.string.see_you_next_time)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                dlg.setNegativeButton(Html.fromHtml(act.getString(R.string.update_immediately)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (listener != null) {
                            listener.notifyUI("OK");
                        }
                    }
                });
                dlg.clearBlurBehind();
                dlg.show();
            }
        });
    }

    private static void setBookLayout(final Activity act, LinearLayout layout, final List<BookNetMark> list) {
        // Only the first three entries get a line, numbered from 1 as "1.name". The loop still
        // walks the rest of the list without adding views.
        int count = 0;
        for (BookNetMark marks : list) {
            if (++count <= 3) {
                TextView tv = new TextView(act);
                // Opaque gray text at size 15, which setTextSize reads as sp by default.
                tv.setTextColor(0xff6e6e6e);
                tv.setTextSize(15);
                tv.setText(count + "." + marks.book_name);
                layout.addView(tv);
            }
        }
    }

    /**
     * 签到退出对话框
     *
     * @param toSignClickListener 点击签到按钮的时候的监听器
     */

    public static void showSignDlgQuit(final Activity act, DialogInterface.OnClickListener toSignClickListener) {
        LayoutInflater inflator = (LayoutInflater) act.getSystemService(act.LAYOUT_INFLATER_SERVICE);
        View layout = inflator
                .inflate(R.layout.dlg_sign_quit_confirm, null);


        // The number shown is derived, not loaded: whole days since a fixed reference time
        // (clamped at 0) times 1120, plus 10136, plus up to 500000 scaled by the current hour. Ten
        // days in, at hour 12, it gives 10136 + 11200 + 250000 = 271336.
        long timeline = StringUtil.calculateTime("2014-09-16 00:00:00");
        long curtime = System.currentTimeMillis();
        long chazhi = curtime - timeline;
        if (chazhi < 0) {
            chazhi = 0;
        }
        // Integer division keeps only completed days.
        long dayCount = chazhi / (24 * 60 * 60 * 1000);

        long value = (long) (10136 + dayCount * 1120);


        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        // hours runs from 0 to 23, so ratio stays below 1. At hour 23 it is about 0.958, which
        // adds 479166.
        float ratio = (1.0f * hours / 24);
        value += (long) (500000 * ratio); // 0~50万

        String tipString = act.getString(R.string.quit_sign_number);
        // The string resource must contain one %s for the formatted number.
        tipString = String.format(tipString, Long.toString(value));


        final TextView textView = (TextView) layout.findViewById(R.id.content);

        textView.setText(Html.fromHtml(tipString));

        final TextView pTxtView = (TextView) layout.findViewById(R.id.promotion);
        String navigateString = act.getString(R.string.quit_sign_navigate);
        pTxtView.setText(Html.fromHtml(navigateString));
        AlertDialog dlg = new AlertDialog(act);
        // The negative button gets the sign-in background and the caller's listener, and the
        // positive button closes the dialog and finishes the activity.
        dlg.setNegativeButtonBg(R.drawable.dlg_btn_sign_selector);
        dlg.setView(layout);
        dlg.setPositiveButton(R.string.quit_system_txt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                act.finish();
            }
        });
        dlg.setNegativeButton(Html.fromHtml(act.getString(R.string.quit_to_sign_txt)), toSignClickListener);
        dlg.clearBlurBehind();
        dlg.show();
    }

    /**
     * @param act    当前场景
     * @param layout 布局
     * @param onOk   确认
     */
    public static AlertDialog showBuyBookTips(Context act, View layout, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        // Shows the dialog right away; use the five-argument form with show false to get it back
        // unshown.
        return showBuyBookTips(act, layout, onOk, onCancel, true);
    }


    /**
     * A button is added only when its listener is non-null, so passing null for both gives a
     * dialog with no buttons.
     */
    public static AlertDialog showBuyBookTips(Context act, View layout, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel, boolean show) {
        AlertDialog dlg = new AlertDialog(act);
        dlg.setView(layout);
        if (onOk != null)
            dlg.setPositiveButton(R.string.ok, onOk);
        if (onCancel != null)
            dlg.setNegativeButton(R.string.cancel, onCancel);
        dlg.clearBlurBehind();
        if (show)
            dlg.show();
        return dlg;
    }

    public static void showInputMoney(final Context act, final OnInputMoneyListener listener) {
        // Both button handlers call dlg.dismiss() themselves with auto-dismiss turned off, so OK
        // can leave the dialog open while the amount is invalid.
        final AlertDialog dlg = new AlertDialog(act);
        dlg.setAutoDismiss(false);

        LayoutInflater inflater = (LayoutInflater) act
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.ctrl_recharge_input_money, null);

        dlg.setView(layout);

        final EditText inputTxt = (EditText) layout.findViewById(R.id.input);
        final TextView text = (TextView) layout.findViewById(R.id.book_money);
        final TextView cellTxt = (TextView) layout.findViewById(R.id.cell);
        inputTxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String chars = s.toString();
                // StringUtil.toFen turns the typed text into fen. At one fen or more, the label
                // shows toYuan's text, then "元=", then the same fen value as the number of coins,
                // and the extra cell row appears. Otherwise the prompt returns and the row is
                // hidden.
                long fen = StringUtil.toFen(chars);
                if (fen >= 1) {
                    String yuan = StringUtil.toYuan(fen);

                    String rsour = act.getString(R.string.input_money_txt5);
                    String str = String.format(rsour, yuan + "元=" + fen + "书币");
                    text.setText(Html.fromHtml(str));
                    cellTxt.setVisibility(View.VISIBLE);
                } else {
                    text.setText(R.string.input_money_txt1);
                    cellTxt.setVisibility(View.GONE);
                }
            }
        });

        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String inputChars = inputTxt.getText().toString();
                // Empty input or less than one fen leaves the dialog open. A valid amount closes
                // the dialog, hides the keyboard for the input field, then passes the amount in
                // fen to the listener.
                if (!StringUtil.isEmpty(inputChars)) {
                    long fen = StringUtil.toFen(inputChars);
                    if (fen >= 1) {
                        dlg.dismiss();

                        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputTxt.getWindowToken(), 0);
                        if (listener != null)
                            listener.OnInput(fen);
                    }
                }
            }
        });

        dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dlg.dismiss();
            }
        });
        dlg.clearBlurBehind();
        dlg.show();
    }

    /**
     * Returns the dialog without showing it; the caller must call show.
     */
    public static AlertDialog setViewTips(Context act, int title, View layout) {
        AlertDialog dlg = new AlertDialog(act);
        dlg.setTitle(title);
        dlg.setView(layout);

        dlg.clearBlurBehind();

        return dlg;
    }

    /**
     * 关于信息对话框
     */
    public static Dialog createAboutUsDlg(final Activity act) {
        // The title line is the about text followed by the app version name. The dialog is
        // returned unshown.
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(act.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dlg_about_us, null);
        TextView tvTitle = (TextView) layout.findViewById(R.id.tvTitle);
        String version = ValueUtil.getAppVersionName();
        tvTitle.setText(act.getString(R.string.txt_about_line) + version);
        AlertDialog dlg = new AlertDialog(act);
        dlg.setView(layout);
        dlg.setPositiveButton(R.string.close, null);
        dlg.setNegativeButton(R.string.rating, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Opens the app's store page through ACTION_VIEW with request code 8601. Any
                    // Exception or Error, for example when no app can handle the market URI, is
                    // caught and ignored.
                    Uri uri = Uri.parse("market://details?id=com.torsaza.framework");
                    Intent it = new Intent();
                    it.setAction(Intent.ACTION_VIEW);
                    it.setData(uri);
                    act.startActivityForResult(it, 8601);
                } catch (Exception e) {
                } catch (Error e) {
                }
            }
        });
        // Clears the dim and blur flags directly on the window instead of calling clearBlurBehind.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        return dlg;
    }

    /**
     * 联系客服的对话框
     */
    public static Dialog createCustomServiceDlg(final Context act) {
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(act.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.ctrl_custom_service_dlg, null);
        // Parallel arrays where index i describes one contact row: the row view id, its icon and
        // its label. Adding a row means extending all three by one entry.
        final int[] itemIds = {R.id.item4};
        final int[] iconIds = {R.drawable.contact_weixing};
        final int[] nameIds = {R.string.ct_dlg_weixing};
        View view;
        ImageView image;
        TextView text;
        for (int i = 0; i < itemIds.length; i++) {
            view = layout.findViewById(itemIds[i]);
            image = (ImageView) view.findViewById(R.id.icon_channal);
            image.setImageResource(iconIds[i]);
            text = (TextView) view.findViewById(R.id.txt_channal);
            text.setText(nameIds[i]);
        }

        AlertDialog dlg = new AlertDialog(act);
        String title = act.getString(R.string.ct_dlg_tile);
        // The title string resource may hold HTML, so it is rendered through Html.fromHtml.
        dlg.setTitle(Html.fromHtml(title));
        dlg.setView(layout);
        // The dialog is returned unshown; its one button sits in the negative slot.
        dlg.setNegativeButton(R.string.ok, null);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        return dlg;
    }

    /**
     * 弹出确认对话框
     *
     * @param act
     * @param titleRes   标题的资源id
     * @param messageRes 提示的资源id
     * @param onOk       按确认按钮触发的事件
     * @param onCancel   按取消按钮触发的事件
     */
    public static void showConfirmDlg(Activity act, int titleRes, int messageRes,
                                      DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        AlertDialog dlg = new AlertDialog(act);
        // A title resource of 0 means no title is set.
        if (titleRes != 0) {
            dlg.setTitle(titleRes);
        }
        dlg.setMessage(messageRes);
        dlg.setPositiveButton(R.string.ok, onOk);
        dlg.setNegativeButton(R.string.cancel, onCancel);
        dlg.clearBlurBehind();
        dlg.show();
    }

    public static void showConfirmDlg(Activity act, int titleRes, Spanned message,
                                      DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        // The message is a Spanned, so styled text shows as given.
        AlertDialog dlg = new AlertDialog(act);
        if (titleRes != 0) {
            dlg.setTitle(titleRes);
        }
        dlg.setMessage(message);
        dlg.setPositiveButton(R.string.ok, onOk);
        dlg.setNegativeButton(R.string.cancel, onCancel);
        dlg.clearBlurBehind();
        dlg.show();
    }

    /**
     * 弹出确认对话框
     *
     * @param act
     * @param titleRes   标题的资源id
     * @param messageRes 提示的资源id
     * @param onOk       按确认按钮触发的事件
     * @param onCancel   按取消按钮触发的事件
     */
    public static void showConfirmDlg(Activity act, int titleRes, int messageRes,
                                      int okId, int cancelId, DialogInterface.OnClickListener onOk,
                                      DialogInterface.OnClickListener onCancel) {
        AlertDialog dlg = new AlertDialog(act);
        if (titleRes != 0) {
            dlg.setTitle(titleRes);
        }
        dlg.setMessage(messageRes);
        // Button labels come from the given resource ids and pass through Html.fromHtml, so they
        // may carry markup.
        String okstr = act.getString(okId);
        String cancelstr = act.getString(cancelId);
        dlg.setPositiveButton(Html.fromHtml(okstr), onOk);
        dlg.setNegativeButton(Html.fromHtml(cancelstr), onCancel);
        dlg.clearBlurBehind();
        dlg.show();
    }

    /**
     * 弹出确认对话框，增加对话框关闭时的监听
     *
     * @param act
     * @param titleRes   标题的资源id
     * @param messageRes 提示的资源id
     * @param onOk       按确认按钮触发的事件
     * @param onCancel   按取消按钮触发的事件
     * @param onDismiss  对话框关闭时触发的事件
     */
    public static void showConfirmDlg(Activity act, int titleRes, int messageRes,
                                      int okId, int cancelId, DialogInterface.OnClickListener onOk,
                                      DialogInterface.OnClickListener onCancel, DialogInterface.OnDismissListener onDismiss) {
        AlertDialog dlg = new AlertDialog(act);
        if (titleRes != 0) {
            dlg.setTitle(titleRes);
        }
        dlg.setMessage(messageRes);
        String okstr = act.getString(okId);
        String cancelstr = act.getString(cancelId);
        dlg.setPositiveButton(Html.fromHtml(okstr), onOk);
        dlg.setNegativeButton(Html.fromHtml(cancelstr), onCancel);
        // The same as the form above, plus a listener that runs whenever the dialog closes,
        // whichever button or path closed it.
        dlg.setOnDismissListener(onDismiss);
        dlg.clearBlurBehind();
        dlg.show();
    }

    /**
     * 弹出确认对话框
     *
     * @param act
     * @param titleRes   标题的资源id
     * @param messageRes 提示的文本
     * @param onOk       按确认按钮触发的事件
     * @param onCancel   按取消按钮触发的事件
     */
    public static void showConfirmDlg(Activity act, int titleRes, String messageRes,
                                      int okId, int cancelId, DialogInterface.OnClickListener onOk,
                                      DialogInterface.OnClickListener onCancel) {
        AlertDialog dlg = new AlertDialog(act);
        if (titleRes != 0) {
            dlg.setTitle(titleRes);
        }
        // The same as the resource-id form, but the message is plain text given directly.
        dlg.setMessage(messageRes);
        String okstr = act.getString(okId);
        String cancelstr = act.getString(cancelId);
        dlg.setPositiveButton(Html.fromHtml(okstr), onOk);
        dlg.setNegativeButton(Html.fromHtml(cancelstr), onCancel);
        dlg.clearBlurBehind();
        dlg.show();
    }

    /**
     * 显示阅读页面上的弹出工具条的对话框
     *
     * @return 参数有效并弹出时为 true，否则为 false
     */
    public static boolean showFloatingTextToolbar(Activity act, int[] resTitles, int[] resCmdIds, final int y, final int anchor, final Object target, final FloatingTextToolbar.OnClickListener lst) {
        // Returns false, without showing anything, when the titles, the command ids or the
        // listener are null.
        if (resTitles == null || resCmdIds == null || lst == null) return false;

        FloatingPanel panel = new FloatingPanel(act);
        if (panel != null) {
            final FloatingTextToolbar.OnClickListener proxy;
            // A full-screen dialog with a transparent background hosts the panel, so only the
            // toolbar itself is visible over the page.
            final Dialog popWin = new Dialog(act, android.R.style.Theme_NoTitleBar_Fullscreen);
            popWin.setContentView(panel);
            popWin.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            // The proxy closes the popup before forwarding the click, so the caller's handler runs
            // with the popup already gone.
            proxy = new FloatingTextToolbar.OnClickListener() {
                public void onClick(final View view, Object tag) {
                    popWin.dismiss();
                    if (lst != null) lst.onClick(view, tag);
                }
            };
            panel.setFloatingTextToolbar(y, anchor, resTitles, resCmdIds, proxy, target);
            panel.smartSetPos(y, y);
            panel.setVisibility(View.VISIBLE);
            // A tap on the panel outside the toolbar buttons closes the popup without calling the
            // listener.
            panel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popWin.dismiss();
                }
            });
            popWin.show();
        }
        return true;
    }


    /**
     * 字体、背景颜色切换对话框
     */

    public static void showColorDlg(
            Context act,
            int color,
            int title,
            boolean alphaSliderEnabled,
            final ColorPickerDialog.OnColorChangedListener lst) {
        ColorPickerDialog picker = new ColorPickerDialog(act, color);
        picker.setOnColorChangedListener(lst);
        picker.setTitle(title);
        // The alpha slider is shown only when asked for. The dim and blur flags are cleared so the
        // page stays visible behind the picker.
        if (alphaSliderEnabled) picker.setAlphaSliderVisible(true);
        picker.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        picker.show();
    }

    /**
     * 添加到书架
     *
     * @param fullPath 添加到书架的路径
     */
    public static void addToShelf(Activity act, String fullPath) {
        try {
            // Builds a fresh entry with an empty last-read bookmark and the current time. Any
            // exception along the way is printed and swallowed, so the caller gets no signal that
            // it failed.
            BookUrl url = new BookUrl(fullPath);
            url.lastReadBmc = new BookmarkWithContent();
            url.initTime();
            if (ApplicationInfo.history != null) {
                BookUrl oldUrl = ApplicationInfo.history.find(url);
                boolean isFromPDF = false;
                // A path containing "PDF" (case-sensitive) always adds the new entry and skips the
                // shelf refresh. Otherwise an existing entry for the same book is reused, so it
                // keeps its reading position.
                if (fullPath.contains("PDF")) {
                    isFromPDF = true;
                } else if (oldUrl != null) {
                    url = oldUrl;
                }
                // add returns the entries pushed out of the history; their rows are deleted before
                // the remaining history is saved.
                List<BookUrl> removeUrls = ApplicationInfo.history.add(url, true);
                if (StorageService.instance() != null) {
                    StorageService.instance().deleteReadHistory(removeUrls);
                    // The id is reset to 0 so that saveReadHistory writes the entry (it skips the
                    // ones that have a row); it finds the stored row by the path and reuses it.
                    url.id = 0l;
                    StorageService.instance().saveReadHistory(ApplicationInfo.history);
                }
                if (ApplicationInfo.nbookShelfPage != null && !isFromPDF) {
                    ApplicationInfo.nbookShelfPage.bookShelfOperation.refreshFaceBook();
                }
            } else {
                // Fallback when no history is loaded in memory: the storage service is started,
                // the history is read from storage and updated in a local list.
                // ApplicationInfo.history is not set here.
                StorageService.startService(act);
                ReadHistory his = StorageService.instance().loadReadHistory();
                BookUrl oldUrl = his.find(url);
                if (oldUrl != null) {
                    url = oldUrl;
                }
                List<BookUrl> removeUrls = his.add(url, true);
                if (StorageService.instance() != null) {
                    StorageService.instance().deleteReadHistory(removeUrls);
                    url.id = 0l;
                    StorageService.instance().saveReadHistory(his);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从书架上删除
     *
     * @param fullPath 从书架上删除的路径
     */
    public static boolean delFromShelf(Activity act, String fullPath) {

        // Returns false, changing nothing, when the path is empty, storage is not started, the
        // path does not parse to a file path, or no valid book row exists for it.
        if (StringUtil.isEmpty(fullPath) || StorageService.instance() == null)
            return false;
        KJFileUrl url = KJFileUrl.parse(fullPath);
        if (url == null || StringUtil.isEmpty(url.filePath))
            return false;

        Book book = StorageService.instance().findBookByPath(fullPath);
        if (book == null || !book.isValid())
            return false;

        // The book row is deleted by id first. Then the first history entry whose parsed file path
        // matches, ignoring case, is removed from the in-memory list; nothing here writes the
        // history back.
        StorageService.instance().deleteBookById(book.id);
        if (ApplicationInfo.history != null) {
            for (int i = 0; i < ApplicationInfo.history.size(); i++) {
                BookUrl bookUrl = ApplicationInfo.history.get(i);
                if (bookUrl == null || bookUrl.url == null)
                    continue;
                KJFileUrl cur = KJFileUrl.parse(bookUrl.url);
                if (cur != null && url.filePath.equalsIgnoreCase(cur.filePath)) {
                    ApplicationInfo.history.remove(i);
                    // Stops after the first match, so the index shift caused by remove never skips
                    // an entry.
                    break;
                }
            }
        }

        // Returns true once the book row is deleted, even when no history entry matched.
        return true;
    }

    /**
     * 显示 vip 信息的提示框
     *
     * @param ctx          当前场景
     * @param txt1         第一行提示信息的资源id
     * @param txt2         第二行提示信息的资源id
     * @param txt3         第三行提示信息的资源id
     * @param stringOkId   确定按钮的文本id
     * @param stringCancelId 取消按钮的文本id
     * @param onOk         按确认按钮触发的事件
     * @param onCancel     按取消按钮触发的事件
     */
    public static void showGetVipDlg(final Context ctx, int txt1, int txt2, int txt3, int stringOkId, int stringCancelId, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dlg_get_vip_tips, null);
        final TextView explainTxt = (TextView) layout.findViewById(R.id.explain_txt);
        final TextView firstTxt = (TextView) layout.findViewById(R.id.first_txt);
        final TextView secondTxt = (TextView) layout.findViewById(R.id.second_txt);
        // The three text resources fill the explain line, the first line and the second line, in
        // that order, each rendered through Html.fromHtml.
        String s0 = ctx.getString(txt1);
        String s1 = ctx.getString(txt2);
        String s2 = ctx.getString(txt3);
        String okstr = ctx.getString(stringOkId);
        String cancelstr = ctx.getString(stringCancelId);
        explainTxt.setText(Html.fromHtml(s0));
        firstTxt.setText(Html.fromHtml(s1));
        secondTxt.setText(Html.fromHtml(s2));

        AlertDialog dlg = new AlertDialog(ctx);
        dlg.setView(layout);
        // OK and cancel labels also pass through Html.fromHtml, so the resources may style them.
        dlg.setPositiveButton(Html.fromHtml(okstr), onOk);
        dlg.setNegativeButton(Html.fromHtml(cancelstr), onCancel);
        dlg.clearBlurBehind();
        dlg.show();
    }


    /**
     * 评论成功的提示弹框
     *
     * @param ctx          当前场景
     * @param msgId        设置提示信息时的资源id
     * @param map          图片
     * @param okstrId      确定的button文本id
     * @param cancelstrId  取消的button文本id
     * @param onOk    确定的button的监听器
     * @param onCancel 取消的button的监听器
     */
    public static void perfectCommentDlg(final Context ctx, int msgId, Bitmap map, int okstrId, int cancelstrId, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        // ctx must be an OnlineBookStoreActivity or the cast throws ClassCastException. Nothing is
        // shown once that activity is finishing.
        OnlineBookStoreActivity activity = (OnlineBookStoreActivity) ctx;
        if (activity.isFinishing())
            return;
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dlg_perfect_comment, null);

        View titleView = layout.findViewById(R.id.upload_title);
        View noImageLayout = layout.findViewById(R.id.no_image_layout);
        TextView textView = (TextView) layout.findViewById(R.id.explain_txt);
        ImageView imageView = (ImageView) layout.findViewById(R.id.image);
        TextView contactView = (TextView) layout.findViewById(R.id.contact);
        // A positive msgId selects message mode: the upload title is hidden, the message is shown,
        // and the contact line opens the customer-service dialog. Any other value shows only the
        // title view.
        if (msgId > 0) {
            titleView.setVisibility(View.GONE);
            noImageLayout.setVisibility(View.VISIBLE);
            String msg = ctx.getString(msgId);
            textView.setText(Html.fromHtml(msg));

            String contactString = ctx.getString(R.string.perfect_comment_txt4);
            contactView.setText(Html.fromHtml(contactString));
            contactView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Dialog dialog = createCustomServiceDlg(ctx);
                    dialog.show();
                }
            });
        } else {
            titleView.setVisibility(View.VISIBLE);
            noImageLayout.setVisibility(View.GONE);
        }
        // The image row is shown only when a bitmap is passed.
        if (map != null) {
            imageView.setImageBitmap(map);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        String okstr = ctx.getString(okstrId);
        String cancelstr = ctx.getString(cancelstrId);
        AlertDialog dlg = new AlertDialog(ctx);
        dlg.setView(layout);
        // The ok label and onOk go into the negative slot and the cancel pair into the positive
        // slot, so each label stays with its listener while the two swap sides.
        dlg.setNegativeButton(Html.fromHtml(okstr), onOk);
        dlg.setPositiveButton(Html.fromHtml(cancelstr), onCancel);
        dlg.clearBlurBehind();
        dlg.show();
    }

    /**
     * 弹出重置对话框
     *
     * @param ctx      当前场景
     * @param listener 监听器
     */
    public static void showResetDlg(Context ctx, View.OnClickListener listener) {
        // A plain Dialog with its own frame style. The confirm button gets the caller's listener
        // directly, and nothing here closes the dialog on confirm; only the close button dismisses
        // it.
        final Dialog dlg = new Dialog(ctx, R.style.new_alert_frame);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_reset_set, null);
        Button buttonConfirm = (Button) view.findViewById(R.id.btn_confirm);
        Button buttonClose = (Button) view.findViewById(R.id.btn_close);
        buttonConfirm.setOnClickListener(listener);
        buttonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dlg != null) {
                    dlg.dismiss();
                }
            }
        });
        dlg.setContentView(view);
        dlg.show();
    }

    /**
     * 弹出添加书籍对话框
     *
     * @param ctx      当前场景
     * @param detail   详情信息
     * @param listener 监听器
     */
    public static void showAddBookDlg(final Context ctx, String detail, final DlalogClickListener listener) {
        // Both buttons close the dialog first and then notify the listener, so the callbacks run
        // with the dialog already gone. A null detail leaves the layout's own text in place.
        final Dialog dlg = new Dialog(ctx, R.style.new_alert_frame);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_mark_add_to_shelf, null);
        TextView detailTv = (TextView) view.findViewById(R.id.detail);
        Button buttonConfirm = (Button) view.findViewById(R.id.btn_confirm);
        Button buttonClose = (Button) view.findViewById(R.id.btn_close);
        if (detail != null) {
            detailTv.setText(detail);
        }
        buttonConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dlg != null) {
                    dlg.dismiss();
                }
                if (listener != null) {
                    listener.onClickOk();
                }
            }
        });
        buttonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dlg != null) {
                    dlg.dismiss();
                }
                if (listener != null) {
                    listener.onClickCancel();
                }
            }
        });
        dlg.setContentView(view);
        dlg.show();
    }

    /**
     * 对话框监听器
     */
    public interface DlalogClickListener {
        /***
         * 点击确定时调用
         */
        public void onClickOk();

        /***
         * 点击取消时调用
         */
        public void onClickCancel();
    }

    /**
     * 输入金额监听器 输入金额后回调出输入的金额
     */
    public interface OnInputMoneyListener {
        /**
         * Receives the entered amount in fen; showInputMoney calls it only with a value of at
         * least 1.
         */
        void OnInput(long fen);
    }
}
