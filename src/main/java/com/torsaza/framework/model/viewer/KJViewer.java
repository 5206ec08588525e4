/*
 * Keeps one open document in doc and routes everything through it: opening by file type, page
 * turns, key and pointer input, drawing and commands. Opening goes from openFile through
 * openFileImpl or openFileStartOrEnd to createDocument. onPostOpenFile then fires the change or
 * failure event and asks aniRefresh how to repaint. Settings, read history and the navigation
 * stack are read and written through settingDao. exit stops the alarm, drops the navigation stack
 * and releases resources, after which settingDao is null and the open methods return false. A
 * close requested while data is loading waits until the loading flag is cleared.
 */
package com.torsaza.framework.model.viewer;

import android.app.Dialog;

import com.torsaza.framework.advert.AdvertDisplayManager;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.InfoArea;
import com.torsaza.framework.model.viewer.config.Keyboard;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.model.viewer.config.ViewerSettingDaoBase;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.KJViewerPicDefaultTool;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;
import com.torsaza.framework.model.viewer.tool.KJViewerTxtDefaultTool;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.tool.AndroidKJViewerDragTool;
import com.torsaza.framework.os.android.model.tool.AndroidKJViewerTxtSelTool;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridBookInfoManager;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.List;
import java.util.TimerTask;

public class KJViewer extends KJViewerEventSwitch {
    /**
     * Null when no document is loaded. isOpen also asks the document itself, so most methods below
     * do nothing, or return a fallback, until a document is actually open.
     */
    public IDocument doc        = null;
    /**
     * Filled by initWorkArea and loadSetting and replaced as a whole by changeSetting. Its
     * workArea gives the full client rectangle used by draw and setDirtyRect.
     */
    public ViewerSetting setting            = new ViewerSetting();
    /**
     * Null until loadSetting or loadReadHistory runs. While it is null, saveReadPos skips the
     * history update but still records navigation info.
     */
    public ReadHistory readHis              = null;
    /**
     * Set to null by recycle(). Code that can run after exit must check it, as
     * saveCurNavigationInfo does.
     */
    public ReadBookNavigationStack naviStack= new ReadBookNavigationStack();
    /**
     * Written only when an open fails, so it holds the last path that could not be opened rather
     * than the open document's path.
     */
    public String currentFilePath;

    public boolean isOnlineBook ;

    /**
     * Collected by setDirtyRect and emptied by each draw. Empty means the next draw repaints the
     * whole work area.
     */
    public Rect rcUpdateArea = new Rect();
    /**
     * Starts as the base DAO and may be replaced by the constructor or loadSetting.
     * releaseResource sets it to null, and both openFile overloads then return false.
     */
    public IViewerSettingDao settingDao = new ViewerSettingDaoBase();
    /**
     * Host view. When it is null, refresh does nothing and aniRefresh always falls back to a plain
     * refresh.
     */
    protected IKJViewerHost owner      = null;
    protected KJViewerAlarmTask alarm        = null;
    /**
     * Shared empty bookmark that openFileImpl uses when the caller passes none.
     */
    protected final Bookmark ZeroBm= new Bookmark();

    /**
     * One args object reused for every animated refresh event; only isPlay is rewritten before
     * each fire.
     */
    private KJViewerAniRefreshEventArgs aniRefreshEventArgs = new KJViewerAniRefreshEventArgs(this, false);
    /**
     * Snapshot of the info area taken at the start of updateInfoArea, so that isChanged can tell
     * whether an event is needed.
     */
    private InfoArea _oldInfoArea = new InfoArea();
    public Dialog seekFilePosDialog;

    private boolean backFlag = false;

    public boolean isBackFlag() {
        return backFlag;
    }

    public void setBackFlag(boolean backFlag) {
        this.backFlag = backFlag;
    }

    /**
     * inDataLoading and requireCloseFlag are each read and written under their own lock object, so
     * different threads see consistent values.
     */
    protected boolean inDataLoading = false;
    protected Object dataStatusLock = new Object();
    protected boolean requireCloseFlag = false;
    protected Object requireCloseFlagLock = new Object();

    public KJViewerCallback kjViewerCallback;

    protected KJViewer(IViewerSettingDao dao)
    {
        settingDao=dao;
    }

    public KJViewer() {
    }

    protected boolean isInDataLoading()
    {
        synchronized (dataStatusLock) {
            return inDataLoading;
        }
    }
    /**
     * Ending a load (true to false) while a close is requested releases all resources, saving the
     * setting, and returns false without storing the new state. Example: inDataLoading true,
     * requireCloseFlag true, call with false, then releaseResource(true) runs and inDataLoading
     * stays true. In every other case the state is stored under dataStatusLock and true is
     * returned. The opening check reads inDataLoading outside the lock.
     */
    protected boolean setDataLoadingState(boolean state){
        if(inDataLoading && !state && isRequireClose()){
            MLog.d("RESOURCE", "@@@@@@@@@@@ release all resource in KJViewer @@@@@@@@@@@@@@@@@");
            releaseResource(true);
            return false;
        }
        synchronized (dataStatusLock) {
            MLog.d("RESOURCE", "$$$$$$$$$$ setDataLoadingState to:"+state);
            inDataLoading = state;
        }
        return true;
    }

    protected boolean isRequireClose() {
        synchronized (requireCloseFlagLock) {
            return requireCloseFlag;
        }
    }

    protected void setRequireCloseFlag(boolean flag) {
        MLog.d("RESOURCE", "$$$$$$$$$$ setRequireCloseFlag");
        synchronized (requireCloseFlagLock) {
            // Stored as given, so exit()'s setRequireCloseFlag(true) sets it and a close requested
            // during a load still happens.
            requireCloseFlag = flag;
        }
    }

    /**
     * Pauses auto scroll while the work-area change event fires and resumes it afterwards. The
     * pause only takes effect when a document is open. Always returns true.
     */
    public boolean initWorkArea(Rect workArea) {
        setBlockMode(true);
        setting.init(workArea.left, workArea.top, workArea.width(), workArea.height());
        fireChangeWorkAreaSizeEvent(null);
        setBlockMode(false);
        return true;
    }

    /**
     * With a null path, reopens the last read file named by settingDao. Otherwise a KOT extension
     * goes to openOnlineFile and any other path to openFile. The result of openFile is not
     * checked: the alarm starts and true is returned even if the file fails to open. Only a thrown
     * Exception or Error gives false.
     */
    public boolean init(String openFilePath) {
        try {
            if (openFilePath == null) {
                String lastFile = settingDao.loadLastReadFile();
                if (lastFile != null) {
                    openFile(lastFile);
                }
            } else {
                KJFileUrl url = KJFileUrl.parse(openFilePath);
                String format = FileInfo.getFileExeName(url.filePath);
                if(StringUtil.isEmpty(format) || !format.equalsIgnoreCase("KOT")){
                    openFile(openFilePath);
                    // Advert setup happens only for TXT files, and only when the application
                    // object exists and its activity orientation reads 2.
                    if (format !=null && format.equalsIgnoreCase("TXT")
                            && (ApplicationInfo.torsazaApp!=null && AndroidHardware.getActivityOrientation(ApplicationInfo.torsazaApp)==2)) {
                        AdvertDisplayManager.getInstance().init(setting);
                        AdvertDisplayManager.getInstance().requestDisplayRule(ApplicationInfo.torsazaApp, this);
                    }
                }else{
                    openOnlineFile(openFilePath);
                }
            }

            // Reuses an alarm that is still set, so calling init again restarts the same task
            // instead of creating a second one.
            if (alarm == null) {
                alarm = new KJViewerAlarmTask(this);
            }
            alarm.start();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stops and drops the alarm first, then clears the navigation stack and text line pool. Last
     * it closes the file and, when saveSetting is true, saves the read position and settings. Once
     * this has run, settingDao is null and openFile and asyncOpenFile return false.
     */
    public void exit(boolean saveSetting) {
        MLog.d("RESOURCE", "##################KJViewer exit");
        if (alarm != null) {
            alarm.stop();
            alarm = null;
        }

        recycle();

        releaseResource(saveSetting);
    }

   /**
    * Guarded by settingDao, so a second call does nothing. This covers the case where exit and a
    * deferred close from setDataLoadingState both reach this method.
    */
   protected void releaseResource(boolean saveSetting){
       MLog.d("RESOURCE", "################KJViewer releaseResource");
       if (settingDao != null) {
           closeFile(saveSetting);

           if(saveSetting){
               saveSetting();
           }
           settingDao = null;
       }
   }


    /**
     * Leaves naviStack null. Later navigation code therefore only works where it checks for null,
     * as saveCurNavigationInfo does.
     */
    public void recycle() {
        naviStack.stack.clear();
        naviStack.stack     = null;
        naviStack           = null;

        TextLinePool.recycle();
    }

    /**
     * A null dao keeps the current one. The startup full-screen flag goes through setFullScreen,
     * which fires an event only if the mode actually changes.
     */
    public boolean loadSetting(IViewerSettingDao dao) {
        if (dao != null) {
            settingDao = dao;
        }
        settingDao.loadSetting(setting);
        readHis = settingDao.loadReadHistory();
        setFullScreen(setting.globSetting.startupIsFullScreen);
        return true;
    }


    /**
     * Rereads the history only while a DAO is still attached; after release this does nothing.
     */
    public void loadReadHistory() {

        if (settingDao != null) {
            readHis = settingDao.loadReadHistory();
        }
    }

    /**
     * Needs a non-null settingDao. releaseResource calls it before nulling the DAO.
     */
    public boolean saveSetting() {
        settingDao.saveSetting(setting);

        return true;
    }

    /**
     * Maps the path through the DAO's last-path lookup and loads that file's last bookmark. It
     * then runs the same synchronous openFile path on the calling thread.
     */
    public boolean asyncOpenFile(String filePath, int fromCmdId) {
        if (settingDao == null) {
            return false;
        } else {
            String fileLastPath = settingDao.getFileLastPath(filePath);
            Bookmark bm = settingDao.loadFileLastBookmark(fileLastPath);
            return asyncOpenFile(fileLastPath, bm, fromCmdId);
        }
    }

    public boolean asyncOpenFile(String filePath, Bookmark bm, int fromCmdId) {
        return openFile(filePath, bm, fromCmdId);
    }

    /**
     * Same lookup as asyncOpenFile, with command 109, which aniRefresh handles by letting the
     * owner animate or else doing a plain refresh.
     */
    public boolean openFile(String filePath) {
        if (settingDao == null) {
            return false;
        } else {
            String fileLastPath = settingDao.getFileLastPath(filePath);
            Bookmark bm = settingDao.loadFileLastBookmark(fileLastPath);
            return openFile(fileLastPath, bm, 109);
        }
    }

    /**
     * Stores the path in BookInfoManager.filePath, which is static. If data for
     * ApplicationInfo.readBookId is already loaded, the file opens now. Otherwise only a viewer
     * callback is registered (with the third-party manager when cprs is 3), and true is returned
     * without opening anything.
     */
    public boolean openOnlineFile(String filePath){
        BookInfoManager.filePath=filePath;
        BookInfoManager bookInfoManage = BookInfoManager.getInstance();
        if(bookInfoManage.checkDataLoaded("" + ApplicationInfo.readBookId) ){
            openFile(filePath);
        }else{
            NBSBookInfo bookInfo = bookInfoManage.getCurrentBookInfo();
            if(bookInfo.cprs==3) {
                // third-party book source: register the callback with the third-party manager
                kjViewerCallback=new KJViewerCallback();
                ThridBookInfoManager thridBookInfoManager= ThridBookInfoManager.getInstance();
                thridBookInfoManager.setViewerCallBack(bookInfoManage, kjViewerCallback);
            }else{
                kjViewerCallback=new KJViewerCallback();
                bookInfoManage.setViewCallback(bookInfo, kjViewerCallback);//一打开阅读器，就记录阅读器回调
                bookInfoManage.setViewStatus(bookInfo, 2);//设置阅读器状态
            }
        }
        return true;
    }

    /**
     * Whatever branch runs, onPostOpenFile follows, so the host always receives either the
     * change-file event or the open-failed event plus a refresh.
     */
    public boolean openFile(String filePath, Bookmark bm, int fromCmdId) {
        boolean isOpenSuccess = false;

        // On a KOT document, command 105 (back to the previous inner file) opens it at its last
        // page and command 106 (on to the next one) at its start. Every other case goes through
        // the regular open.
        if (fromCmdId == 105 && isFormat("KOT")) {
            isOpenSuccess = openFileStartOrEnd(filePath, true);
        } else if (fromCmdId == 106 && isFormat("KOT")) {
            isOpenSuccess = openFileStartOrEnd(filePath, false);
        } else {
            isOpenSuccess = openFileImpl(filePath, bm);
        }

        onPostOpenFile(filePath, isOpenSuccess, fromCmdId);
        return isOpenSuccess;
    }

    /**
     * If a document is open and the path names one of its inner files, the same document is
     * reused. The current position is pushed onto the navigation stack before the switch, so back
     * navigation can return to it. Any other path closes the current document, saving its read
     * position, and opens a new one from disk. Exceptions are swallowed and give false; by then
     * the old document may already be closed.
     */
    public boolean openFileImpl(String filePath, Bookmark bm) {
        boolean isInner = false;
        boolean isOpenOK = false;
        String  innerFile = null;
        try {
            // A close was requested, so no new document is opened.
            if(isRequireClose()){return false;}

            if (filePath == null) {
                return false;
            }

            if (bm == null) {
                bm = ZeroBm;
            }

            if (isOpen()) {
                innerFile = doc.getInnerFile(filePath);

                isInner = (innerFile != null);

                // Saves the read position while the old document is still open, because
                // saveReadPos does nothing once doc is closed.
                if (!isInner) {
                    closeFile(true);
                }
            }

            //打开新文件
            if (!isInner) {
                // Null when the path is empty, when the extension maps to no document type, or
                // when the text document fails to open.
                doc = openDiskDocument(filePath, bm);
                isOpenOK = (doc != null);
            } else {
                saveCurNavigationInfo(false);
                isOpenOK = doc.openInnerFile(innerFile, bm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOpenOK;
    }


    /**
     * 从doc第一章/最后一章打开书籍
     *
     * @param filePath
     * @param isEndPage
     * @return
     */
    public boolean openFileStartOrEnd(String filePath, boolean isEndPage) {
        // Casts doc to TextDocument, so this path only serves text-based documents. innerFile
        // stays null when nothing is open. The loading flag is set for the whole call, so a close
        // requested meanwhile runs in the finally block instead of in the middle of the open.
        boolean isOpenOK = false;
        setDataLoadingState(true);
        try{
            if(isRequireClose()){return false;}

            if (filePath != null) {
                String innerFile = null;
                if (isOpen()) {
                    innerFile = doc.getInnerFile(filePath);
                }
                saveCurNavigationInfo(false);
                isOpenOK = ((TextDocument) doc).openInnerFile(innerFile, isEndPage);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            setDataLoadingState(false);
        }

        return isOpenOK;
    }


    /**
     * On failure, records the path and fires the open-failed event before the refresh. The command
     * id then selects the refresh style in aniRefresh. Exceptions are swallowed. The early return
     * on a close request still goes through finally, where the deferred release happens.
     */
    public void onPostOpenFile(String filePath, boolean isOpenSuccess, int cmdId) {
        setDataLoadingState(true);

        try{
            if(isRequireClose()){return;}
            if (isOpenSuccess) {
                fireChangeFileEvent(null);

            } else {
                currentFilePath = filePath;
                fireOpenFileFailedEvent(new KJViewerOpenFileFailedEventArgs(filePath, KJViewer.this));
            }
            aniRefresh(cmdId, null);
        }catch(Exception e){
        } finally{
            setDataLoadingState(false);
        }
    }

    /**
     * Saves the read position first, because saveReadPos needs doc still open. After that, even
     * when no document was open, the current online book's viewer callback is cleared and its
     * status set to 3. Any exception, including from the book info manager, makes the result
     * false.
     */
    public boolean closeFile(boolean autoSaveLastReadPos) {
        boolean result = false;
        try {


            if (doc != null) {
                if(autoSaveLastReadPos){
                    saveReadPos(false);
                }
                doc.close();
                doc = null;
            }
            NBSBookInfo bookInfo = BookInfoManager.getInstance().getCurrentBookInfo();
            //一关闭阅读器，就设置阅读器状态
            BookInfoManager.getInstance().setViewCallback(bookInfo, null);

            BookInfoManager.getInstance().setViewStatus(bookInfo, 3);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    public boolean isOpen() {
        return (doc != null && doc.isOpen());
    }

    /**
     * Builds a BookUrl from the document's full path and current bookmark. Read history is updated
     * only for formats other than KOT and for files that are not network files. The BookUrls that
     * readHis.add returns are deleted through the DAO before the whole history is saved. The
     * navigation stack gets the position for every format whenever a bookmark exists.
     */
    public void saveReadPos(boolean savePosOnly) {
        if (isOpen()) {
            BookUrl url = new BookUrl();
            url.url  = (String) doc.getFullPath();
            url.lastReadBmc = doc.getBookmark();
            url.initTime();
            if (url.lastReadBmc != null) {
                if (!isFormat("KOT")&&!doc.isNetFile()) {
                    if (readHis != null) {
                        List<BookUrl> removeUrls = readHis.add(url, true);
                        settingDao.deleteReadHistory(removeUrls);
                        settingDao.saveReadHistory(readHis);
                    }
                }
                saveCurNavigationInfo(false);
            }
        }
    }

    public boolean isChmFormat() {
        return isOpen() ? "CHM".equalsIgnoreCase((String) doc.getFormatName()) : false;
    }

    /**
     * False when nothing is open or formatName is null; otherwise a case-insensitive match against
     * the document's format name.
     */
    public boolean isFormat(String formatName) {
        return isOpen() && formatName != null ? formatName.equalsIgnoreCase((String) doc.getFormatName()) : false;
    }

    /**
     * Opens the file in a temporary viewer that has no owner, so the post-open refresh has nowhere
     * to go. A list is returned only for text documents (type 1), and closing with false skips
     * saving a read position. Any other type, or a failed open, returns null.
     */
    public static List<BookmarkWithContent> findAllChapter(IViewerSettingDao dao, String filePath, char prefix, char postfix) {
        List<BookmarkWithContent> list = null;
        KJViewer tmp = new KJViewer(dao);
        if (tmp.openFile(filePath)) {
            if (tmp.getDocType() == 1) {
                list = ((TextDocument) tmp.doc).findAllChapter(prefix, postfix);
                tmp.closeFile(false);
            }
        }
        return list;
    }

    /**
     * 0 when nothing is open. Otherwise the document's own type, which createDocument maps as 1
     * text, 2 HTML, 3 picture, 4 EPUB.
     */
    public int getDocType() {
        return isOpen() ? doc.getDocType() : 0;
    }

    /**
     * Builds an empty document with a render for the type but opens no file. A type outside 1 to 4
     * gives null.
     */
    public IDocument createDocument(int docType) {
        IDocument document = null;
        switch(docType) {
            case 1:
                document = new TextDocument(this, DocumentRenderFactory.createRender(docType));
                break;
            case 2:
                document = new HtmlDocument(this, DocumentRenderFactory.createRender(docType));
                break;
            case 3:
                document = new PicDocument(this, DocumentRenderFactory.createRender(docType));
                break;
            case 4:
                document = new EpubDocument(this, DocumentRenderFactory.createRender(docType));
                break;

        }
        return document;
    }

    public IDocument openDiskDocument(String docPath, Bookmark bm) {
        return StringUtil.isEmpty(docPath) ? null : createDocument(docPath, bm);
    }

    /**
     * Text documents (type 1) get three tools and picture documents (type 3) get two; any other
     * type is returned unchanged. After the pool is initialised with index 0, the tool named in
     * the global settings becomes active if it is found. For text, paper mode is switched on
     * exactly when that tool is named Text.DragTool. Errors and exceptions are caught and the
     * document is still returned.
     */
    public IDocument setDocumentTool(IDocument cDoc, int docType) {
        if(cDoc != null) {
            try {
                KJViewerToolPool pool = cDoc.getToolPool();
                switch(docType) {
                    case 1 :
                        IKJViewerTool[] txtTools = new IKJViewerTool[3];
                        txtTools[0] = new KJViewerTxtDefaultTool();
                        txtTools[1] = new AndroidKJViewerDragTool();
                        txtTools[2] = new AndroidKJViewerTxtSelTool();

                        pool.init(txtTools, 0);
                        IKJViewerTool tool = pool.findByName(setting.globSetting.txtDefaultToolName);
                        if (tool != null) {
                            pool.setActiveTool(tool);

                            AppManager.getInstance().setPaperMode("Text.DragTool".equalsIgnoreCase((String) tool.getName()));
                        }

                        break;
                    case 3 :
                        IKJViewerTool[] picTools = new IKJViewerTool[2];
                        picTools[0] = new KJViewerPicDefaultTool();
                        picTools[1] = new AndroidKJViewerDragTool();

                        cDoc.getToolPool().init(picTools, 0);
                        IKJViewerTool picTool = pool.findByName(setting.globSetting.picDefaultToolName);
                        if (picTool != null) {
                            pool.setActiveTool(picTool);
                        }

                        break;

                }
            } catch (Error e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cDoc;
    }

    /**
     * Opens the document at the given path with the type derived from its extension
     * and attaches the matching tools.
     * @param docPath
     * @param bm
     * @return
     */
    public IDocument createDocument(String docPath, Bookmark bm) {
        IDocument document = null;
        KJFileUrl url = KJFileUrl.parse(docPath);
        String format = FileInfo.getFileExeName(url.filePath);
        // With no extension on the outer file path, the inner path's extension decides, and only
        // the picture type is opened in that case.
        if(format != null) {
            int docType = KJFileFactory.getDocumentType(format);
            switch(docType) {
                case 1 :
                    document = new TextDocument(this, DocumentRenderFactory.createRender(1));
                    // A text file that fails to open gives no document, so the open is
                    // reported as failed instead of showing an empty document.
                    if (!((TextDocument)document).openFile(docPath, bm, format)) {
                        document.close();
                        document = null;
                    }
                    break;
                case 2 :
                    document = HtmlDocument.openHtmlDocument(this, docPath, bm);
                    break;
                case 3 :
                    document = PicDocument.openPicDocument(this, docPath, bm);
                    break;
                case 4:
                    document = EpubDocument.openHtmlDocument(this, docPath, bm);
                    break;
            }
            // setDocumentTool accepts null, so a failed open passes through here as null.
            document = setDocumentTool(document, docType);
        } else {
            format = FileInfo.getFileExeName(url.innerFilePath);
            int docType = KJFileFactory.getDocumentType(format);
            if(3==docType) {
                document = PicDocument.openPicDocument(this, docPath, bm);
            }
        }
        return document;
    }

    public final String getOpenFilePath() {
        String filePath = null;
        if (isOpen()) {
            String file = (String) doc.getRealPath();
            filePath = FileInfo.getFilePath(file);
        }
        return filePath;
    }

    /**
     * Does nothing when the requested mode is already active, so no screen-mode event fires for a
     * repeated request.
     */
    public void setFullScreen(boolean isSet) {
        boolean isFullScreen = setting.isFullScreenMode();
        if (isSet != isFullScreen) {
            setBlockMode(true);
            setting.enableFullScreenMode(isSet);
            fireChangeScreenModeEvent(null);
            setBlockMode(false);
        }
    }

    public void changeFont(TextFont newFont) {
        // Only a font change that needs a page recalculation is applied; any other new font is
        // ignored here.
        if (setting.txtTheme.font.needRecalcPage(newFont)) {
            ViewerSetting newSetting = setting;
            newSetting.txtTheme.font = newFont;

            newSetting.txtTheme.font.changeFontSize(newFont.size);
            changeTxtTheme(newSetting);
        }
    }

    public void setNormalMode() {
        if (isOpen()) {
            doc.setNormalMode();
        }
    }

    public boolean isNormalMode() {
        return isOpen() ? doc.isNormalMode() : true;
    }

    /**
     * Text documents report the setting. Any other open document is auto scroll only when it is
     * not in normal mode. With nothing open, isNormalMode returns true, so the result is false.
     */
    public boolean isAutoScrollMode() {
        boolean result = true;
        if (getDocType() == 1) {
            result = setting.txtSetting.isAutoScrollMode();
        } else if (isNormalMode()) {
            result = false;
        }

        return result;
    }

    public void setBlockMode(boolean isTrue) {
        if (isOpen()) {
            setting.txtSetting.pauseScrollScreen(isTrue);
        }
    }

    public boolean isBlockMode() {
        return setting.txtSetting.isPauseScrollScreen();
    }

    public boolean isSelectionMode() {
        return getDocType() == 1 ? ((TextDocument) doc).isSelectionMode() : false;
    }

    /**
     * Moves only by the bookmark's txtPos. The info event and refresh fire only if the document
     * accepted the position.
     */
    public boolean jumpToBm(Bookmark bm) {
        boolean result = false;
        if (isOpen() && bm != null) {
            if (doc.setCurPos(bm.txtPos)) {
                fireChangeInfoEvent(null);
                refresh(false, null);
                result = true;
            }
        }
        return result;
    }

    public boolean jumpToPercentage(float per) {
        boolean result = false;
        if (isOpen()) {
            result = doc.setPercent(per);
            if (result) {
                fireChangeInfoEvent(null);
                refresh(false, null);
            }
        }

        return result;
    }

    public boolean jumpToHyperLink(HyperLink link) {
        return (link != null && isOpen() && doc.getDocType() == 1) ? ((ITextDocument) doc).jumpToLink(link) : false;
    }

    public HyperLink hitHyperLink(int x, int y) {
        return (isOpen() && doc.getDocType() == 1) ? ((ITextDocument) doc).hitHyperLink(x, y) : null;
    }

    public IKJViewerTool getActiveTool() {
        return isOpen() ? doc.getToolPool().getActiveTool() : null;
    }

    /**
     * With nothing open, falls back to the text toolbar commands from the settings instead of
     * null. The candidate commands below have no such fallback.
     */
    public int[] getActiveToolbar() {
        return isOpen() ? doc.getActiveToolbar() : setting.toolbar.txtCmds;
    }

    public int[] getActiveToolbarCandiCmds() {
        return isOpen() ? doc.getActiveToolbarCandiCmds() : null;
    }

    public void resetActiveToolbar() {
        if (isOpen()) {
            doc.resetActiveToolbar();
        }
    }

    public Keyboard getActiveKeyboard() {
        return isOpen() ? doc.getActiveKeyboard() : setting.txtKeyboard;
    }

    /**
     * Pointer events are forwarded to the document's tool pool and dropped when nothing is open;
     * the same holds for the move and two-finger variants below.
     */
    public void onPointDown(int fwKeys, int xPos, int yPos) {
        if (isOpen()) {
            doc.getToolPool().onPointDown(fwKeys, xPos, yPos);
        }
    }

    public void onPointUp(int fwKeys, int xPos, int yPos) {
        if (isOpen()) {
            doc.getToolPool().onPointUp(fwKeys, xPos, yPos);
        }
    }

    public void onPointMove(int fwKeys, int xPos, int yPos) {
        if (isOpen()) {
            doc.getToolPool().onPointMove(fwKeys, xPos, yPos);
        }
    }

    public void onPoint2Down(int fwKeys, int xPos, int yPos, int xPos2, int yPos2) {
        if (isOpen()) {
            doc.getToolPool().onPoint2Down(fwKeys, xPos, yPos, xPos2, yPos2);
        }
    }

    public void onPoint2Up(int fwKeys, int xPos, int yPos, int xPos2, int yPos2) {
        if (isOpen()) {
            doc.getToolPool().onPoint2Up(fwKeys, xPos, yPos, xPos2, yPos2);
        }
    }

    public void onPoint2Move(int fwKeys, int xPos, int yPos, int xPos2, int yPos2) {
        if (isOpen()) {
            doc.getToolPool().onPoint2Move(fwKeys, xPos, yPos, xPos2, yPos2);
        }
    }

    // reports whether the key is mapped to a command; the command itself runs on key up
    public boolean onKeyDown(int key) {
        // Starts true, so a key the open document accepts counts as handled.
        boolean handled  = true;

        if (!isOpen() || !doc.onKeyDown(key)) {
            Keyboard keyboard = getActiveKeyboard();
            switch(key) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    // Keys 7 to 16 index keyNum from 0, so key 9 reads keyNum[2]. A value of 0 or
                    // less means no command is assigned.
                    handled = (keyboard.keyNum[key - 0x07] > 0);
                    break;
                case 19: handled = (keyboard.keyUp > 0);     break;
                case 20: handled = (keyboard.keyDown > 0);   break;
                case 21: handled = (keyboard.keyLeft > 0);   break;
                case 22: handled = (keyboard.keyRight > 0);  break;
                case 23: handled = (keyboard.keyEnter > 0);  break;
                case 24: handled = (keyboard.keyVolUp > 0);  break;
                case 25: handled = (keyboard.keyVolDown > 0);break;
                case 62: handled = (keyboard.keySpace > 0);  break;
                default: handled = false;
            }
        }
        return handled;
    }

    /**
     * Runs the command mapped to the key through onViewerCmd. A key outside the listed codes stays
     * unhandled unless the document took it.
     */
    public boolean onKeyUp(int key) {
        boolean handled  = false;

        if (!isOpen() || !doc.onKeyUp(key)) {
            Keyboard keyboard = getActiveKeyboard();
            switch(key) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    handled = onViewerCmd(keyboard.keyNum[key - 0x07]);
                    break;
                case 19: handled = onViewerCmd(keyboard.keyUp);     break;
                case 20: handled = onViewerCmd(keyboard.keyDown);   break;
                case 21: handled = onViewerCmd(keyboard.keyLeft);   break;
                case 22: handled = onViewerCmd(keyboard.keyRight);  break;
                case 23: handled = onViewerCmd(keyboard.keyEnter);  break;
                case 24: handled = onViewerCmd(keyboard.keyVolUp);  break;
                case 25: handled = onViewerCmd(keyboard.keyVolDown);break;
                case 62: handled = onViewerCmd(keyboard.keySpace);  break;
            }
        } else {
            handled = true;
        }
        return handled;
    }

    /**
     * Repaints only the collected dirty rectangle, or the whole work area if none was collected.
     * It then clears the rectangle so the next update starts from empty.
     */
    public void draw(IDisplay display) {
        if (isOpen()) {
            Rect clientArea = setting.workArea.area;
            Rect rect = rcUpdateArea.isEmpty() ? clientArea : rcUpdateArea;

            doc.draw(display, clientArea, rect);

            rcUpdateArea.setEmpty();
        }
    }

    /**
     * Open and navigation commands (105, 106, 109, 123, 124) let the owner animate, falling back
     * to a plain refresh. 116 and 117 turn the page forward or back. At the end or start of the
     * file they fire the end or begin event instead. When the owner animates, the page is not
     * turned here.
     */
    public void aniRefresh(int actionId, Object extraParam) {
        switch (actionId) {
            case 105:
            case 106:
            case 109:
            case 123:
            case 124:
                if (owner == null || !owner.aniRefresh(actionId, extraParam)) {
                    refresh(false, null);
                }
                break;
            case 116:
                if (isOpen()) {
                    if (doc.isEof()) {
                        fireEndOfFileEvent(null);
                    } else {
                        if (owner == null || !owner.aniRefresh(actionId, extraParam)) {
                            doc.nextPage();
                            refresh(false, null);
                        }
                    }
                } else {
                    refresh(false, null);
                }
                break;
            case 117:
                if (isOpen()) {
                    if (doc.isBof()) {
                        fireBeginOfFileEvent(null);
                    } else {
                        if (owner == null || !owner.aniRefresh(actionId, extraParam)) {
                            doc.prevPage();

                            refresh(false, null);
                        }
                    }
                } else {
                    refresh(false, null);
                }
                break;
            default:
                refresh(false, null);
        }
    }

    /**
     * Without an owner there is nothing to repaint and the call is ignored.
     */
    public void refresh(boolean updateNow, Rect updateArea) {
        if (owner != null) {
            owner.refresh(updateNow, updateArea);
        }
    }

    /**
     * A null argument marks the whole work area. The first rectangle starts a new area and later
     * ones are merged into it through combine, until draw clears it.
     */
    public void setDirtyRect(Rect dirty) {
        if (dirty == null) {
            rcUpdateArea.init(setting.workArea.area);
        } else {
            if (rcUpdateArea.isEmpty()) {
                rcUpdateArea.init(dirty);
            } else {
                rcUpdateArea.combine(dirty);
            }
        }
    }

    /**
     * Ignored once a close is requested. The battery event fires only when the percentage differs
     * from the stored one.
     */
    public void setBetteryLife(byte life) {
        if (!isRequireClose() && setting.infoArea.getBatteryLifePercent() != life) {
            setting.infoArea.setBatteryLifePercent(life);
            fireChangeBatteryInfoEvent(null);
        }
    }


    /**
     * The title is cut at its first dot and then after its first backslash. For example
     * "dir\book.txt" becomes "dir\book" and then "book". A dot at index 0 or a trailing backslash
     * leaves the title as it is, and an empty title becomes "". The info event fires only when
     * autoFireEvent is set and the area differs from the snapshot.
     */
    public void updateInfoArea(boolean updateBatteryLife, boolean autoFireEvent) {
        _oldInfoArea.assign(setting.infoArea);

        if (isOpen()) {
            setting.infoArea.setReadPercent(doc.getPercent());
        }

        setting.infoArea.updateTime();

        if(owner != null){
            String title = owner.getTitle();
            if(!StringUtil.isEmpty(title)) {
                int last = title.indexOf(".");
                if(last > 0) {
                    title = title.substring(0, last);
                }
                last = title.indexOf("\\");
                if(last >= 0 && last+1 < title.length()) {
                    title = title.substring(last+1);
                }
            } else {
                title = "";
            }
            setting.infoArea.setBookTitle(title);
        }

        if(autoFireEvent) {
            if (setting.infoArea.isChanged(_oldInfoArea)) {
                fireChangeInfoEvent(null);
            }
        }
    }

    public IKJViewerHost getOwner() {
        return owner;
    }

    public void setOwner(IKJViewerHost owner) {
        this.owner = owner;
    }

    /**
     * Command 128 is dispatched even when no document is open; only the context info is skipped
     * then.
     */
    public void showContextMenu(KJViewerContextInfo info) {
        if (isOpen()) {
            doc.setContextInfo(info);
        }
        onViewerCmd(128);
    }

    /**
     * changeSetting replaces the whole setting object, while changeTxtTheme applies the new layout
     * to the current one. Both then fire the theme event.
     */
    protected void changeSetting(ViewerSetting curSetting) {
        setting = curSetting;
        fireChangeThemeEvent(null);
    }

    protected void changeTxtTheme(ViewerSetting curSetting) {
        setting.changeLayout(curSetting);
        fireChangeThemeEvent(null);
    }

    public void onTimer(int timerId) {
        if (isOpen()) {
            doc.onTimer(timerId);
        }
    }

    /**
     * Commands 102, 107, 109, 113, 119, 120, 125 and 127 are always enabled. 123 and 124 depend on
     * the navigation stack, and only for HTML documents (type 2). Every other command asks the
     * open document and is disabled when nothing is open.
     */
    public boolean viewerCmdIsEnable(int cmdId) {
        boolean enabled = false;
        switch (cmdId) {
            case 102:
            case 107:
            case 109:
            case 113:
            case 119:
            case 120:
            case 125:
            case 127:enabled=true;break;
            case 124:enabled=(getDocType()==2 ? naviStack.canBack()  : false);break;
            case 123:enabled=(getDocType()==2 ? naviStack.canFront() : false);break;
            default:
                if (isOpen()) {
                    enabled = doc.viewerCmdIsEnable(cmdId);
                }
        }
        return enabled;
    }

    /**
     * Offers the command to the owner first, then the document. Only 120, 123 and 124 have a
     * fallback here; any other command nobody takes returns false.
     */
    public boolean onViewerCmd(int cmdId) {
        boolean handled = false;
        if (owner != null && owner.onViewerCmd(cmdId)) {
            handled = true;
        } else {
            if (!isOpen() || !doc.onViewerCmd(cmdId)) {
                switch(cmdId) {
                    case 120:
                    {
                        setFullScreen(!setting.isFullScreenMode());
                        handled = true;
                    }break;
                    case 124:
                    {
                        onCmd_NavigateBack();
                        handled = true;
                    }break;
                    case 123:
                    {
                        onCmd_NavigateFront();
                        handled = true;
                    }break;
                }
            } else {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Pushes the current position before stepping back, so forward navigation can return to it. If
     * nothing is open, the stack has no back entry, or the open fails, the navigation-failed event
     * fires. The stack pointer moves only after a successful open.
     */
    public boolean onCmd_NavigateBack() {
        if (saveCurNavigationInfo(false)) {
            BookUrl back = naviStack.getBack();
            if (back != null && openFileImpl(back.url, back.lastReadBmc)) {
                onPostOpenFile(back.url, true, 124);
                naviStack.goBack();
                return true;
            }
        }

        fireNavigationFailedEvent(null);
        return false;
    }

    /**
     * Mirror of onCmd_NavigateBack, using the front entry and command 123.
     */
    public boolean onCmd_NavigateFront() {
        if (saveCurNavigationInfo(false)) {
            BookUrl front = naviStack.getFront();
            if (front != null && openFileImpl(front.url, front.lastReadBmc)) {
                onPostOpenFile(front.url, true, 123);
                naviStack.goFront();
                return true;
            }
        }

        fireNavigationFailedEvent(null);
        return false;
    }

    /**
     * Returns true whenever a document is open, even when nothing was pushed because the bookmark
     * was null or the stack had been released.
     */
    protected boolean saveCurNavigationInfo(boolean skipSameFileCheck) {
        boolean saved = false;
        if (isOpen()) {
            BookUrl rec     = new BookUrl();
            rec.url         = (String) doc.getFullPath();
            rec.lastReadBmc = doc.getBookmark();
            // the navigation stack is already released once recycle() has run
            if (rec.lastReadBmc != null && naviStack != null) {
                naviStack.push(rec, skipSameFileCheck);
            }
            saved = true;
        }
        return saved;
    }

    protected String createThemeSaveDir(String dirName) {
        return null;
    }

    /**
     * The shared args object is mutated before each fire, so a listener that keeps it will see
     * later isPlay values.
     */
    public void fireAniRefreshEvent(boolean isPlay) {
        aniRefreshEventArgs.isPlay = isPlay;
        super.fireAniRefreshEvent(aniRefreshEventArgs);
    }

    public TimerTask createTimerTask(long delay, long period, IKJViewerTimerTaskCallback callback) {
        return null;
    }

    public void turnPageSoundPlay() {
    }
}
