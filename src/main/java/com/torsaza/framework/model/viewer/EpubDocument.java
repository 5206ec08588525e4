/*
 * Adapts an FBReader engine to the viewer's document interface so EPUB books can be shown, paged,
 * positioned and bookmarked. The constructor takes the engine from the render view, sets up the
 * tool pool, registers this object as a viewer listener, pushes the viewer's font, spacing, color
 * and battery settings into the engine's global style options, and registers named actions the
 * engine can run. Later battery, theme and work-area events re-apply those settings, and commands
 * arrive through onViewerCmd. Reading positions are packed into one long built from paragraph,
 * element and character indexes. The table of contents is flattened into a list that serves both
 * chapter listings and next/previous chapter moves, while bookmarks are loaded lazily from the
 * viewer's setting store and written back by saveBookmarks.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.ZLTreeFileInfo;
import com.torsaza.framework.model.viewer.config.Keyboard;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.KJViewerHtmlDefaultTool;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.tool.AndroidKJViewerDragTool;
import com.torsaza.framework.os.android.model.tool.AndroidKJViewerEpubSelTool;
import com.torsaza.framework.os.android.ui.main.AndroidEpubView;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.geometerplus.android.fbreader.ProcessHyperlinkAction;
import org.geometerplus.fbreader.bookmodel.BookReadingException;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.fbreader.ColorProfile;
import org.geometerplus.fbreader.fbreader.FBAction;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.fbreader.FBView;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.filesystem.ZLPhysicalFile;
import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.core.view.ZLView;
import org.geometerplus.zlibrary.text.view.ZLTextFixedPosition;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;

/**
 * EPUB文档类
 */
public class EpubDocument extends KJViewerEventListenerBase implements IDocument {
  /**
   * 文档指针,最重要的字段
   * */
  protected FBReaderApp     epubReader;

  /**
   * 文档路径
   * */
  protected String          epubFile;

  /**
   * 书签列表
   * */
  protected List<BookmarkWithContent> bookmarks;

  /**
   * 工具池
   * */
  protected KJViewerToolPool toolPool = new KJViewerToolPool(this);

  /**
   * 阅读器
   * */
  protected AndroidKJViewer  viewer;

  /**
   * 页面视觉视图类
   * */
  protected AndroidEpubView  docRender;

  /**
   * Holds whatever setContextInfo last stored so getContextInfo can return it; it stays null until
   * set.
   */
  private KJViewerContextInfo contextInfo;

  /**
   * 构造函数
   * 
   * @param viewer
   *            阅读器指针
   * @param render
   *            页面绘制器指针
   * */
  public EpubDocument(KJViewer viewer, IDocumentRender render) {
    // The casts require the Android viewer and the Android EPUB view, and any other implementation
    // fails here with ClassCastException. The engine is shared with the render view, not created
    // here.
    this.viewer = (AndroidKJViewer)viewer;
    docRender = (AndroidEpubView)render;
    epubReader = docRender.epubReader;

    /*初始化工具池*/
    IKJViewerTool[] tools = {
      new KJViewerHtmlDefaultTool(),
      new AndroidKJViewerDragTool(),
    };
    toolPool.init(tools, 0);

    // Registered before styling so that later battery, theme and work-area events reach this
    // object; close removes the registration again.
    this.viewer.addListener(this);
    // 设置下View背景
    this.viewer.changeViewBkg(docRender, true);

    // init runs before selPanel is assigned, so the selection actions it registers see a null
    // panel until the constructor finishes, which their null checks tolerate.
    init();

    selPanel = new AndroidKJViewerEpubSelTool(this);// 选择面板工具
  }

  private void init() {

    // These ids are the names under which the engine finds and runs the actions; three inner
    // classes below and the library's hyperlink action are bound here.
    epubReader.addAction("menu", new ShowMenuAction(epubReader));
    epubReader.addAction("selectionShowPanel", new SelectionShowPanelAction(epubReader));
    epubReader.addAction("selectionHidePanel", new SelectionHidePanelAction(epubReader));
    epubReader.addAction("processHyperlink", new ProcessHyperlinkAction(epubReader));

    // Gives the engine the battery percentage once at start; onChangeBatteryInfo keeps it current
    // afterwards.
    int level = viewer.setting.infoArea.getBatteryLifePercent();
    epubReader.setBatteryLevel(level);

    int fontSize = ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption
      .getValue();
    int space = viewer.setting.txtTheme.font.rowGap;
    // Turns the viewer's row gap, relative to the engine's font size, into the engine's line-space
    // value: gap 6 and font size 30 give 6*100/30 = 20, plus 100 is 120, divided by 10 gives 12.
    int lineSpace = (int)((space * 100 / (float)fontSize + 100) / 10);
    int lineSpace2 = ZLTextStyleCollection.Instance().getBaseStyle().LineSpaceOption
      .getValue();
    // The old bold flag is read before the new one is written, so the comparison below can detect
    // a change of boldness even though bold is always written.
    boolean isBold = ZLTextStyleCollection.Instance().getBaseStyle().BoldOption
      .getValue();
    ZLTextStyleCollection.Instance().getBaseStyle().BoldOption
      .setValue(viewer.setting.txtTheme.font.isBold);

    // Caches are cleared and the widget repainted only when line spacing or boldness changed; if
    // both match, the text is not laid out again.
    if ((lineSpace != lineSpace2)
      || (isBold != viewer.setting.txtTheme.font.isBold)) {
      ZLTextStyleCollection.Instance().getBaseStyle().LineSpaceOption
        .setValue(lineSpace);
      epubReader.clearTextCaches();
      epubReader.getViewWidget().repaint();
    }

    ColorProfile colorProfile = epubReader.getColorProfile();
    // Text color is applied on every call, whether or not spacing or boldness changed.
    colorProfile.RegularTextOption.setValue(new ZLColor(
      viewer.setting.txtTheme.font.color));

    viewer.changeViewBkg(docRender, false);
    // Shows the book text view so the applied styles take effect.
    epubReader.showBookTextView();
  }

  /**
   * 返回上下文信息
   * */
  public KJViewerContextInfo getContextInfo(){
    return contextInfo;
  }

  /**
   * 设置上下文信息
   * */
  @Override
  public void setContextInfo(KJViewerContextInfo contextInfo){
    this.contextInfo=contextInfo;
  }

  @Override
  public void onChangeBatteryInfo(KJViewerEventArgs e) {
    // The wake lock is on only while the battery level is strictly above the library's
    // turn-screen-off threshold; with threshold 50 and level 50 the lock is released.
    int level = viewer.setting.infoArea.getBatteryLifePercent();
    epubReader.setBatteryLevel(level);
    int v = ((ZLAndroidLibrary)ZLAndroidLibrary.Instance()).BatteryLevelToTurnScreenOffOption
      .getValue();
    if ((v < level)) {
      epubReader.switchWakeLock(true);
    } else {
      epubReader.switchWakeLock(false);
    }

  }

  @Override
  public void onChangeTheme(KJViewerEventArgs e) {
    // A quick adjustment of type 2 changes only font size, and other quick-adjustment types do
    // nothing here; a null event or any other event re-applies the full style exactly as init
    // does.
    if (e!=null && e instanceof KJViewerQuickAdjustmentEventArgs){//如果是快速调整
      KJViewerQuickAdjustmentEventArgs quickAdjust = (KJViewerQuickAdjustmentEventArgs)e;
      if(quickAdjust.type == 2){
        int fontSize = viewer.setting.txtTheme.font.size;
        ZLIntegerRangeOption FontSizeOption = ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption;
        // The font size is copied straight from the viewer setting; clearing the caches makes the
        // engine lay the text out again at the new size.
        FontSizeOption.setValue(fontSize);
        epubReader.clearTextCaches();
        epubReader.getViewWidget().repaint();
      }
    }else{
      // Same line-space derivation and bold handling as in init; a gap of 6 at font size 30 again
      // yields 12.
      int fontSize = ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption
        .getValue();
      int space = viewer.setting.txtTheme.font.rowGap;
      int lineSpace = (int)((space * 100 / (float)fontSize + 100) / 10);
      int lineSpace2 = ZLTextStyleCollection.Instance().getBaseStyle().LineSpaceOption
        .getValue();
      boolean isBold = ZLTextStyleCollection.Instance().getBaseStyle().BoldOption
        .getValue();
      ZLTextStyleCollection.Instance().getBaseStyle().BoldOption
        .setValue(viewer.setting.txtTheme.font.isBold);

      if ((lineSpace != lineSpace2)
        || (isBold != viewer.setting.txtTheme.font.isBold)) {
        ZLTextStyleCollection.Instance().getBaseStyle().LineSpaceOption
          .setValue(lineSpace);
        epubReader.clearTextCaches();
        epubReader.getViewWidget().repaint();
      }

      ColorProfile colorProfile = epubReader.getColorProfile();
      colorProfile.RegularTextOption.setValue(new ZLColor(
        viewer.setting.txtTheme.font.color));
      viewer.changeViewBkg(docRender, false);
      epubReader.showBookTextView();
    }
  }

  @Override
  public void onChangeWorkAreaSize(KJViewerEventArgs e) {
    // Horizontal gaps 0 and 1 become left and right margins, vertical gaps 0 and 1 become top and
    // bottom; showing the view again lays the pages out with the new margins.
    epubReader.LeftMarginOption.setValue(viewer.setting.workArea.pageHGap0);
    epubReader.RightMarginOption.setValue(viewer.setting.workArea.pageHGap1);
    epubReader.TopMarginOption.setValue(viewer.setting.workArea.pageVGap0);
    epubReader.BottomMarginOption.setValue(viewer.setting.workArea.pageVGap1);

    epubReader.showBookTextView();
  }

  @Override
  public float getPercent() {
    // Progress is the current page over the total page count of the text view, so page 50 of 200
    // gives 0.25.
    ZLTextView.PagePosition pp = epubReader.getTextView().pagePosition();
    float p = (float)pp.Current / pp.Total;
    return p;
  }

  @Override
  public boolean setPercent(float per) {
    ZLTextView.PagePosition pp = epubReader.getTextView().pagePosition();
    // The cast truncates, so 0.5 of 200 pages goes to page 100 and 0.999 goes to 199; true is
    // returned without checking the jump.
    int page = (int)(pp.Total * per);
    epubReader.getTextView().gotoPage(page);
    epubReader.showBookTextView();
    return true;
  }

  @Override
  public long getCurPos() {
    // Uses the first word shown on screen as the current position.
    ZLTextWordCursor ztxtPosition = epubReader.getTextView().getStartCursor();
    int ParagraphIndex = ztxtPosition.getParagraphIndex();
    int ElementIndex = ztxtPosition.getElementIndex();
    int charIndex = ztxtPosition.getCharIndex();
    // Packs paragraph, element and character index into one long: paragraph 12, element 345, char
    // 6 give 120000000000 + 345000000 + 6 = 120345000006.
    long pos = ParagraphIndex * 10000000000l + ElementIndex * 1000000l
      + charIndex;
    return pos;
  }

  @Override
  public boolean setCurPos(long pos) {
    // Inverse of getCurPos: 120345000006 decodes to paragraph 12, element 345, char 6. It
    // round-trips only while the element index is below 10000 and the char index below 1000000.
    int ParagraphIndex = (int)(pos / 10000000000l);
    int ElementIndex = (int)((pos % 10000000000l) / 1000000l);
    int charIndex = (int)(pos % 1000000l);
    epubReader.BookTextView.gotoPosition(ParagraphIndex, ElementIndex,
      charIndex);
    epubReader.showBookTextView();
    return true;
  }

  /**
   * The length is counted in pages, because it is the page total of the text view.
   */
  public long getContentLength() {
    ZLTextView.PagePosition pp = epubReader.getTextView().pagePosition();
    return pp.Total;
  }

  /**
   * Returns null when the engine or its text view is absent, so it still answers after close.
   */
  public String getSelectText() {
    String ret = null;
    if (epubReader != null && epubReader.getTextView() != null) {
      ret = epubReader.getTextView().getSelectedText();
    }
    return ret;
  }

  public void clearSelection() {
    epubReader.getTextView().clearSelection();
  }

  public int getSelectStartY() {
    return epubReader.getTextView().getSelectionStartY();
  }

  public int getSelectEndY() {
    return epubReader.getTextView().getSelectionEndY();
  }

  /**
   * Starts selection by simulating a gesture: a long press at the left margin halfway down, a move
   * to the right edge and a release there, which selects along that horizontal line.
   */
  public void onCmd_SelMode() {
    FBView textView = epubReader.getTextView();
    if (textView != null) {
      int y = textView.getContextHeight() / 2;
      int x1 = textView.getLeftMargin();
      int y1 = y;
      int x2 = textView.getContextWidth() - textView.getRightMargin();
      int y2 = y;

      textView.onFingerLongPress(x1, y1);
      textView.onFingerMoveAfterLongPress(x2, y2);
      textView.onFingerReleaseAfterLongPress(x2, y2);
    }

  }

  /**
   * Only an empty path is rejected. The path is stored before the thread runs, so getFullPath
   * returns it at once even if parsing later fails.
   */
  public boolean open(final String file,final Bookmark bm) {
    if (!StringUtil.isEmpty(file)) {
      epubFile = file;
      // The book is parsed and opened on a separate thread, so true here means only that the
      // thread started. A BookReadingException is swallowed and the caller is never told. The file
      // path comes from the argument and the reader is captured before the thread starts.
      final FBReaderApp reader = epubReader;
      Thread thr = new Thread() {// 在新线程中打开书籍
        @Override
        public void run() {
          ZLFile zfile = new ZLPhysicalFile(new File(file));
          try {
            org.geometerplus.fbreader.book.Book book = new org.geometerplus.fbreader.book.Book(zfile);

            // Without a bookmark, a null position is passed to openBook.
            ZLTextFixedPosition Position = null;
            if (bm != null) {
              // Same decoding as setCurPos, applied to the bookmark's packed txtPos.
              int ParagraphIndex = (int)(bm.txtPos / 10000000000l);
              int ElementIndex = (int)((bm.txtPos % 10000000000l) / 1000000l);
              int charIndex = (int)(bm.txtPos % 1000000l);
              Position = new ZLTextFixedPosition(ParagraphIndex, ElementIndex,
                charIndex);
            }
            reader.openBook(book, Position, null);
          } catch (BookReadingException e) {
          }
        }
      };
      thr.start();
      return true;
    } else {
      return false;
    }
  }

  public CharSequence getFullPath() {
    return epubFile;
  }
  
  public CharSequence getRealPath() {
      return epubFile;
  }

  public boolean isOpen() {
    return epubReader != null;
  }

  /**
   * 获取文书中压缩文件的相对路径
   * 
   * @return 相对路径字串
   * */
  public String getInnerFile(String filePath) {
    return null;
  }

  /**
   * 关闭文档
   * @return  是否成功;
   * */
  public boolean close() {
    // A second call returns false, because epubReader is cleared at the end and isOpen then
    // reports false.
    if (isOpen()) {
      /** 如果处于滚屏模式,关闭滚屏 */
      if (!isNormalMode()) {
        // stopScroll resets the viewer's mode setting to normal and fires a scroll-mode event
        // before the engine window closes.
        stopScroll();
      }

      epubReader.closeWindow();

      toolPool.clear();
      if (viewer != null) {
        viewer.removeListener(this);
      }

      // Once these fields are cleared, draw does nothing and getSelectText, getBookmark and
      // getBookmarks return null; the other engine calls in this class expect an open document.
      docRender = null;
      epubFile = null;
      epubReader = null;
      return true;
    }

    return false;
  }

  /**
   * 获取文档格式名称
   * 
   * @return EPUB
   * */
  public CharSequence getFormatName() {
    return "EPUB";
  }

  /***
   * 获得文档视觉显示种类
   * 
   * @return 文档类型
   * */
  public int getDocType() {
    // The same type number that openHtmlDocument passes to createDocument.
    return 4;
  }

  /**
   * 打开前一文档
   * @return true成功,false失败
   * */
  public boolean openPrevFile() {
    return false;
  }

  /**
   * 打开后一文档
   * @return true成功,false失败
   * */
  public boolean openNextFile() {
    return false;
  }

  /**
   * 是否文档结束
   * 
   * @return 是否文档结束
   * */
  public boolean isEof() {
    ZLTextView.PagePosition pp = epubReader.getTextView().pagePosition();
    // True only when the current page equals the page total; isBof below checks for page 0 in the
    // same way.
    return pp.Current == pp.Total;
  }

  /**
   * 是否文档开始
   * 
   * @return 是否文档开始
   * */
  public boolean isBof() {
    ZLTextView.PagePosition pp = epubReader.getTextView().pagePosition();
    return pp.Current == 0;
  }

  /**
   * 获取文件内的所有图片或文件
   */
  @Override
  public List<InnerFileInfo> getInnerFiles() {
    // Shares getFileInfo with getCompositeFileChapters and returns null when the table of contents
    // has no items.
    return getFileInfo();
  }

  /**
   * 获取当前打开的文件
   */
  @Override
  public InnerFileInfo getCurOpenInnerFile() {
    // Builds one entry from the engine's current table-of-contents element, keyed by paragraph
    // index like the getFileInfo entries so callers can match it in that list; returns null when
    // no element is current.
    TOCTree treeToSelect = epubReader.getCurrentTOCElement();
    InnerFileInfo file = null;
    if (treeToSelect != null) {
      file = new InnerFileInfo();
      file.title = treeToSelect.getText();
      file.innerFilePath = Integer.toString(treeToSelect.getReference().ParagraphIndex);
      file.isLeafNode = true;
    }

    return file;
  }

  /**
   * 获取当前打开的文件索引
   */
  @Override
  public int getCurOpenInnerFileIndex() {
    return -1;
  }

  /**
   * 打开下一个文件
   */
  @Override
  public boolean openNextInnerFile() {
    return false;
  }

  /**
   * 打开上一个文件
   */
  @Override
  public boolean openPrevInnerFile() {
    return false;
  }

  /**
   * 打开文件
   */
  public boolean openInnerFile(String filePath,org.geometerplus.fbreader.book.Bookmark bm) {
    // This overload takes the engine's Bookmark type and reports success without opening anything.
    return true;
  }

  /**
   * 是否可用包含多个文件
   */
  @Override
  public boolean isCompositeFile() {
    // Returning true is what makes viewerCmdIsEnable enable commands 111, 118, 121, 122 and 130.
    return true;
  }

  /**
   * 获得网络文件
   * 
   * @return 是否可以
   * */
  public boolean isNetFile() {
    return false;
  }

  /**
   * 获取当前位置书签
   * */
  public BookmarkWithContent getBookmark() {
    if (isOpen()) {
      // Converts the engine's bookmark at the current spot into the packed long form, with the
      // current progress fraction attached.
      org.geometerplus.fbreader.book.Bookmark bm = epubReader.createBookmark(36, false);
      if (bm != null) {
        String str = bm.getText();
        int ParagraphIndex = bm.getParagraphIndex();
        int ElementIndex = bm.getElementIndex();
        int charIndex = bm.getCharIndex();
        long pos = ParagraphIndex * 10000000000l + ElementIndex * 1000000l
          + charIndex;
        BookmarkWithContent b = new BookmarkWithContent(pos, str);
        b.percent = getPercent();
        return b;
      }
    }

    return null;
  }

  /**
   * 添加书签
   * @return 是否成功,书签已经存在时返回false
   * */
  public boolean addBookmark(BookmarkWithContent b,boolean onlineBook) {
    // Duplicates are found only by equal packed position. The list is the cached one from
    // getBookmarks, so an addition stays in memory until saveBookmarks writes it; false also comes
    // back when no document is open or the store gives no list.
    if (isOpen()) {
      List<BookmarkWithContent> bookmarks = getBookmarks();
      if (bookmarks != null) {
        for (BookmarkWithContent cur : bookmarks) {
          if (cur.txtPos == b.txtPos) {// 书签已经存在
            return false;
          }
        }
        bookmarks.add(b);
        return true;
      }
    }
    return false;
  }

  /** 取文书目录列表 **/
  @Override
  public List<BookmarkWithContent> getChapters() {
    return null;
  }

  /** 取压缩文件文书目录列表 **/
  public List<InnerFileInfo> getCompositeFileChapters() {
    return getFileInfo();
  }

  /**
   * Flattens the table of contents by expanding each item of the tree wrapper over the root
   * depth-first, parent before children. It returns null, not an empty list, when there are no
   * items.
   */
  private List<InnerFileInfo> getFileInfo() {
    TOCTree root = epubReader.Model.TOCTree;
    ZLTreeFileInfo info = new ZLTreeFileInfo(root);
    List<InnerFileInfo> files = null;
    int count = info.getCount();
    if (count > 0) {
      files = new ArrayList<InnerFileInfo>();
      for (int i = 0; i < count; i++) {
        TOCTree subTree = (TOCTree)info.getItem(i);
        TOCTreeToFileInfo(files, subTree);
      }
    }
    return files;
  }

  /**
   * Both branches add the same entry: marked as leaf, titled by the node text and keyed by its
   * paragraph index as a decimal string. Nodes with children then recurse in order, so a chapter
   * with two sections yields chapter, section 1, section 2.
   */
  private void TOCTreeToFileInfo(List<InnerFileInfo> files, TOCTree subTree) {
    List<TOCTree> subTrees = subTree.subtrees();
    int size = subTrees.size();
    if (size > 0) {
      InnerFileInfo file = new InnerFileInfo();
      file.title = subTree.getText();
      file.innerFilePath = Integer.toString(subTree.getReference().ParagraphIndex);
      file.isLeafNode = true;
      files.add(file);
      for (int j = 0; j < size; j++) {
        TOCTreeToFileInfo(files, subTrees.get(j));
      }
    } else {
      InnerFileInfo file = new InnerFileInfo();
      file.title = subTree.getText();
      file.innerFilePath = Integer.toString(subTree.getReference().ParagraphIndex);
      file.isLeafNode = true;
      files.add(file);
    }
  }

  /**
   * 是否可用建立文书目录
   * 
   * @return 是否可用建立文书目录
   * **/
  @Override
  public boolean canBuildChapters() {
    return false;
  }

  /** 设置文书目录列表 **/
  @Override
  public void setChapters(List<BookmarkWithContent> chap) {

  }

  /** 保存文书目录列表 **/
  @Override
  public void saveChapters() {

  }

  /** 保存书签列表 **/
  @Override
  public void saveBookmarks(boolean isOnline) {
    // Writes the cached list under the document path, then drops it so the next getBookmarks
    // reloads from the store; nothing is written when no list was loaded.
    if (bookmarks != null) {
      viewer.settingDao.saveFileBookmarks((String)getFullPath(), false,
        bookmarks);
      bookmarks = null;
    }
  }

  /**取书签列表**/
  @Override
  public List<BookmarkWithContent> getBookmarks() {
    if (isOpen()) {
      // Loaded once and cached until saveBookmarks clears it; addBookmark edits this same list.
      if (bookmarks == null) {
        bookmarks = viewer.settingDao.loadFileBookmarks((String)getFullPath(), false);
      }
      return bookmarks;
    }
    return null;
  }
  
  /**
   * 上翻一页
   * @return true=成功，false=失败
   * */
  @Override
  public boolean prevPage() {
    if(isOpen()){
      // Page moves run engine actions by name and report true even when no document is open;
      // nextPage works the same way.
      epubReader.runAction("previousPage", new Object[]{null});
    }

    return true;
  }

  /**
   * 下翻一页
   * @return true=成功，false=失败
   * */
  @Override
  public boolean nextPage() {
    if(isOpen()){
      epubReader.runAction("nextPage", new Object[]{null});
    }
    return true;
  }

  /**
   * 绘制文档
   * @param disp  画面指针
   * @param clientArea   文档大小
   * @param updateArea   刷新
   * */
  @Override
  public void draw(IDisplay disp, Rect clientArea, Rect updateArea) {
    // Does nothing once close has cleared the render.
    IDocumentRender r = getDocRender();
    if (r != null) {
      r.draw(disp, this, clientArea, updateArea);
    }
  }

  /***
   * 获取文字宽度
   * @param wc 字符
   * @return 宽度
   * */
  @Override
  public byte getWidth(char wc) {
    return 0;
  }

  /**
   * 获取画面渲染器
   * @return 渲染器指针
   * **/
  @Override
  public IDocumentRender getDocRender() {
    return docRender;
  }

  /**
   * 获取阅读器指针
   * @return 阅读器指针
   * **/
  @Override
  public KJViewer getViewer() {
    return viewer;
  }

  /**
   * 获取工具池
   * @return 工具池指针
   * **/
  @Override
  public KJViewerToolPool getToolPool() {
    return toolPool;
  }

  @Override
  public boolean onKeyDown(int keyCode) {
    return false;
  }

  @Override
  public boolean onKeyUp(int keyCode) {
    return false;
  }

  @Override
  public void onTimer(int nTimerid) {

  }

  /**
   * 取当前工具条命令ID列表
   * @return 命令ID表
   * **/
  public int[] getActiveToolbar() {
    // This document reuses the HTML toolbar command set, and getActiveKeyboard below returns the
    // picture keyboard from the viewer settings.
    return viewer.setting.toolbar.htmlCmds;
  }

  public int[] getActiveToolbarCandiCmds() {
    return viewer.setting.toolbar.getHtmlExcludeCmds();
  }

  public void resetActiveToolbar() {
    viewer.setting.toolbar.setDefHtmlCmds();
  }

  public Keyboard getActiveKeyboard() {
    return viewer.setting.picKeyboard;
  }

  /**
   * The body is empty here, so starting or stopping scroll only updates settings and fires the
   * scroll-mode event.
   */
  protected void enableAutoScrollPage(boolean isSet) {
  }

  @Override
  public void setNormalMode() {
    if (!isNormalMode()) {
      stopScroll();
    }
  }

  /**
   * 是否处于 文档模式
   * 
   * @return true表示正常文档模式,false=滚屏模式
   * **/
  public boolean isNormalMode() {
    return viewer.setting.txtSetting.isNormalMode();
  }

  /** 停止滚屏模式 **/
  public void stopScroll() {
    enableAutoScrollPage(false);
    viewer.setting.txtSetting.setNormalMode();
    viewer.fireChangeScrollModeEvent(null);
  }

  /** 进入滚屏模式 **/
  public void startScroll() {
    // Unlike stopScroll, this fires the event without changing the stored mode setting.
    enableAutoScrollPage(true);
    viewer.fireChangeScrollModeEvent(null);
  }

  private AndroidKJViewerEpubSelTool selPanel;// 选择面板
  
  /**
   * Accepts only file names whose extension is EPUB in any letter case; other or empty paths give
   * null. Type 4 matches getDocType and the cast expects the viewer to create an EpubDocument for
   * it. A returned document means only that loading started, since open returns once its thread is
   * launched.
   */
  public static EpubDocument openHtmlDocument(KJViewer viewer, String fullPath,Bookmark bm) {
    if (!StringUtil.isEmpty(fullPath)) {
      KJFileUrl fileUrl = KJFileUrl.parse(fullPath);
      String fileName = fileUrl.filePath;
      String exeName = FileInfo.getFileExeName(fileName);
      if ((exeName == null) || !exeName.equalsIgnoreCase("EPUB")) {
        return null;
      }
      EpubDocument doc = (EpubDocument)viewer.createDocument(4);
      if (doc.open(fileUrl.filePath,bm)) {
        return doc;
      }
    }
    return null;
  }

  @Override
  public boolean onViewerCmd(int cmdId) {
	boolean ret=false;
    // Commands 105, 106, 121, 122 and 131 run and return true whatever they achieve; 136 toggles
    // the page-turn animation and returns false; any other id returns false.
    switch (cmdId) {
      case 105:   //上一篇内容（导读）
        openPrevFile();
        break;

      case 106:   //下一篇内容（导读）
        openNextFile();
        break;

      case 121:   // 下一章
        onCmd_NextChapter();
        break;

      case 122:   // 上一章
        onCmd_PrevChapter();
        break;

      case 131:   // 选择模式
        onCmd_SelMode();
        break;

      case 136:   // 动画类型
        ZLView.Animation ani = epubReader.PageTurningOptions.Animation_2.getValue();
        // Curl switches to slide, and any other value switches to curl, so repeated calls
        // alternate between the two.
        if (ani.equals(ZLView.Animation.curl)) {
          epubReader.PageTurningOptions.Animation_2
            .setValue(ZLView.Animation.slide);
        } else {
          epubReader.PageTurningOptions.Animation_2
            .setValue(ZLView.Animation.curl);
        }
        return ret;
      default:
        return ret;
    }
    
    return true;
  }

  /**
   * 命令是否可用
   * @param cmdId 命令ID
   * @return 返回true=可用，false不可用
   * */
  @Override
  public boolean viewerCmdIsEnable(int cmdId) {
    boolean isManagerDatabase = false;
    // Ids in the first group are enabled; the chapter group falls through into default and returns
    // isCompositeFile, which is true here; any other id is disabled.
    switch (cmdId) {
      case 100:
      case 104:
      case 105:   //上一篇内容（导读）
      case 106:   //下一篇内容（导读）
      case 116:
      case 117:
      case 170:
      case 171:
        break;
      case 111:
      case 118:
      case 121:   // 下一章
      case 122:   // 上一章
      case 130:
        isManagerDatabase = isCompositeFile();
      default:
        return isManagerDatabase;
    }

    return true;
  }
  
  public boolean onCmd_NextChapter() {
    TOCTree treeToSelect = epubReader.getCurrentTOCElement();
    if (treeToSelect != null) {
      // Finds the current chapter in the flattened table of contents by its paragraph index as
      // text. If nothing matches, index ends at count and no move happens, and the last entry has
      // no next either. Returns true whenever a current element exists, even without moving.
      String oid = Integer.toString(treeToSelect.getReference().ParagraphIndex);
      List<InnerFileInfo> filess = getFileInfo();
      int count = filess.size();
      int index=0;
      for(InnerFileInfo cur:filess){
        if(oid.equalsIgnoreCase(cur.innerFilePath)){
          break;
        }
        index++;
      }
      if(index>=0 && index < count-1){
        InnerFileInfo next = filess.get(index + 1);
        int paragraphIndex = Integer.parseInt(next.innerFilePath);
        // Jumps to the start of the chosen entry's paragraph and redraws the book view.
        epubReader.BookTextView.gotoPosition(paragraphIndex, 0, 0);
        epubReader.showBookTextView();
      }
      return true;
    }
    return false;
  }
  
  public boolean onCmd_PrevChapter() {
    TOCTree treeToSelect = epubReader.getCurrentTOCElement();
    if (treeToSelect != null) {
      String oid = Integer.toString(treeToSelect.getReference().ParagraphIndex);
      List<InnerFileInfo> filess = getFileInfo();
      int count = filess.size();
      int index=0;
      for(InnerFileInfo cur:filess){
        if(oid.equalsIgnoreCase(cur.innerFilePath)){
          break;
        }
        index++;
      }
      // Index 0 is the first entry, which has nothing before it, and index equal to count means no
      // match, so both cases stay put.
      if(index>0 && index<count){
        InnerFileInfo prev = filess.get(index - 1);
        int paragraphIndex = Integer.parseInt(prev.innerFilePath);
        epubReader.BookTextView.gotoPosition(paragraphIndex, 0, 0);
        epubReader.showBookTextView();
      }
      return true;
    }
    return false;
  }
  
  /**
   * Bound to the "menu" action in init; running it sends viewer command 120 to the viewer.
   */
  public class ShowMenuAction extends FBAction {
    public ShowMenuAction(FBReaderApp fbreader) {
      super(fbreader);
    }

    @Override
    protected void run(Object ... params) {
      viewer.onViewerCmd(120);
    }
  }

  public class SelectionShowPanelAction extends FBAction {
    public SelectionShowPanelAction(FBReaderApp fbreader) {
      super(fbreader);
    }

    @Override
    protected void run(Object ... params) {
      // selPanel is assigned only after init in the constructor, so an action run before then does
      // nothing.
      if (selPanel != null) {
        selPanel.initFloatingPanel();
      }
    }
  }

  public class SelectionHidePanelAction extends FBAction {
    public SelectionHidePanelAction(FBReaderApp fbreader) {
      super(fbreader);
    }

    @Override
    protected void run(Object ... params) {
      // Same null guard as the show action, for the same reason.
      if (selPanel != null) {
        selPanel.clearFloatingPanel();
      }
    }
  }

  /**
   * This overload takes the viewer's own Bookmark type and returns false, while the one taking the
   * engine's Bookmark returns true; neither opens anything.
   */
  @Override
  public boolean openInnerFile(String filePath, Bookmark bm) {
    return false;
  }
}
