/*
 * Implements the in-document search panel that sits over a KJViewer. It shows only for document
 * types 1 and 4, pushes the viewer's work area down by the panel height while visible, and puts it
 * back on dismiss. Each new query or forward step runs on a background thread behind a cancellable
 * progress dialog. Results come back through a Handler keyed by button id. Matches are kept as a
 * list of start bookmarks that prev/next walk, and a new search is made only when stepping past
 * the last recorded match.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.Bookmark;
import com.torsaza.framework.model.viewer.ITextDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.SearchCallback;
import com.torsaza.framework.model.viewer.SearchResult;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextPage;
import com.torsaza.framework.model.viewer.TextRange;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AndroidUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于显示文章内查找的frame
 */
public final class AndroidKJFileViewSearchFrame extends FrameLayout implements View.OnClickListener {

    private Button prev;
    private Button next;
    private Button search;
    private Button voice;

    private EditText content;
    private View frame;
    /**
     * Set only while the panel is shown; onDismiss clears it, so any handler result that arrives
     * later is ignored by onSearchResult and onSearchNextResult.
     */
    private KJViewer viewer;
    /**
     * Also the default start point for a new search and the place onSearchResult jumps back to
     * when nothing is found.
     */
    private Bookmark fileCurBm; // 查找发生时的起始位置
    private int curBmIndex = 0; // 当前指向的bookmark序号
    /**
     * Holds match start positions in the order found, so curBmIndex moves along it; null means no
     * successful search yet, which hides both arrows in updateUI.
     */
    private List<Bookmark> bookmarks; // 查找发生时保存现场的数组
    /**
     * True after the latest search found a match, so a further forward search may still succeed;
     * it decides whether next stays visible at the end of the list.
     */
    private boolean moreMatch = false; // 是否包括更多待匹配的项
    /**
     * Length of the last first-found match (end minus begin), reused to rebuild the selection when
     * revisiting a stored bookmark: begin 100, end 106 gives 6, so a bookmark at 250 selects
     * 250..256.
     */
    private int matchBytes = 0; // 匹配的区域的文字字节大小
    private String searchContent; // 要查找的内容
    private ProgressDialog msgDlg; // 后台进程进度条
    /**
     * Placeholder until show converts 48dp to pixels (at density 2.0 this is 96); onDismiss
     * subtracts whatever value is stored, so it must match what show added.
     */
    private int height = 48;

    public AndroidKJFileViewSearchFrame(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        initUI(context, attributeset);
    }

    public AndroidKJFileViewSearchFrame(Context context) {
        this(context, null);
    }

    private void initUI(Context context, AttributeSet attributeset) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ctrl_search_panel, this, true);

        frame = findViewById(R.id.search_edit_frame);
        prev = (Button) frame.findViewById(R.id.search_prev_btn);
        search = (Button) frame.findViewById(R.id.search_go_btn);
        voice = (Button) frame.findViewById(R.id.voice_search_btn);
        next = (Button) frame.findViewById(R.id.search_next_btn);
        content = (EditText) frame.findViewById(R.id.search_src_text);
        // The keyboard's search action starts a search just like the go button.
        content.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textview, int i, KeyEvent keyevent) {
                boolean b = false;
                if (i == EditorInfo.IME_ACTION_SEARCH) { // 点击了搜索按钮
                    onSearch();
                    b = true;
                }
                return b;
            }

        });

        // Reports a first, non-repeated BACK event as handled on the text box and, below, on every
        // button.
        content.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getRepeatCount() == 0;
            }
        });
        View.OnKeyListener lst = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getRepeatCount() == 0;
            }
        };
        search.setOnKeyListener(lst);
        voice.setOnKeyListener(lst);
        prev.setOnKeyListener(lst);
        next.setOnKeyListener(lst);

        // Both arrows start hidden because bookmarks is still null; the panel itself starts GONE
        // until show is called.
        updateUI();
        setClickable(true);
        // The root is clickable and routed to onClick, whose default branch closes the panel on a
        // tap outside the edit frame.
        setOnClickListener(this);
        prev.setOnClickListener(this);
        next.setOnClickListener(this);
        search.setOnClickListener(this);
        voice.setOnClickListener(this);
        setVisibility(View.GONE);
        // Voice search is enabled or disabled only here, from network state at construction time.
        voice.setEnabled(AndroidHardware.networkIsAvailable(context));
    }

    /**
     * Does nothing if the panel is already visible, so the work area is shifted down only once per
     * showing.
     */
    public void show(KJViewer viewer) {
        // Clears any pending resume-reading flag so a normal session searches what the user types.
        resumeReadingJump = false;
        if (viewer == null || viewer.setting == null) return;
        if (viewer.getDocType() == 1 || viewer.getDocType() == 4) {
            if (getVisibility() != VISIBLE) {
                this.viewer = viewer;
                fileCurBm = viewer.doc.getBookmark(); // 记录当前指向的bookmark
                initState();
                setVisibility(View.VISIBLE);
                updateUI();
                this.showTips(R.string.tips_search_help);
                // Height is recomputed here so that onDismiss later removes the same amount that
                // rc.top gains below.
                height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        48, getContext().getResources().getDisplayMetrics());

                Rect rc = new Rect(viewer.setting.workArea.area);
                rc.top += height;
                viewer.initWorkArea(rc);

                // 让输入框立即获取焦点而显示出输入法
                content.requestFocus();
                InputMethodManager ipm = (InputMethodManager) content.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Together with requestFocus, this toggles the soft keyboard so the user can type
                // at once.
                ipm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void initState() {
        searchContent = null;
        bookmarks = null;
        curBmIndex = 0;
        moreMatch = false;
    }

    /**
     * The exception is caught so the panel is hidden even if restoring the viewer fails.
     */
    private void onExit() {
        try {
            onDismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setVisibility(View.GONE);
    }

    /**
     * Undoes show: it restores the work area, resets search state and clears the selection. If
     * reading moved away from where the search began, it asks via a dialog whether to keep the new
     * position.
     */
    private void onDismiss() {
        if (viewer != null && viewer.setting != null && viewer.setting.workArea != null
                && viewer.setting.workArea.area != null) {
            Rect rc = new Rect(viewer.setting.workArea.area);
            rc.top -= height;
            viewer.initWorkArea(rc);
        }

        initState();
        ToastHelper.cancel();
        if (fileCurBm != null && viewer != null && viewer.doc != null
                && viewer.doc.getBookmark() != null
                && viewer.doc.getBookmark().txtPos != fileCurBm.txtPos) { // 回到开始查找时的位置
            UIFactory.showConfirmCurPosDlg((Activity) getContext(), viewer, fileCurBm);
        }
        matchBytes = 0;
        if (viewer != null && viewer.doc != null) {
            ((ITextDocument) viewer.doc).setSelection(null);
        }
        if (viewer != null) {
            viewer.refresh(false, null);
        }
        fileCurBm = null;
        viewer = null;
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click, including the close path, before the action runs.
        InputMethodManager inputmanager = (InputMethodManager) this.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputmanager.hideSoftInputFromWindow(content.getWindowToken(), 0);

        switch (v.getId()) {
            case R.id.search_go_btn:
                this.onSearch();
                break;
            case R.id.voice_search_btn:
                AndroidUtil.voiceSearchWithInstall((Activity) getContext(), R.id.voice_search_btn);
                break;
            case R.id.search_prev_btn:
                this.onPrev();
                break;
            case R.id.search_next_btn:
                this.onNext();
                break;
            // Taps inside the input area land here and do nothing, so they do not reach default
            // and close the panel.
            case R.id.search_edit_frame:
                // 吞掉事件,避免事件冒泡至下层组件
                break;
            default:
                onExit();
                break;
        }
    }

    /**
     * Handles the first result of a new query on the UI thread. A miss restores the starting page
     * and resets all state. A hit starts a fresh bookmark list holding just that match at index 0.
     */
    private void onSearchResult(SearchResult rc) {
        if (viewer == null) {
            return;
        }
        moreMatch = rc.isFind;
        if (!moreMatch) { // 未找到相同的
            matchBytes = 0;
            ((ITextDocument) viewer.doc).setSelection(null);
            showTips(R.string.tips_not_found_match_string);
            // 回到刚进入查找时的页面
            viewer.jumpToBm(fileCurBm);
            initState();
            updateUI();
        } else { // 找到符合的
            bookmarks = new ArrayList<Bookmark>();
            Bookmark bm = new Bookmark(rc.matchBeginPos);
            bookmarks.add(bm);
            setAndAdjustPos(bm);
            curBmIndex = 0;
            ITextDocument txtDoc = (ITextDocument) (viewer.doc);
            txtDoc.setSelection(new TextRange(rc.matchBeginPos, rc.matchEndPos));
            matchBytes = (int) (rc.matchEndPos - rc.matchBeginPos);
            updateUI();
        }
    }

    /**
     * Handles a forward search started from the last recorded match. A hit is appended and becomes
     * current. A miss keeps the list, jumps back to its last entry, and leaves moreMatch false so
     * updateUI hides next.
     */
    private void onSearchNextResult(SearchResult rc) {
        if (viewer != null) {
            ITextDocument txtDoc = (ITextDocument) viewer.doc;
            moreMatch = rc.isFind;
            if (moreMatch) { // 找到符合的
                bookmarks.add(new Bookmark(rc.matchBeginPos));
                setAndAdjustPos(bookmarks.get(++curBmIndex));
                txtDoc.setSelection(new TextRange(rc.matchBeginPos, rc.matchEndPos));
            } else {
                showTips(R.string.tips_not_found_match_string);
                viewer.jumpToBm(bookmarks.get(bookmarks.size() - 1));
            }
            updateUI();
        }
    }

    /**
     * Created without a looper argument, so it runs on the thread that builds the view. The search
     * threads send their SearchResult here, and msg.what tells a new search from a next step.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog is closed before the result is used, whichever kind of search it
            // was.
            if (msgDlg != null) {
                msgDlg.dismiss();
                msgDlg = null;
            }
            SearchResult rc = (SearchResult) msg.obj;
            if (msg.what == R.id.search_go_btn) {
                onSearchResult(rc);
            } else if (msg.what == R.id.search_next_btn) {
                onSearchNextResult(rc);
            }
        }
    };

    boolean resumeReadingJump;//续读时跳转
    String inReadingContent;//续读时跳转的字符串

    /**
     * 设置搜索的类型是续读跳转
     *
     * @param flag
     */
    public void setIsResumeReading(boolean flag) {
        resumeReadingJump = flag;
    }

    /**
     * 续读跳转
     *
     * @param content
     */
    public void resumeToJump(String content) {
        // Sets the flag before onSearch, which then searches the supplied text instead of the box
        // contents.
        resumeReadingJump = true;
        inReadingContent = content;
        onSearch();
    }

    private void onSearch() {
        searchContent = content.getText().toString();
        if (resumeReadingJump) {
            searchContent = inReadingContent;
        }
        // An empty query returns before any thread or dialog is created.
        if (searchContent == null || searchContent.length() < 1) {
            return;
        }
        final SearchCallback callback = new SearchCallback();
        Thread searchTh = new Thread() {
            public void run() {
                ITextDocument txtDoc = (ITextDocument) viewer.doc;
                // Starts at document position 0 when the setting asks for it, otherwise at the
                // bookmark recorded when the panel opened.
                SearchResult rc = txtDoc.search(viewer.setting.txtSetting.isSearchFromBegin ?
                        new Bookmark(0) : fileCurBm, searchContent, callback);
                handler.sendMessage(Message.obtain(handler, R.id.search_go_btn, rc));
            }
        };
        searchTh.start();

        Context ctx = getContext();
        msgDlg = ProgressDialog.show(ctx, null, ctx.getString(R.string.tips_wait_for_search),
                true, true, new MsgDlgCancelListener(searchTh, callback));
        msgDlg.setCanceledOnTouchOutside(true);
    }

    /**
     * 查找上一个
     */
    private void onPrev() {
        // Steps back only among matches already found; it never searches backwards.
        if (curBmIndex > 0 && curBmIndex < bookmarks.size()) { //还有可以前移的
            Bookmark bm = bookmarks.get(--curBmIndex);
            setAndAdjustPos(bm);
            ITextDocument txtDoc = (ITextDocument) viewer.doc;
            txtDoc.setSelection(new TextRange(bm.txtPos, bm.txtPos + matchBytes));
        }
        updateUI();
    }

    /**
     * 查找下一个
     */
    private void onNext() {
        // Revisits a recorded match without searching, with the selection length rebuilt from
        // matchBytes.
        if (curBmIndex + 1 < bookmarks.size()) { // 已经存在的后一个手工翻页查找记录
            Bookmark bm = bookmarks.get(++curBmIndex);
            setAndAdjustPos(bm);
            ITextDocument txtDoc = (ITextDocument) viewer.doc;
            txtDoc.setSelection(new TextRange(bm.txtPos, bm.txtPos + matchBytes));
            updateUI();
        } else { // 新建一个手工翻页查找记录
            // No further search when the viewer is closed or the last search found nothing more.
            if (!viewer.isOpen() || !moreMatch) {
                return; // 已经找到最后一个匹配项
            }
            ToastHelper.cancel();

            final SearchCallback callback = new SearchCallback();
            Thread searchTh = new Thread() {
                @Override
                public void run() {
                    ITextDocument txtDoc = (ITextDocument) viewer.doc;
                    Bookmark bm = bookmarks.get(bookmarks.size() - 1);
                    // Continues from the last recorded match start, passing the query length along
                    // with it.
                    SearchResult rc = txtDoc.search(bm, searchContent.length(), searchContent, callback);
                    handler.sendMessage(Message.obtain(handler, R.id.search_next_btn, rc));
                }
            };
            searchTh.start();

            Context ctx = getContext();
            msgDlg = ProgressDialog.show(ctx, null, ctx.getString(R.string.tips_wait_for_search),
                    true, true, new MsgDlgCancelListener(searchTh, callback));
            msgDlg.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * 用当前指定的bookmark执行跳转，并根据需要调整屏显相对位置
     *
     * @param bm 跳转目标bookmark
     */
    private void setAndAdjustPos(Bookmark bm) {
        viewer.jumpToBm(bm);

        // 根据前一页中的行位置判断是否需要调整翻页
        TextDocument txtDoc = (TextDocument) viewer.doc;
        txtDoc.prevPage();
        TextPage page = txtDoc.getPage();
        int pItemIndex = page.lines.size();
        while (--pItemIndex >= 0) {
            if (page.lines.get(pItemIndex).bookmark.txtPos < bm.txtPos) // 找到小于指定bm的最后一个位置下标
            {
                break;
            }
        }

        if (pItemIndex >= 0) {
            // 将bm位置设置到页面中间段的位置
            pItemIndex /= 2;
            viewer.jumpToBm(page.lines.get(pItemIndex).bookmark);
        }
    }

    private void showTips(int resid) {
        Activity pActivity = (Activity) getContext();
        // Shows a short centred toast; onDismiss and onNext cancel any toast still showing.
        ToastHelper.show(pActivity, pActivity.getString(resid), 300, Gravity.CENTER);
    }

    /**
     * Prev appears only when curBmIndex is past the first match. Next appears if a later stored
     * match exists or moreMatch says another search may succeed.
     */
    private void updateUI() {
        if (bookmarks != null) {
            prev.setVisibility(curBmIndex > 0 ? View.VISIBLE : View.GONE);
            if (curBmIndex + 1 < bookmarks.size()) {
                next.setVisibility(View.VISIBLE);
            } else {
                next.setVisibility(moreMatch ? View.VISIBLE : View.GONE);
            }
        } else {
            prev.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
        }
    }

    /**
     * On cancel it flags the shared SearchCallback and waits up to one second for the search
     * thread. An interrupted wait is ignored.
     */
    private class MsgDlgCancelListener implements DialogInterface.OnCancelListener {
        SearchCallback callback;
        Thread thread;

        public MsgDlgCancelListener(Thread thread, SearchCallback callBack) {
            this.callback = callBack;
            this.thread = thread;
        }

        public void onCancel(DialogInterface dialog) {
            try {
                callback.setCancel();
                thread.join(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the request code the voice button used when starting recognition.
        if (requestCode == R.id.voice_search_btn) {
            AndroidUtil.getVoiceRecognitionResult(getContext(), requestCode, resultCode, data, this.onVoiceResult);
        }
    }

    private AndroidUtil.OnVoiceRecognitionResult onVoiceResult = new AndroidUtil.OnVoiceRecognitionResult() {
        @Override
        public void onResult(int requestCode, String strResult) {
            // Recognised speech replaces the box text and runs a normal search immediately.
            if (requestCode == R.id.voice_search_btn) {
                content.setText(strResult);
                onSearch();
            }
        }
    };
}
