/*
 * Presents a text file as one laid-out page at a time. A TextStreamReader (analyzer) reads from an
 * IKJTextFile into the current TextPage, and a stack of earlier page-start bookmarks lets prevPage
 * step back exactly. Chapter, bookmark and annotation lists are loaded lazily through the viewer's
 * setting DAO and saved back on request. Scrolling modes (page, line, pixel, drag, drop) all run
 * through autoScroll/autoScrollImpl and share the page, the analyzer's stream position and
 * viewer.setting.txtSetting. Hit tests map screen points to characters and document positions.
 * open or openTextDocument must succeed before most calls, and close nulls nearly every field, so
 * nothing but isOpen is usable afterwards.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.advert.AdvertDisplayManager;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.txt.IKJTextFile;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.Keyboard;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;
import com.torsaza.framework.model.viewer.tool.KJViewerTxtDefaultTool;
import com.torsaza.framework.model.viewer.tool.KJViewerTxtSelTool;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class TextDocument extends KJViewerEventListenerBase implements ITextDocument
{
	private TextRange			txtSelection;				// 当前选择的文本
	/**
	 * Static, so it is shared by every TextDocument instance.
	 */
	static int lines=0;
	
	// 当前文档所使用的视图
	protected KJViewer				viewer;									

	// 绘制器
	protected IDocumentRender       docRender;

	// 当前显示的文字页
	protected TextPage				page;
	
	// 文字流阅读器
	protected TextStreamReader		analyzer;							
	/**
	 * Static and shared across instances. autoScroll sets it on each step, and stopScroll clears
	 * it unless scrollNextChapterStop is set.
	 */
	static 	 public 	boolean scrollToNextChapter = false;	// 是否在滚屏显示下一章首行

	// 历史页缓存 
	protected Stack<Bookmark> 		hisPages;

	// 每章起始位置的列表(目录)
	protected List<BookmarkWithContent> 		chapters;
	/**
	 * Set only by setChapters. It is cleared when getChapters loads a fresh list or when
	 * saveChapters writes the list, so only a replaced chapter list is ever persisted.
	 */
	private boolean chaptersIsModified = false;

	// 书签列表
	protected List<BookmarkWithContent> 		bookmarks;							

	// 注释列表
	protected Annotations			annotations; 

	protected KJViewerToolPool		toolPool;									// 工具池
	
	/**
	 * Scratch bookmark reused by setPercent, setCurPos and the inner-file openers, so its txtPos
	 * is overwritten by the next such call.
	 */
	private   Bookmark				bm		= new Bookmark();
	/**
	 * Only element 0 is used; hitWord writes the hit column index into it.
	 */
	private   int[]					hitInfo	= new int[2];
	/**
	 * Scratch point that calcFirstLinePos fills with the first line's origin; hitWord and hitWord2
	 * then advance its y while walking the lines.
	 */
	private   Point					pt		= new Point();
	/**
	 * Rectangle that the scroll step methods fill and that autoScroll passes to viewer.refresh.
	 */
	private   Rect					updateRect = new Rect();
	/**
	 * Filled by the page's scroll methods with how many lines scrolled off the top
	 * (removeLinesCount) and how many must be read in (addLinesCount).
	 */
	private   ScrollResult			sr		= new ScrollResult();
	private   TextAutoScrollTask 	autoScrollTask = null;
	private   DragScrollTask        dragScrollTask = null;
	
	private   KJViewerContextInfo	contextInfo;												
	/**
	 * Holds lines above the current page that were read backward during upward drag scrolling, so
	 * repeated small drags do not re-read the previous page each time.
	 */
	private   PrevScrollCache		scrollCache;
	
	private   String				infoStr;									// 保存信息字符串

	/**
	 * Counts pixel-scroll steps taken after the end of text; startScroll resets it to 0.
	 */
	private   int                   scrollEndIndex = 0;
	private   boolean               scrollNextChapterStop;			// 是否在持续滚动的过程中跳转章节时停止
	private   boolean               txtIsInReading;                 // 当前是否正在阅读文本
	
	/**
	 * The document registers itself as a viewer listener right away, but it stays closed until
	 * open or openFile attaches a stream to the fresh analyzer.
	 */
	public TextDocument(KJViewer kjViewer, IDocumentRender renderer){
		toolPool = new KJViewerToolPool(this);
		analyzer = new TextStreamReader();
		hisPages = new Stack<Bookmark>();
		viewer   = kjViewer;
		docRender  = renderer;	
		page	 = new TextPage();
		scrollCache = new PrevScrollCache();
		viewer.addListener(this);
		initToolPool();
	}

	
	public void setReadingFlag(boolean txtIsInReading){

		this.txtIsInReading = txtIsInReading;
	}

	public boolean getReadingFlag(){

		return this.txtIsInReading;
	}
	


	/**
	 * 设置在持续滚动过程中跳转章节时是否停止
	 * 为true时stopScroll中不再执行adjustPage
	 */
	public void setScrollNextChapterStop(boolean value){
		// The flag lasts for a single stop only, because stopScroll resets it to false at its end.
		this.scrollNextChapterStop = value;
	}




	/**
	 * 获取当前页
	 */
	public final TextPage getPage(){
		return page;
	}


	/**
	 * 返回当前文档信息字符串
	 */
	public final String getInfo(){
		// Built once and cached; onChangeInfo sets it back to null so the next call rebuilds it
		// from the current info-area setting.
		if(infoStr==null){
			infoStr = viewer.setting.infoArea.toString();
		}
		return infoStr;
	}


	protected void initToolPool(){
		// The two text tools are registered here; setDefaultTool and onCmd_SelMode later find them
		// by name.
		IKJViewerTool[]  tools = { new KJViewerTxtDefaultTool(), new KJViewerTxtSelTool() };
		toolPool.init(tools, 0);
	}	
	
	
	/**
	 * 将缺省工具设置为活动工具
	 */
	public void setDefaultTool(){
		if(toolPool!=null){
			// If the configured default tool name is unknown, "Text.PanTool" is tried; if that is
			// also missing, null is passed to setActiveTool.
			IKJViewerTool defTool = toolPool.findByName(viewer.setting.globSetting.txtDefaultToolName);
			if(defTool==null)
				defTool = toolPool.findByName("Text.PanTool");
			toolPool.setActiveTool(defTool);
		}
	}


	
	@Override
	public KJViewerContextInfo getContextInfo(){
		return contextInfo;
	}


	
	@Override
	public void setContextInfo(KJViewerContextInfo info){
		contextInfo = info;
	}


	
	@Override
	public float getPercent(){
		// Ratio of the current page's start position to the text length, e.g. page start 500 in a
		// text of 2000 characters gives 0.25. Returns 0 when closed or when the page has no
		// bookmark.
		if (isOpen()){
			Bookmark bm = page.getBookmark();
			if (bm != null){
				return (float) bm.txtPos / (float) analyzer.getTextLength();
			}
		}
		return 0;
	}

	
	@Override
	public boolean setPercent(float per){
		boolean result = true;
		// Floats are compared exactly, so only a change of value causes a jump. 0 goes to the
		// start. 1 moves to the text length and then pages back, so the last full page is shown.
		// Any other value is scaled, e.g. 0.5 of 10000 gives position 5000, and the analyzer
		// adjusts that position before the jump.
		if (getPercent() != per){
			if (per == 0){
				setCurPos(0);
			} else if (per == 1){
				setCurPos(analyzer.getTextLength());
				result = prevPage();
			} else{
				analyzer.getTextLength();
				bm.txtPos = (long) (analyzer.getTextLength() * per);
				if (analyzer.adjustBookmark(bm)){
					setCurPos(bm.txtPos);
				} else{
					result = false;
				}
			}
		}
		return result;
	}

	
	/**
	 * 获取当前阅读位置
	 */
	@Override
	public long getCurPos(){
		if (isOpen()){
			Bookmark bm = page.getBookmark();
			if (bm != null){
				return bm.txtPos;
			}
		}
		return 0;
	}

	/**
	 * 设置当前阅读位置
	 */
	@Override
	public boolean setCurPos(long curPos){
		// The scratch bookmark is updated even when closed. On success the page and its history
		// are dropped and nextPage lays out a new page from curPos. Returns false when the
		// analyzer rejects the position.
		boolean isOK = false;
		bm.txtPos = curPos;
		if (isOpen() && analyzer.setBookmark(bm)){
			page.clear();
			hisPages.clear();
			nextPage();
			isOK = true;
		}
		return isOK;
	}

	/**
	 * 返回当前文档全路径 
	 */
	@Override
	public CharSequence getFullPath(){
		return analyzer.getFullPath();
	}

	
	/**
	 * 返回当前文档实际路径
	 */
	@Override
	public CharSequence getRealPath(){
		return analyzer.getRealPath();
	}

	@Override
	public boolean isOpen(){
		// Null-tolerant because releaseResource sets analyzer to null on close.
		return (analyzer ==null)?false:analyzer.isOpen();
	}

	/**
	 * 关闭文档
	 */
	@Override
	public boolean close(){
		viewer.removeListener(this);
		docRender = null;
		toolPool.clear();
		toolPool  = null;
		boolean result = false;
		// Listeners, renderer and tools are always released. An open document frees its
		// resources (and closes its file) in every mode; only stopping the scroll depends on
		// the mode.
		if(isOpen()){
			// stopScroll must run before releaseResource, because it uses the page, the analyzer
			// and the viewer, which releaseResource sets to null.
			if(!isNormalMode())	// 关闭滚动浏览
				stopScroll();
			releaseResource();
			result = true;
		}
		return result;
	}

	/**
	 *  释放文档资源
	 */
	private void releaseResource(){
		// After this runs, analyzer is null, so isOpen reports false and the null-checked
		// accessors return their closed defaults.
		page.clear();
		page = null;
		hisPages.clear();
		hisPages = null;
		txtSelection = null;
		if (bookmarks != null){
			bookmarks.clear();
		}
		bookmarks = null;
		chapters = null;
		annotations = null;
		sr = null;
		docRender = null;
		scrollCache = null;
		analyzer.close();
		analyzer = null;
		viewer = null;
	}
	
	
	/**
	 * 返回当前文档格式名
	 */
	@Override
	public CharSequence getFormatName(){
		return analyzer.getTextFile().getFormatName();
	}

	

	/**
	 * 返回当前文档的类型
	 */
	@Override
	public int getDocType(){
		// Type 1, the same value openTextDocument passes to viewer.createDocument.
		return 1;
	}
	


	/**
	 * 返回当前文档所在文件夹下的下一个文档
	 */
	@Override
	public boolean openNextFile(){
		// Uses the real (outer) path, so for a composite file the sibling is found next to the
		// container. The open is asynchronous with command 109, so true only means the request was
		// accepted.
		boolean isOK = false;
		if(isOpen()){
			String curFilePath = (String)getRealPath();
			String nextFile = KJFileFactory.getNextFile(getDocType(), curFilePath);
			if(nextFile!=null){
				isOK = viewer.asyncOpenFile(nextFile, 109);
			}
		}
		return isOK;
	}
							 

	

	/**
	 * 返回当前文档所在文件夹下的上一个文档
	 */
	@Override
	public boolean openPrevFile(){
		boolean isOK = false;
		if(isOpen()){
			String curFilePath = (String)getRealPath();
			String prevFile = KJFileFactory.getPrevFile(getDocType(), curFilePath);
			if(prevFile!=null){
				isOK = viewer.asyncOpenFile(prevFile, 109);
			}
		}
		return isOK;
	}
							 


	/**
	 * 保存目录
	 */
	@Override
	public void saveChapters(){
		// Writes only when the format allows built chapters and the list was replaced through
		// setChapters. The list is stored under the full path with the chapter flag true, the same
		// key getChapters reads back.
		if (canBuildChapters() && chaptersIsModified){	// 构建了电子书本身没有定义的章节后 
			IViewerSettingDao dao = viewer.settingDao;
			String path = (String) getFullPath();
			List<BookmarkWithContent> chap = chapters;
			if (dao != null)
				dao.saveFileBookmarks(path, true, chap);
			chaptersIsModified = false;
		}
	}


	/**
	 * 保存书签
	 */
	@Override
	public void saveBookmarks(boolean isOnline) {
		// Online books are stored by ApplicationInfo.readBookId, other books by full path with the
		// chapter flag false. The cached list is then dropped, so the next getBookmarks reloads
		// it.
		if (bookmarks != null){
			if (isOnline)
				viewer.settingDao.saveOnlineBookMarks(ApplicationInfo.readBookId, bookmarks);
			else
				viewer.settingDao.saveFileBookmarks((String) getFullPath(), false, bookmarks);
			bookmarks = null;
		}
	}

	/**
	 * 查询复合文件中的所有文件
	 */
	@Override
	public List<InnerFileInfo> getInnerFiles(){
		return !isOpen() ? null : analyzer.getTextFile().getInnerFiles();
	}


	/**
	 *  复合文件中当前正打开的内部文件信息
	 */
	@Override
	public InnerFileInfo getCurOpenInnerFile() {
		return !isOpen() ? null : analyzer.getTextFile().getCurOpenInnerFile ();
	}


	/**
	 * 返回复合文件中当前正打开的内部文件在getInnerFiles() 返回的List中的位置 ( 相当于第几话 , 从0开始 )
	 */
	@Override
	public int getCurOpenInnerFileIndex(){
		return !isOpen() ? -1 : analyzer.getTextFile().getCurOpenInnerFileIndex ();
	}


	/**
	 * 在复合文件中打开下一个内部文件
	 */
	@Override
	public boolean openNextInnerFile(){
		boolean result = false;
		// A composite file opens its next inner file asynchronously with command 106; CHM, KOT and
		// EPUB inner files are opened at position 0. Otherwise it jumps to the first chapter that
		// starts strictly after the current position, e.g. chapters at 0, 1200 and 3400 with the
		// reader at 1500 jump to 3400. When no chapter lies ahead, it returns false.
		if(isOpen() && !isSelectionMode()){
			if(isCompositeFile()){
				IKJTextFile txtFile = analyzer.getTextFile();
				InnerFileInfo nextInnerFile = txtFile.getNextInnerFile();
				if(nextInnerFile!=null){
					KJFileUrl url = new KJFileUrl((String)getRealPath(), nextInnerFile.innerFilePath);
					String nextFilePath = url.makeFullPath();
					if (viewer.isChmFormat() || viewer.isFormat("KOT") || viewer.isFormat("EPUB") || viewer.isFormat("EPUB2")){
						bm.txtPos = 0;
						result = viewer.asyncOpenFile(nextFilePath, bm, 106);
					}
					else
						result = viewer.asyncOpenFile(nextFilePath, 106);
				}
			}else{	// 非复合文件则按目录跳转到下一章
				BookmarkWithContent curBm = getBookmark();
				List<BookmarkWithContent> chapters = getChapters();
				if (chapters != null && curBm != null){
					for (BookmarkWithContent bm : chapters){
						if (bm.txtPos > curBm.txtPos){
							this.getViewer().jumpToBm(bm);
							result = true;
							break;
						}
					}
				}
			}
		}
		return result;
	}


	/**
	 * 在复合文件中打开上一个内部文件
	 */
	@Override
	public boolean openPrevInnerFile() {

		// Default previous-inner-file open: the last saved bookmark is not used, and command 105
		// is sent.
		return openPrevInnerFile(false, 105);
	}
	
	/**
	 * For composite files, KOT opens with a null bookmark, and CHM/EPUB open at position 0 unless
	 * useLastSavedBm is set. Other formats use the viewer's plain open, and every open is
	 * asynchronous with cmdId. Non-composite files step through the chapter list instead.
	 */
	public boolean openPrevInnerFile(boolean useLastSavedBm, int cmdId){
       
		boolean opened = false;
		if(isOpen() && !isSelectionMode()){
			if(isCompositeFile()){
				IKJTextFile txtFile = analyzer.getTextFile();
				InnerFileInfo prevInnerFile = txtFile.getPrevInnerFile();
				if(prevInnerFile!=null){
					KJFileUrl url = new KJFileUrl((String)getRealPath(), prevInnerFile.innerFilePath);
					String prevFilePath = url.makeFullPath();
					if(viewer.isFormat("KOT")){
						opened = viewer.asyncOpenFile(prevFilePath, null, cmdId);
					}else if((viewer.isChmFormat() || viewer.isFormat("EPUB") || viewer.isFormat("EPUB2")) && !useLastSavedBm){
						bm.txtPos = 0;
						opened = viewer.asyncOpenFile(prevFilePath, bm, cmdId);
					}
					else
						opened = viewer.asyncOpenFile(prevFilePath, cmdId);
				}
			}else{	// 非复合文件则按目录跳转到上一章
				BookmarkWithContent prevBm = null;
				BookmarkWithContent curBm = getBookmark();
				List<BookmarkWithContent> chapters = getChapters();
				if (chapters != null && curBm != null){
					for (BookmarkWithContent bm : chapters){
						// The first chapter at or after the current position marks the boundary,
						// and the chapter before it is the target. For chapters 0, 1200 and 3400
						// with the reader at 1500, it goes to 1200, the start of the current
						// chapter; with the reader exactly at 1200, it goes to 0.
						if (bm.txtPos >= curBm.txtPos){
							this.getViewer().jumpToBm(prevBm==null?bm:prevBm);
							opened = true;
							break;
						}
						prevBm = bm;
					}
					//如果没找到 则取最后一个
					if (!opened && prevBm!=null && curBm!=null && prevBm.txtPos < curBm.txtPos){
						this.getViewer().jumpToBm(prevBm);
						opened = true;
					}
				}

			}
		}

		return opened;
	}


	/**
	 * 打开内部文件
	 */
	@Override
	public boolean openInnerFile(String filePath, Bookmark bm){
		// bm must not be null, since its txtPos is read. The read position is saved before the
		// switch. The selection and chapters are cleared because they belong to the previous inner
		// file, and the layout is recalculated before the first page is read.
		boolean result = false;
		if(isOpen() && filePath!=null && isCompositeFile()){
			txtSelection = null;
			chapters	 = null;
			viewer.saveReadPos(false);
			if(analyzer.openInnerFile(filePath, bm.txtPos)){
				if(!isNormalMode())	// 关闭滚动浏览
					stopScroll();
				page.clear();
				hisPages.clear();
				bookmarks = null;
				page.calcLayout(viewer.setting);
				nextPage();
				viewer.fireChangeInnerFile(null);
				result = true;
			}
		}
		return result;
	}		

	
	/**
	 *  打开内部文件
	 */
	public boolean openInnerFile(String filePath, boolean isEndPage){
		// Unlike the bookmark variant, this does not save the read position. With isEndPage, the
		// analyzer opens at the end and prevPage shows the last page.
		boolean result = false;
		if(isOpen() && filePath!=null && isCompositeFile()){
			txtSelection = null;
			chapters	 = null;
			if(analyzer.openInnerFile(filePath, isEndPage)){
				if(!isNormalMode())	// 关闭滚动浏览
					stopScroll();
				page.clear();
				hisPages.clear();
				bookmarks = null;
				page.calcLayout(viewer.setting);
				if (isEndPage){
					prevPage();
				}else{
					nextPage();
				}
				viewer.fireChangeInnerFile(null);
				result = true;
			}
		}
		return result;
	}
	
	
	/**
	 * 返回当前正在读取或正阅读的某个内部文件名
	 */
	@Override
	public String getInnerFile(String fileFullPath){
		String innerFile = null;
		if(isOpen() && fileFullPath!=null && isCompositeFile()){
			KJFileUrl url = KJFileUrl.parse(fileFullPath);
			// Returns the inner path only when the parsed URL's outer file equals this document's
			// real path, compared ignoring case.
			innerFile = !url.isValid() ? null : url.filePath.equalsIgnoreCase((String)getRealPath()) ? url.innerFilePath : null;
		}
		return innerFile;
	}


	/**
	 * 检查是复合文件
	 */
	@Override
	public boolean isCompositeFile(){
		return analyzer.getTextFile().isCompositeFile();
	}


	/**
	 * 检查是否为网络文件
	 */
	@Override
	public boolean isNetFile(){
		return false;
	}

	/**
	 * 获得书签
	 */
	@Override
	public BookmarkWithContent getBookmark(){
		// Returns null when closed, and a new empty bookmark when the page has no lines. For KOT
		// the percent counts inner files, not characters: index 2 of 10 items gives (2+1)/10 =
		// 0.3. Chapter name and index come from the current inner file.
		BookmarkWithContent bookmarkWithContent = null;
		if (isOpen()){
			bookmarkWithContent = page.getBookmarkWithContent();
			if(bookmarkWithContent==null)	// 页面中没有行时新建一个
				bookmarkWithContent = new BookmarkWithContent();
			//在线打开 KOT 百分比计算的有所不同 
			if(getFormatName().equals("KOT")){
				KJTextFileKot kotFile = (KJTextFileKot)getITextFile();
				OnlineResource res = kotFile.getOnlineResource();
				int count = res.getItemCount();
				if(count>0)
					bookmarkWithContent.percent = (float)(getCurOpenInnerFileIndex()+1)/(float)count;
				InnerFileInfo info = getCurOpenInnerFile();
				bookmarkWithContent.mChapterName = info.title;
				bookmarkWithContent.mChapterIndex = getCurOpenInnerFileIndex();
			}else{
				bookmarkWithContent.percent = (float) bookmarkWithContent.txtPos	/ (float) (analyzer.getTextLength());
			}
		}

		return bookmarkWithContent;
	}


	/**
	 * 获得所有书签列表
	 */
	@Override
	public List<BookmarkWithContent> getBookmarks(){
		// The list is reloaded whenever the cache is null or empty, so an empty saved list is
		// fetched again on each call. The returned list is the cached one, and addBookmark appends
		// to it directly.
		List<BookmarkWithContent> bookmarks = null;
		if(isOpen()){
			if(ValueUtil.isListEmpty(this.bookmarks)){
				if(viewer.isOnlineBook && ValueUtil.isNotEmpty(viewer.settingDao)){
					this.bookmarks = viewer.settingDao.loadOnlineBookMarks(ApplicationInfo.readBookId);
				} else{
					this.bookmarks = viewer.settingDao.loadFileBookmarks((String) getFullPath(), false);
				}
			}
			bookmarks = this.bookmarks;
		}
		return bookmarks;
	}


	/**
	 * 获得所有章节列表
	 */
	@Override
	public List<BookmarkWithContent> getChapters(){
		// The analyzer's own chapter list is preferred. Otherwise, when the format allows built
		// chapters, the saved list (chapter flag true) is used. Loading happens only while the
		// cache is null, which openInnerFile restores.
		List<BookmarkWithContent> chapters = null;
		if(isOpen()){
			List<BookmarkWithContent> allChapters = analyzer.getAllChapters();
			if(this.chapters==null){
				if( allChapters !=null){		//先从阅读器中取
					this.chapters = allChapters;
				}else if(canBuildChapters()){
					this.chapters = viewer.settingDao.loadFileBookmarks((String) getFullPath(), true);
				}
				chaptersIsModified = false;
			}
			chapters = this.chapters;
		}
		return chapters;
	}

	
	@Override
	public List<InnerFileInfo> getCompositeFileChapters(){
		return isOpen() ? analyzer.getCompositeFileChapters() : null;
	}


	/**
	 * 设置当前章节
	 * 传null表示空列表
	 */
	@Override
	public void setChapters(List<BookmarkWithContent> chap){
		// Null becomes an empty list, so getChapters will not reload a saved one. The change is
		// marked for saveChapters.
		if (chap == null)
			chapters = new ArrayList<BookmarkWithContent>();
		else
			chapters = chap;
		chaptersIsModified = true;
	}


	//添加书签
	@Override
	public boolean addBookmark(BookmarkWithContent bm, boolean isOnlineBook){
		// A bookmark counts as a duplicate when both its chapter index and txtPos match an
		// existing one. New bookmarks only join the in-memory list; saveBookmarks persists them.
		boolean result = false;
		if(isOpen() && bm!=null){
			List<BookmarkWithContent> bms = getBookmarks();
			if(bms!=null){
				boolean exist = false;
				 for (BookmarkWithContent bmc : bms) {
					 if(bmc.mChapterIndex == bm.mChapterIndex){
						 if(bmc.txtPos == bm.txtPos){
							 exist = true;
							 break;
						}
					}
				}
				if(!exist){
					bms.add(bm);
					result = true;
				}
			}
		}
		return result;
	}


	/**
	 * 前翻1页
	 */
	@Override
	public boolean prevPage(){
		// The advert manager is told of a backward jump (false). With history, the last pushed
		// page start is restored and read forward. Without history, the text is read backward from
		// the current page start into a fresh page. Returns false at the beginning of the text.
		boolean isNotBof = true;	
		boolean ok = false;
		AdvertDisplayManager.getInstance().jumpPage(this.viewer, false);
		// History only grows in nextPage. setCurPos, the scroll steps and layout changes clear it,
		// so a later prevPage reads backward instead.
		if (hisPages.size() > 0){
			AdvertDisplayManager.getInstance().setIfAdPage(this.viewer, this.page);	
			Bookmark mark = hisPages.peek();
			// peek comes before pop, so a bookmark the analyzer rejects stays on the stack.
			if (analyzer.setBookmark(mark)){
				hisPages.pop();
				page.clear();
				ok = analyzer.readNextPage(this,page, viewer.setting);
				viewer.updateInfoArea(false, true);
			}
			isNotBof = ok; 
		} else{
			Bookmark bm = null;
			if (page.isEmpty())
				bm = analyzer.getStreamCurPos();
			else
				bm = page.getBookmark();
			
			if (bm != null && !page.isFirstPage()){
				analyzer.setBookmark(bm);

				TextPage tmpPage = new TextPage();
				tmpPage.copySetting(page);				
				isNotBof = analyzer.readPrevPage(this,tmpPage, viewer.setting);
				
				// When reading backward hits the beginning before filling the page, the page is
				// rebuilt forward from position 0. The first page then starts at the text's start
				// and is filled.
				if(!isNotBof && !tmpPage.isFull()){
					bm.txtPos = 0;
					analyzer.setBookmark(bm);
					tmpPage.clear();
					analyzer.readNextPage(this, tmpPage, viewer.setting);
				}
				
				page.clear();
				page = tmpPage;
				viewer.updateInfoArea(false, false);
			}
		}		
		return isNotBof;
	}



	/**
	 * 后翻1页
	 */
	@Override
	public boolean nextPage(){
		// Reads from the analyzer's current stream position, which after the previous read is just
		// past the shown page. The old page start is pushed for prevPage. Returns false at end of
		// text without changing the page.
		boolean isOK = false;
		AdvertDisplayManager.getInstance().jumpPage(this.viewer, true);
		if (!analyzer.isEof()){

			TextPage tmpPage = new TextPage();
			tmpPage.copySetting(page);
			// With save-last-line enabled, the old page's last line is moved to the top of the new
			// page. The old page's start bookmark is taken after that removal.
			if (viewer.setting.txtSetting.isEnableSaveLastLine() && !page.isEmpty()){
				tmpPage.addLine(page.lines.remove(page.lines.size()-1));
			}
			Bookmark bm = page.getBookmark();
			page.clear();
			// 广告页时将读取位置重置到原页起点
			AdvertDisplayManager.getInstance().setIfAdPage(this.viewer, tmpPage);
			 // When the advert manager marks the new page as an advert page, the stream goes back
			 // to the old page's start, so the same text is read again after the advert.
			 if(tmpPage.isAdvertPage){
				 analyzer.setBookmark(bm);
		      }
			isOK = analyzer.readNextPage(this,tmpPage, viewer.setting);
			if (bm != null){
				hisPages.push(bm);
			}

			page = tmpPage;
			viewer.updateInfoArea(false, false);
		}
		return isOK;
	}

     // 取下一页的百分比
	public float getNextPagePencent(){ 
		// Lays out the next page into a throwaway page, then restores the stream position, so the
		// visible page and history are unchanged. Returns that page's start as a fraction of the
		// text length.
		TextPage tmpPage = new TextPage();
		tmpPage.copySetting(page);
		Bookmark lastPos = analyzer.getStreamCurPos();
		analyzer.readNextPage(this,tmpPage, viewer.setting);
		analyzer.setBookmark(lastPos);
		if(isOpen()){
			Bookmark bm = tmpPage.getBookmark();
			if (bm != null){
				return (float)bm.txtPos/(float)analyzer.getTextLength();
			}
			return 0;
		}
		return 0;
		
	}

	/**
	 * 绘制文件
	 */
	@Override
	public void draw(IDisplay disp, Rect clientArea, Rect updateArea){
		// When the active tool supplies a sketches renderer, it draws instead of the page.
		// Otherwise links, annotations and the selection are attached to the page before the
		// document renderer draws it.
		IKJViewerTool tool = toolPool.getActiveTool();
		IDocumentRender render = (tool!=null) ? tool.getSketchesRender() : null;
		if (render != null){
			render.draw(disp, this, clientArea, updateArea);
		} else{
			if (isOpen()){
				page.findLink(analyzer.getTextFile().getHypterLinks());
				page.findAnnotation(getAnnotations());
				page.setSelection(txtSelection);
			}
			IDocumentRender renderDoc = getDocRender();
            if(renderDoc!=null){
            	renderDoc.draw(disp, this, clientArea, updateArea);
            }

			// After each normal draw, the auto-scroll task is marked not busy under its own
			// monitor.
			if (autoScrollTask != null){
				synchronized (autoScrollTask){
					autoScrollTask.isBusy = false;
				}
			}

			// Each normal draw advances an active drag-scroll task by one step.
			if (dragScrollTask != null){
				dragScrollTask.scroll();
			}
		}
	}


	@Override
	public byte getWidth(char wc){
		// Without a renderer, the font size, narrowed to a byte, is used as every character's
		// width.
		ITextDocumentRender render = (ITextDocumentRender) getDocRender();
		if (render != null)
			return render.getWidth(wc);
		else
			return (byte) viewer.setting.txtTheme.font.size;
	}

	/**
	 * 获得文档绘制器
	 */
	@Override
	public IDocumentRender getDocRender(){
		return docRender;
	}

	/**
	 * 是否为sketches模式
	 */
	public boolean isSketchesMode(){
		// Same test draw uses to decide between the sketches renderer and the document renderer.
		IKJViewerTool tool = toolPool.getActiveTool();
		IDocumentRender render = (tool!=null) ? tool.getSketchesRender() : null;	
		return render!=null;
	}

	/**
	 * 获得视图
	 */
	@Override
	public KJViewer	getViewer(){
		return viewer;
	}

	/**
	 * 获得工具池
	 */
	@Override
	public KJViewerToolPool	getToolPool(){
		return toolPool;
	}
	
	

	/**
	 * 键按下
	 */
	@Override
	public boolean onKeyDown(int key) {
		return false;
	}

	/**
	 * 键抬起
	 */
	@Override
	public boolean onKeyUp(int key) {
		return false;
	}

	@Override
	public void onTimer(int nTimerid) {
		
	}
	
	@Override
	public int[] getActiveToolbar(){
		return viewer.setting.toolbar.txtCmds;
	}
	
	@Override
	public int[] getActiveToolbarCandiCmds(){
		return viewer.setting.toolbar.getTxtExcludeCmds();
	}
	
	@Override
	public void resetActiveToolbar(){
		viewer.setting.toolbar.setDefTxtCmds();
	}
	
	/**
	 * 获得键盘映射
	 */
	@Override
	public Keyboard getActiveKeyboard(){
		return viewer.setting.txtKeyboard;
	}


	/**
	 * 停止滚屏
	 */
	@Override
	public void stopScroll(){
		// Unless scrollNextChapterStop is set, the cross-chapter flag is cleared and the page is
		// trimmed back to whole lines by adjustPage. The auto-scroll task is stopped and the mode
		// is set to normal before listeners are told.
		if(!this.scrollNextChapterStop)
			this.scrollToNextChapter = false;
		
		if(!isNormalMode()){
			enableAutoScrollPage(false);
			viewer.setting.txtSetting.setNormalMode();
			if(!this.scrollNextChapterStop)
				adjustPage();
			viewer.fireChangeScrollModeEvent(null);
            if(viewer instanceof AndroidKJViewer&&AppManager.getInstance().getPaperMode()){
				((AndroidKJViewer) viewer).changePageMode(false);
            }
            
		}
	    this.scrollNextChapterStop=false;
	}


	/**
	 * 开启滚屏
	 */
	@Override
	public void startScroll(){
		// setNormalMode runs stopScroll first, so any running task is torn down before the mode
		// switches and a new task starts. The end-of-text step counter also restarts at 0.
		scrollEndIndex = 0;
		if(viewer instanceof AndroidKJViewer&&AppManager.getInstance().getPaperMode()){
			((AndroidKJViewer) viewer).changePageMode(true);
		}
		setNormalMode();
		viewer.refresh(true,null);
		viewer.setting.txtSetting.startScroll();
		enableAutoScrollPage(true);
		viewer.fireChangeScrollModeEvent(null);
	}

	
	/**
	 * 设为普通滚屏模式
	 */
	@Override
	public void setNormalMode(){
		stopScroll();
	}
	
	
	
	/**
	 * 是否为普通滚屏模式
	 */
	@Override
	public boolean isNormalMode(){
		return viewer.setting.txtSetting.isNormalMode();
	}


	/**
	 * 开启或关闭自动滚屏任务
	 */
	protected void enableAutoScrollPage(boolean isSet){
		// Any existing task is stopped first, so at most one auto-scroll task exists at a time.
		if (autoScrollTask != null){
			autoScrollTask.stop();
			autoScrollTask = null;
		}
		if (isSet){
			autoScrollTask = new TextAutoScrollTask(this);
			autoScrollTask.start();
		}
	}


	protected final void adjustPage(){
		if (isNormalMode() && page.isScrollFull()){
			Bookmark bm = page.getLastLineBookmark();
			while (page.lines.size() > page.maxLineCount){
				bm = page.getLastLineBookmark();
				page.removeLastLine();
			}
			analyzer.setBookmark(bm);
		}
	}


	/**
	 * 发动命令
	 */
	@Override
	public boolean onViewerCmd(int cmdId){
		// Returns false for unhandled ids so the caller can handle them. For next/previous
		// chapter, ZIP and RAR use the chapter list directly; other formats go through the
		// inner-file openers, which themselves fall back to chapters for non-composite files.
		switch (cmdId){
		case 116:
			onCmd_NextPage();
			break;
		case 117:
			onCmd_PrevPage();
			break;
		case 106:			// 在当前文件夹中打开下一个文档
			openNextFile();
			break;
		case 105:			// 在当前文件夹中打开上一个文档
			openPrevFile();
			break;
		case 121:			// 下一章
			if(viewer.isFormat("ZIP") || viewer.isFormat("RAR")){
				this.jumpNextChapter();
			}else{
				openNextInnerFile();
			}
			break;
		case 122:			// 上一章
		case 175:
			if(viewer.isFormat("ZIP") || viewer.isFormat("RAR")){
				this.jumpPrevChapter();
			}else{
				openPrevInnerFile();
			}
			break;
		case 131:			// 文字选择模式
			onCmd_SelMode();
			break;
		case 108:			// 自动滚屏
			onCmd_AutoScroll();
			break;
		case 115:
			 onCmd_SpeedUp();
			break;
		case 114:
			 onCmd_SpeedDown();
			break;
		default:
			return false;
		}
		return true;
	}


	@Override
	public boolean viewerCmdIsEnable(int cmdId) {
		// Chapter navigation (121/122) is enabled when the format cannot build chapters or a
		// non-empty chapter list exists. Speed commands (114/115) need auto-scroll mode. 123/124
		// are enabled only for CHM and EPUB.
		switch(cmdId){
		case 100:
		case 101:
		case 108:
		case 111:
		case 116:
		case 117:
		case 118:
		case 126:
		case 131:
			return !isSelectionMode();
		case 104:
		case 105:
		case 106:
			return true;
		case 114:
		case 115:
			return viewer.setting.txtSetting.isAutoScrollMode();
		case 121:
		case 122:
			if(isSelectionMode()){
				return false;
			}else{
			    List<BookmarkWithContent> chapters = getChapters();
			    if(!canBuildChapters() || (chapters!=null && chapters.size()>0))
			    	return true;
			}
			return false;
		case 123:
		case 124:
			if(viewer.isFormat("CHM") || viewer.isFormat("EPUB")){
				return true;
			}
			return false;
		case 130:
			return !isSelectionMode() && isCompositeFile();
		}
		return false;
	}
	

	

	
	/**
	 * 向后翻一页
	 */
	public void onCmd_NextPage(){
		// In pixel auto-scroll mode, next-page becomes command 114 (onCmd_SpeedDown) unless
		// scrollNextChapterStop is set. Otherwise an animated refresh with command 116 turns the
		// page.
		if(!isSelectionMode()){
			KJViewer viewer = this.getViewer();
			boolean isScrollMode = viewer.setting.txtSetting.isAutoScrollPixelMode();
			if(isScrollMode && !scrollNextChapterStop)
				onViewerCmd(114);
			else 
				viewer.aniRefresh(116,null);
		}
	}
	
	
	
	/**
	 * 向前翻一页
	 */
	public void onCmd_PrevPage(){
		if(!isSelectionMode()){
			KJViewer viewer = this.getViewer();
			boolean isScrollMode = viewer.setting.txtSetting.isAutoScrollPixelMode();
			// In pixel auto-scroll mode, previous-page becomes command 115 (onCmd_SpeedUp).
			if(isScrollMode)
				onViewerCmd(115);
			else
				viewer.aniRefresh(117,null);
		}
	}
	

	/**
	 * 降低滚屏速度
	 */
	public void onCmd_SpeedDown(){
		// Lowers the pixel step by 1 and keeps it within 1 to the font size, copying the value
		// into settingScrollMode too. For example, a step of 1 drops to 0 and is clamped back to
		// 1.
		if (viewer.setting.txtSetting.isAutoScrollPixelMode()) {
			long dspeed = -1;
			viewer.setting.txtSetting.curScrollMode.scrollPixels += dspeed;
			viewer.setting.txtSetting.settingScrollMode.scrollPixels = viewer.setting.txtSetting.curScrollMode.scrollPixels;
			if (viewer.setting.txtSetting.curScrollMode.scrollPixels > viewer.setting.txtTheme.font.size)
				viewer.setting.txtSetting.settingScrollMode.scrollPixels = 
				viewer.setting.txtSetting.curScrollMode.scrollPixels =	(int) viewer.setting.txtTheme.font.size;
			if (viewer.setting.txtSetting.curScrollMode.scrollPixels < 1){
				viewer.setting.txtSetting.settingScrollMode.scrollPixels =
				viewer.setting.txtSetting.curScrollMode.scrollPixels = 1;
			}
		}
	}	

	

	/**
	 * 提高滚屏速度
	 */
	public void onCmd_SpeedUp(){
		// Raises the pixel step by 1 with the same clamp. With a 24-pixel font, 24 becomes 25 and
		// is clamped back to 24.
		if (viewer.setting.txtSetting.isAutoScrollPixelMode()) {
			long dspeed = 1;
			viewer.setting.txtSetting.curScrollMode.scrollPixels += dspeed;
			viewer.setting.txtSetting.settingScrollMode.scrollPixels = viewer.setting.txtSetting.curScrollMode.scrollPixels;
			if (viewer.setting.txtSetting.curScrollMode.scrollPixels > viewer.setting.txtTheme.font.size)
				viewer.setting.txtSetting.settingScrollMode.scrollPixels =	viewer.setting.txtSetting.curScrollMode.scrollPixels =	(int) viewer.setting.txtTheme.font.size;
			if (viewer.setting.txtSetting.curScrollMode.scrollPixels < 1){
				viewer.setting.txtSetting.settingScrollMode.scrollPixels =
				viewer.setting.txtSetting.curScrollMode.scrollPixels = 1;
			}
		}
	}


	/**
	 * 进入文本选择模式
	 */
	public void onCmd_SelMode(){
		// Activates the tool named "Text.SelTool", the same name isSelectionMode tests for.
		if(!isSelectionMode()){
			IKJViewerTool activeTool = getToolPool().getActiveTool();
			IKJViewerTool selTool = getToolPool().findByName("Text.SelTool");
			if(activeTool!=selTool)
				getToolPool().setActiveTool(selTool);
		}
	}	
	

	/**
	 * 切换自动滚屏模式
	 */
	public void onCmd_AutoScroll(){
		if(!isSelectionMode()){
			KJViewer viewer = this.getViewer();
			// autoScroll does nothing while the viewer is in block mode, so scroll ticks during
			// the toggle are skipped.
			viewer.setBlockMode(true);
			if (viewer.isOpen()){
				// Drag mode counts as not scrolling here, so the command starts auto-scroll from
				// it.
				if (viewer.setting.txtSetting.isNormalMode()
						|| viewer.setting.txtSetting.isDragPageMode()) { // 开始滚屏
					viewer.setFullScreen(true);
					startScroll();
				} else { // 停止滚屏
					stopScroll();
					viewer.refresh(true,null);
				}
			}
			viewer.setBlockMode(false);
		}
	}
	

	/**
	 * 是否已游标到达文档尾部
	 */
	@Override
	public boolean isEof(){
		return analyzer.isEof();
	}


	/**
	 * 是否已游标到达文档头部
	 */
	@Override
	public boolean isBof(){
		// True only when an open, non-empty page starts at position 0.
		return isOpen() && !page.isEmpty() && getBookmark().txtPos == 0;
	}


	/**
	 * 测试指定位置是否为超链接,如果是返回对应的HyperLink对象
	 */
	@Override
	public HyperLink hitHyperLink(int x, int y){
		// The hit column's document position is looked up in the file's link table.
		if (isOpen()){
			HyperLinks links = analyzer.getTextFile().getHypterLinks();
			if (links != null){
				hitInfo[0] = 0;
				TextLine line = hitWord(x, y, hitInfo);
				if (line != null){
					return links.intersect(line.textPos[hitInfo[0]]);
				}
			}
		}
		return null;
	}


	/**
	 * 跳转到一个超链接
	 */
	@Override
	public boolean jumpToLink(HyperLink link){
		// The URL's file part comes from FileInfo.getFilePathWithoutBookmark, and anything after
		// one separator character is the anchor. For example, if the URL has 8 characters and its
		// file part 5, the anchor is the 2 characters after index 5.
		boolean result = false;
		if (isOpen() && link != null && !link.urlIsEmpty()&& !link.isNetworkLink()){
			String innerFile = FileInfo.getFilePathWithoutBookmark(link.url);
			String bookmark = null;
			boolean isSameFile = true;
			if (innerFile.length() + 1 < link.url.length()){
				bookmark = link.url.substring(innerFile.length() + 1);
			}
			// A non-empty file part is resolved through the text file. If the link resolves to no
			// file, or a different file fails to open, the result is false.
			if ((innerFile = innerFile.trim()).length() > 0){
				String innerFilePath = analyzer.getTextFile().getHyperLinkPath(link);
				if (innerFilePath == null)return result;
				String curFilePath = (String) getFullPath();
				isSameFile = innerFilePath.equalsIgnoreCase(curFilePath);
				if (!isSameFile
						&& !viewer.openFile(innerFilePath, null, 106))
					return result;// 返回失败
			}
			if (bookmark != null){
				HyperLinks links = analyzer.getTextFile().getHypterLinks();
				if (links != null){
					HyperLink targetLink = links.findByName(bookmark);
					if (targetLink != null){
						// For a jump inside the same file, navigation info is saved with false
						// before the jump and with true after it.
						if (isSameFile)
							viewer.saveCurNavigationInfo(false);
						setCurPos(targetLink.range.begin);
						if (isSameFile)
							viewer.saveCurNavigationInfo(true);
						viewer.refresh(false,null);
					}
				}
			}
			// True even when no anchor exists or the anchor name is not found.
			result = true;
		}
		return result;
	}


	/**
	 * 命中指定位置单词
	 */
	public final TextLine hitWord(int x, int y, int[] wordIndex){
		// Each line's band runs from pt.y to pt.y plus the font size, and bands step by the font
		// height, so y in the gap between lines matches nothing. Each character cell is its width
		// plus wordGap wide: with x starting at 10, widths of 20 and gap 2, column 0 spans 10–32
		// and column 1 spans 32–54, so x = 40 gives column 1. The shared edge 32 goes to column 0.
		if (isOpen()){
			
			page.calcFirstLinePos(pt, page.lines.size(),viewer.setting);
			
			TextFont font = viewer.setting.txtTheme.font;
			
			for (int i = 0; i < page.lines.size(); i++){
				// Lines are tested top to bottom; a y inside a line but past its last character
				// gives null. The top of the line is pt.y.
				if (pt.y <= y && y <= pt.y + font.size){
					int curX = pt.x;
					TextLine line = page.lines.get(i);
					// Records the line's row on the page for callers of the hit test.
					line.index = i;
					for (wordIndex[0] = 0; wordIndex[0] < line.size; wordIndex[0]++){
						if (curX <= x && x <= curX + line.charWidth[wordIndex[0]] + line.wordGap){
							return line;
						}
						curX += line.charWidth[wordIndex[0]] + line.wordGap;
					}
					return null;
				}
				pt.y += font.getHeight();

			}
		}
		return null;
	}
	
	//获得左键点击坐标所在word的坐标;(不存在所在word时，求向前最近的一个word坐标)
	public final TextLine hitWord2(int x, int y, int[] wordIndex){
		// Same walk as hitWord, but a point past the last character returns the last column. An
		// empty line, or a y outside every line, returns null.
		TextLine line = null;
		int index = 0;
		if (isOpen()){
			page.calcFirstLinePos(pt, page.lines.size(),viewer.setting);
			TextFont font = viewer.setting.txtTheme.font;
			for (int i = 0; i < page.lines.size(); i++){
				// The top of the line is pt.y, as in hitWord.
				if (pt.y <= y && y <= pt.y + font.size){
					int curX = pt.x;
					line = page.lines.get(i);
					for (wordIndex[0] = 0; wordIndex[0] < line.size; wordIndex[0]++){
						if (curX <= x && x <= curX + line.charWidth[wordIndex[0]] + line.wordGap){
							return line;
						}
						curX += line.charWidth[wordIndex[0]] + line.wordGap;
					}
					index = line.size - 1;
					wordIndex[0] = index;
					if (index < 0)
						line = null;
					return line;
				}
				pt.y += font.getHeight();

			}
		}
		return line;
	}

	/**
	 * 选择指定位置的词语
	 */
	@Override
	public TextRange selectText(int x, int y){
		// Characters below 256 are grown into a word up to a space or a wide character on each
		// side. A wide character selects itself and one neighbor on each side. For example, a hit
		// on 'l' in "hello world" selects columns 0–4; a hit at column 5 of a 10-character Chinese
		// line selects columns 4–6.
		if (isOpen()){
			hitInfo[0] = 0;
			TextLine line = hitWord(x, y, hitInfo);
			if (line != null && line.size > 0){
				int midPos = hitInfo[0]; // mid
				int start = midPos; // start
				int end = midPos; // end
				char c = line.text[midPos];
				if (c < 256){ // 英文
					for (start = midPos; start > 0; start--){
						c = line.text[start - 1];
						if (c >= 256 || TextEncoding.isSpace(c))
							break;
					}
					for (end = midPos; end < line.size - 1; end++){
						c = line.text[end + 1];
						if (c >= 256 || TextEncoding.isSpace(c))
							break;
					}
				} else { // 中文
					if (midPos > 0)
						start = midPos - 1;
					else
						start = 0;
					if (midPos + 1 < line.size)
						end = midPos + 1;
					else
						end = midPos;
				}
				// Columns map to document positions through textPos; the end is exclusive, hence
				// the +1.
				return new TextRange(line.textPos[start], line.textPos[end] + 1);
			}
		}
		return null;
	}

	/**
	 * 命中指定位置注释
	 */
	@Override
	public Annotation hitAnnotation(int x,int y){
		if (isOpen()){
			Annotations annos = getAnnotations() ;
			if (annos != null){
				hitInfo[0] = 0;
				TextLine line = hitWord(x, y, hitInfo);
				if (line != null){
					return annos.intersect(line.textPos[hitInfo[0]]);
				}
			}
		}
		return null;
	}


	/**
	 * 获得注释列表
	 */
	@Override
	public Annotations getAnnotations(){
		// Loaded once from the DAO. Returns null when closed, and stays null while the viewer has
		// no DAO.
		if (isOpen()){
			if (annotations == null && viewer.settingDao != null){
				annotations = viewer.settingDao.loadAnnotations((String) getFullPath());
			}
			return annotations;
		}else{
			return null;
		}
	}

	
	/**
	 * 保存注释列表
	 */
	@Override
	public void saveAnnotations(){
		// The read position is saved before the annotations.
		if (annotations != null && viewer.settingDao != null){
			viewer.saveReadPos(true);
			viewer.settingDao.saveAnnotations((String) getFullPath(), annotations);
		}
	}

	@Override
	public boolean jumpNextChapter(){
		boolean result = false;
		if(isOpen()){
			BookmarkWithContent curBm = getBookmark();
			List<BookmarkWithContent> chapters = getChapters();
			if (chapters != null && curBm != null){
				for (BookmarkWithContent bm : chapters){
					if (bm.txtPos > curBm.txtPos){
						this.getViewer().jumpToBm(bm);
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	@Override
	public boolean jumpPrevChapter(){
		// Unlike openPrevInnerFile, this has no fallback to the last chapter, so it returns false
		// when every chapter starts before the current position.
		boolean result = false;
		if(isOpen()){
			BookmarkWithContent prevBm = null;
			BookmarkWithContent curBm = getBookmark();
			List<BookmarkWithContent> chapters = getChapters();
			if (chapters != null && curBm != null){
				for (BookmarkWithContent bm : chapters){
					if (bm.txtPos >= curBm.txtPos){
						this.getViewer().jumpToBm(prevBm==null?bm:prevBm);
						result = true;
						break;
					}
					prevBm = bm;
				}
			}
		}
		return result;
	}
	
	//返回所有起始prefix 结束postfix位置的文字
	@Override
	public List<BookmarkWithContent> findAllChapter(char prefix, char postfix){
		// Returns null when closed or when the analyzer's stream is at end of text.
		return isOpen() && !analyzer.isEof() ? analyzer.findAllChapter(prefix, postfix) : null;
	}

	/**
	 * 是否可以构建目录
	 */
	@Override
	public boolean canBuildChapters(){
		return isOpen() && getITextFile().canBuildChapters();
	}
	
	/**
	 * 查找文本
	 */
	@Override
	public SearchResult search(Bookmark startPos, int offset, String findStr, SearchCallback callBack){
		// Moves the shared stream position to startPos, which the next read starts from. A start
		// at end of text or a negative offset gives NoFound.
		if(!isOpen())
			return SearchResult.NoFound;
		analyzer.setBookmark(startPos);
		if(analyzer.isEof())
			return SearchResult.NoFound;
		else if(offset<0)
			return SearchResult.NoFound;
		else
			return analyzer.search(offset, findStr, callBack);
	}

	/**
	 * 查找文本
	 */
	@Override
	public SearchResult search(Bookmark startPos, String findStr, SearchCallback callBack){
		return search(startPos, 0, findStr, callBack);
	}

	@Override
	public boolean autoScroll(int offset){
		// Returns false when closed, in normal mode or while the viewer is blocked. Each branch
		// ends in exactly one refresh of updateRect.
		boolean result = true;
		if (isOpen() && !isNormalMode() && !viewer.isBlockMode()) {
			boolean isOK;
			this.scrollToNextChapter = true;
			ViewerSetting setting = viewer.setting;
			// In pixel modes other than 5, forward steps past the end of text keep scrolling blank
			// lines. Steps with counter values 0 and 1 scroll and return false. The third step
			// sets scrollNextChapterStop, sends command 116 to the viewer and stops scrolling.
			if(isEof() && setting.txtSetting.curScrollMode.scrollMode!=5 && offset>=0 && viewer.setting.txtSetting.isScrollPixelMode()){
				if (scrollEndIndex == 2){
	                this.scrollNextChapterStop = true;
					viewer.onViewerCmd(116);
					stopScroll();
				}
				else {
					isOK = endPageScrollNextPixel(updateRect);
					viewer.refresh(true,updateRect);
					scrollEndIndex++;
					result = false;
				}
			}
			else{
				isOK = autoScrollImpl(offset, updateRect);
				// Modes 1 and 5 refresh and return early only on success without a background
				// image; mode 4 always does. Other cases fall through to the same refresh.
				switch (setting.txtSetting.curScrollMode.scrollMode){
					case 1:
						if(isOK && !setting.txtTheme.bkg.useImage){
							viewer.refresh(true,updateRect);	
							return result;
						}
						break;
					case 4:			
						viewer.refresh(true, updateRect);
						return result;
					case 5:
						if(isOK && !setting.txtTheme.bkg.useImage){
							viewer.refresh(true,updateRect);
							return result;
						}			
						break;
					}
				viewer.refresh(true,updateRect);
			}

		}else {
			result = false;
		}
		return result;
	}


	@Override
	public	void startDragScroll(float scrollPixel)
	{
		// Normal mode is switched to drag mode. In any other mode, such as auto-scroll, no drag
		// task starts. A running drag task is stopped before the new one replaces it.
		ViewerSetting setting = viewer.setting ;
		if(setting.txtSetting.isNormalMode()){
			setting.txtSetting.setDragPageMode();
		}
		if (setting.txtSetting.isDragPageMode())
		{		
			stopDragScroll() ;		
			dragScrollTask = new DragScrollTask(this,scrollPixel) ;
			dragScrollTask.start() ;	
		}	
	}

	@Override
	public	boolean  stopDragScroll()
	{
		// Returns false when no drag task exists. Otherwise the info area is updated after the
		// task is dropped.
		boolean result = true ;
		if(dragScrollTask!=null)
		{
			if(!dragScrollTask.isOver())
				dragScrollTask.stop() ;
			
			dragScrollTask = null ;
			viewer.updateInfoArea(false, true);
		}
		else
		{
			result = false ;
		}
		return result ;
	}
	
	

	/**
	 * 自动滚屏实现
	 */
	protected boolean autoScrollImpl(int offset,Rect updateRc){
		// The chain is checked in order and the first matching mode wins, with drop mode as the
		// fallback. updateRc starts as the whole text area; scrollNextDrop narrows it.
		boolean result = false;
		if (analyzer.isOpen() && !isNormalMode()){
			if (updateRc != null){
				updateRc.init(viewer.setting.getTextArea(false));
			}
			result = viewer.setting.txtSetting.isScrollPageMode() ? nextPage() : //整页滚动
						 viewer.setting.txtSetting.isScrollLineMode() ? scrollNextLine() : //逐行滚动
						    	 viewer.setting.txtSetting.isScrollPixelMode() ? scrollNextPixel(updateRc) : //像素滚动
						    	 viewer.setting.txtSetting.isDragPageMode() ? scrollDrag(offset,updateRc) : //手指拖动
						    	 scrollNextDrop(updateRc); //逐字下落(页面内像素滚动)
		}
		return result;
	}


	/**
	 * 按行滚动
	 */
	protected boolean scrollNextLine(){
		// History is cleared because line scrolling leaves the page off the page boundaries stored
		// in it.
		boolean isOK = false;
		if (!analyzer.isEof()){
			hisPages.clear();
			isOK = analyzer.readScrollNextLine(this,page, true, viewer.setting);
			viewer.updateInfoArea(false, true);
		}
		return isOK;
	}


	/**
	 * 按像素滚动(主要)
	 */
	public boolean scrollNextPixel(Rect updateRect){
		// page.scrollPixel fills sr. One line leaves at the top when it has scrolled off. A new
		// line is read only while the page holds at most maxLineCount + 1 lines, e.g. at most 21
		// for a 20-line page. Returns false at end of text.
		boolean result = true;
		if (!analyzer.isEof()){
			hisPages.clear();
			page.scrollPixel(sr, viewer.setting);
			if (sr.removeLinesCount > 0){
				page.removeFirstLine();
			}
			if (sr.addLinesCount > 0 && page.lines.size() <= page.maxLineCount + 1){
				analyzer.readScrollNextLine(this,page, false, viewer.setting);
			}
			if(updateRect != null){
				updateRect.init(viewer.setting.getTextArea(false));
			}
			viewer.updateInfoArea(false, true);
		} else{
			result = false;
		}
		return result;
	}


	/**
	 * Like scrollNextPixel but used at end of text: a blank line is added on each step so the last
	 * text keeps moving up.
	 */
	public boolean endPageScrollNextPixel(Rect updateRect){
		boolean result = true;
		if (analyzer.isEof()){
			hisPages.clear();
			page.scrollPixel(sr, viewer.setting);
			if (sr.removeLinesCount > 0){
				page.removeFirstLine();
			}
			page.addEmptyLine(true);
			if (sr.addLinesCount > 0 && page.lines.size() <= page.maxLineCount + 1){
				analyzer.readScrollNextLine(this,page, false, viewer.setting);
			}
			if(updateRect != null){
				updateRect.init(viewer.setting.getTextArea(false));
			}
			viewer.updateInfoArea(false, true);
		} else{
			result = false;
		}
		return result;
	}
	/**
	 * 逐字下落(页面内像素滚动)
	 */
	 protected		boolean		scrollNextDrop(Rect updateRect)
	 {
		 // The refresh area is only the row containing curRowOffset. For example, with a line
		 // height of 30 and an offset of 95, the row is 3, so the top is pt.y + 90 and the bottom
		 // 30 below, clamped to the text area. The top is then raised by the pixel step to cover
		 // the previous position.
		 boolean result = false ;
		 boolean isOK = true ;
		 if (!analyzer.isEof())
		 {
			 hisPages.clear();
			 page.scrollDrop(sr, viewer.setting);		
			 if (sr.removeLinesCount > 0)
			 {
				 page.removeFirstLine();
			 }
			 // In drop mode, lines are read only while the page holds at most maxLineCount lines.
			 if (sr.addLinesCount > 0 && page.lines.size() <= page.maxLineCount)
			 {
				 isOK = analyzer.readScrollNextLine(this,page, false, viewer.setting);
			 }
			 if(updateRect != null){
				 page.calcFirstLinePos(pt, viewer.setting);
				 TextFont font = viewer.setting.txtTheme.font;			
				 Rect txtArea = viewer.setting.getTextArea(false);
				 updateRect.top = pt.y + (viewer.setting.txtSetting.curRowOffset / font.getHeight()) * font.getHeight();
				 updateRect.bottom = updateRect.top + font.getHeight();
				 if (updateRect.bottom > txtArea.bottom){
					 updateRect.bottom = txtArea.bottom;
				}
				 updateRect.top -= viewer.setting.txtSetting.settingScrollMode.scrollPixels;
			}
			viewer.updateInfoArea(false, true);
			result = isOK ; 
		}
		return result ;
	}
	//添加章节标题行
	private void addTitle(){
		// Only KOT files get a title. The chapter title is wrapped to the text area width, and
		// titleLineEnd is set to the blank-line count plus the title-line count. Any exception is
		// caught and ignored.
		try {
			Rect rc;
			String title;
    		ArrayList<String> titleArray;
		
			rc=viewer.setting.getTextArea(false);
			title=analyzer.getChapterTitle(this);
			String formatName = (String)this.getFormatName();
			if(StringUtil.isEmpty(title)||StringUtil.isEmpty(formatName)) return;
			if (formatName.equalsIgnoreCase("KOT")){
				int singleWidth=viewer.setting.txtTheme.font.getWidth();
				titleArray = analyzer.getTitleLineArrayNew(title, rc, singleWidth, viewer.setting, this);
				page.titleLineEnd =titleArray.size()+page.emptyLineEnd;
				if(page.lines.isEmpty()) return;
				dealFirstLine(titleArray);
			}
		}catch (Exception e) {
		}
	}
	//处理第一行是标题 插入到pagelines
    private void dealFirstLine( ArrayList<String> titleArray){

    	// Rebuilds the page lines as blank lines, then title lines, then the old lines. It returns
    	// early when the line at emptyLineEnd is already a title line. For example, with
    	// emptyLineEnd 2 and one title line, rows 0–1 are blank, row 2 is the title and the old
    	// lines follow from row 3.
    	List<TextLine> lines = new ArrayList<TextLine>();
    	int addLine;
    	TextLine line;
    	if(page.titleLineEnd==-1|| page.lines.isEmpty()) return;
    	if(page.lines.get(page.emptyLineEnd).isTitleLine){
    		return;
    	}
    	addLine=page.titleLineEnd;
		if(addLine!=page.titleLineEnd ||viewer.setting.txtTypeset.zipBlankCount==1){
			
		}else{
			// 先补上标题前的空行
			for(int i=0;i<page.emptyLineEnd;i++){
				line=TextLinePool.alloc() ;
				lines.add(i, line);
			}
		}
		for(int k=page.emptyLineEnd;k<addLine;k++){ 
			line = new TextLine();
			line.isTitleLine = true;
			analyzer.readTitleLine(this, page.maxLineWidth, line, viewer.setting,titleArray.get(k-page.emptyLineEnd));
			line.whichTitleLine =k;
			lines.add(k, line);
		}
    	lines.addAll(page.titleLineEnd, page.lines);
    	page.lines.clear();
    	page.lines.addAll(lines);



    }
	 
	 
	 /**
	  * A non-negative offset drags forward through the text; a negative offset drags back. At the
	  * end of text, or at the first page when the offset would go above it, the row offset is
	  * reset to 0 and false is returned; the first-page case also restores the title lines.
	  */
	 protected boolean scrollDrag(int offset,Rect updateRect){
		hisPages.clear();
		if(offset>=0){
			if(analyzer.isEof() && page.lines.size() <=page.maxLineCount){
				viewer.setting.txtSetting.curRowOffset = 0;
				return false;
			}

		}else{
			if(page.isFirstPage() && page.lines.size() <= page.maxLineCount && viewer.setting.txtSetting.curRowOffset <= -offset){
				viewer.setting.txtSetting.curRowOffset = 0;
				addTitle();
				return false;
			}
		}
		page.scrollNormalDrag(offset, sr, viewer.setting);
		if(offset>=0){
			// Forward: lines that scrolled off the top are removed, then up to addLinesCount lines
			// are read until the page is full or reading fails.
			for (int j = 0; j < sr.removeLinesCount && page.lines.size() > 0; j++){
				page.removeFirstLine();
			}
			for (int i = 0; i < sr.addLinesCount && !page.isScrollFull() && analyzer.readScrollNextLine(this,page, false, viewer.setting); i++){
			}
		}
		else{
			Bookmark lastPos = analyzer.getStreamCurPos();
			Bookmark curPos = page.getBookmark();

			// The cache is valid only when it ends right above the current page, e.g. a page
			// starting at 5000 with nextLinePos 5000. Otherwise it is emptied.
			if (curPos == null || scrollCache.nextLinePos != curPos.txtPos)
				scrollCache.clear();
			boolean isNotBof = true;
			// When the cache is short, the page before the cache's earliest line (or before the
			// page start) is read into a temporary page and stored ahead of the cache.
			if (scrollCache.lines.size() < sr.addLinesCount){
				if (!scrollCache.isEmpty())
					curPos = scrollCache.lines.get(0).bookmark;
				analyzer.setBookmark(curPos);

				TextPage tmpPage = new TextPage();
				tmpPage.copySetting(page);				
				isNotBof = analyzer.readPrevPage(this,tmpPage, viewer.setting);
				if (curPos != null)
					scrollCache.store(tmpPage, curPos.txtPos);
			}
			if (scrollCache.lines.size() < sr.addLinesCount){
				sr.addLinesCount = scrollCache.lines.size();
			}
			if (isNotBof){

			} else{
				// At the beginning of the text with nothing left to add, the stream position is
				// restored and the first page's title is put back.
				if (sr.addLinesCount == 0){
					viewer.setting.txtSetting.curRowOffset = 0;
					analyzer.setBookmark(lastPos);
					addTitle();      // 回到首页时补上标题
					return false;
				}
				if (sr.addLinesCount < sr.removeLinesCount){
					sr.removeLinesCount = sr.addLinesCount;
				}
			}
			// Lines removed from the bottom move lastPos up, so forward reading later resumes at
			// the topmost removed line.
			for (int j = 0; j < sr.removeLinesCount && page.lines.size() > 0; j++){
				lastPos = page.getLastLineBookmark();
				page.removeLastLine();
			}
			scrollCache.fill(page, sr.addLinesCount);
			
			analyzer.setBookmark(lastPos);
		}
		if(updateRect != null){
			updateRect.init(viewer.setting.getTextArea(false));
		}

		return true;
	}
	
	/**
	 * 取得文档的原始文件
	 */
	@Override
	public IKJTextFile getITextFile(){
		return analyzer.getTextFile();
	}
	
	/**
	 * 获得选择
	 */
	public TextRange getSelection(){
		return txtSelection;
	}
	 
	
	/**
	 * 设置选择区域
	 */
	@Override
	public void setSelection(TextRange range){
		if(isOpen()){
			txtSelection = range;
		}
	}
	


	/**
	 * 取得选择区域的外接矩形
	 */
	public final Rect getSelectionBound(TextRange sel){
		// The rectangle runs from the top-left of the first selected character to the bottom-right
		// of the last. It is null when the selection is not on this page.
		int[] range = getSelectionRange(sel);
		Rect rect = null;
		if (range != null){
			// 取得文本块
			Rect rc = page.getLocation(range[0], range[1], viewer.setting);
			if (rc != null){
				range[0] = rc.left;
				range[1] = rc.top;
				rc = page.getLocation(range[2], (range[3] > 0 ? range[3] : 0), viewer.setting);
				rect = new Rect(range[0], range[1], rc.right, rc.bottom);
			}
		}
		return rect;
	}
    
	/**
	 * 计算当前选择在页内的行列范围
	 */
	private final int[] getSelectionRange(TextRange selection){
		// The selection is clamped to the page's span, from the page start to one past its last
		// word. For example, page 1000–1499 with selection 900–1200 gives 1000–1200. The result is
		// {startRow, startCol, endRow, endCol}, with an inclusive end column.
		int[] range = null;
		if(!isOpen() || selection==null)
			return range; 
		Bookmark begin = page.getBookmark();
		Bookmark end   = page.getLastWordBookmark();
		if(begin!=null && end!=null){
			long beginPos = (begin.txtPos > selection.begin) ? begin.txtPos : selection.begin;
			if(beginPos > end.txtPos) 
				beginPos = end.txtPos;
			long endPos = end.txtPos + 1 < selection.end ? end.txtPos + 1 : selection.end;
			if(endPos < begin.txtPos) 
				endPos = begin.txtPos;
			// 查找起始位置
			Iterator<TextLine>	iter =	page.lines.iterator();
			int row1=0,row2=0,col1=0,col2=0;
			boolean found = false;
			while( iter.hasNext() ){
				TextLine line = iter.next();
				// On the first page, leading blank lines and title lines only count as rows and
				// are never searched.
				if (page.isFirstPage()
						&& (row1 <= page.emptyLineEnd || line.isTitleLine))
					row1++;
				else {
					for (col1 = 0; col1 < line.size; col1++) {
						if (line.textPos[col1] >= beginPos) {
							found = true;
							break;
						}
					}
					if (found) {
						break;
					}
					row1++;
				}
			}
			// 查找结束位置
			found = false;
			Iterator<TextLine>	iter1 =	page.lines.iterator();
			while( iter1.hasNext() ){
				TextLine line = iter1.next();
				if (page.isFirstPage()
						&& (row1 <= page.emptyLineEnd || line.isTitleLine)) {
					row2++;
				}else{
					for (col2 = 0; col2 < line.size; col2++) {
						if (line.textPos[col2] < endPos)
							continue;
						if (col2 > 0)
							col2--;
						found = true;
						break;
					}
					if (found) {
						break;
					}
					row2++;
				}
			}
			// When no line reaches the end position, the selection ends at the last character of
			// the last line.
			if(!found){
				row2 = page.lines.size()-1;
				col2 = page.getLine(row2).size;
				if (col2 > 0)
					col2--;
			}
			range = new int[] { row1, col1, row2, col2 };
			
			// 调整,如果起始位置是行首空白,则使选择区跳过它
			if(range[1]==0){
				for(int row=range[0]; row<page.lines.size(); row++){
					TextLine line = page.getLine(row);
					for (int col=0; col<line.size; col++){
						if(!(TextEncoding.isChineseSpace(line.text[col]) || TextEncoding.isSpace(line.text[col])) ){
							range[0] = row;
							range[1] = col;
							row = page.lines.size() + 1;
							break;
						}
					}
				}
			}
			// 调整,如果结束位置行是缺页,则使选择区跳到前一个非缺页行的结尾上 
			if(range[3]==0 && found){
				for(int row=range[2]-1; row>=0; row--){
					TextLine line = page.getLine(row);
					if(!line.isEmpty()){
						range[2] = row;
						range[3] = line.size - 1;
						break;	
					}
				}
			}
		}
		return range;
	}

	
	/**
	 * 获得当前选择的文字(没有选择将返回null)
	 */
	public final String getSelectText(){
		// The end column is inclusive, hence +1. Rows between the first and last are taken whole,
		// and a row whose end is before its begin adds nothing.
		int[] range = getSelectionRange(txtSelection);
		if(range==null) 
			return null;
		StringBuilder sb = new StringBuilder();
		
		for(int r=range[0]; r<=range[2]; r++){
			TextLine line  = page.lines.get(r);
			int      begin = (r==range[0] ? range[1] : 0 );
			int      end   = (r==range[2] ? range[3]+1 : line.size );
			if (end < begin)
				continue;
			sb.append(line.text, begin, end - begin);
		}
		return sb.toString();
	}

	/**
	 * 是否为文本选取模式
	 */
	public final boolean isSelectionMode(){
		// False after close, since the tool pool is then null.
		boolean result = false;
		KJViewerToolPool toolPool = this.getToolPool();
		if(toolPool!=null){
			IKJViewerTool tool = toolPool.getActiveTool();
			result = (tool!=null && "Text.SelTool".equalsIgnoreCase((String) tool.getName()));
		}
		return result;
	}


	public final long calcPageCount(){
		if(!isOpen())
			return -1;
		// Integer estimate: characters per line = width / font size, times lines per page, with
		// the text length divided by that and then by 2. For example, width 600 and font 30 give
		// 20 per line; 25 lines give 500 per page; a length of 100000 gives 100.
		long perLineWordCount = (page.maxLineWidth/viewer.setting.txtTheme.font.size);
		long perPageWordCount = page.maxLineCount * perLineWordCount;
		long pageCount = this.getITextFile().getTextLength() / perPageWordCount / 2;
		return pageCount;
	}



	public boolean open(IKJTextFile txtFile, Bookmark bm){
		boolean result = false;
		// Works only on a closed document with an opened file. Reading starts at bm's position or
		// 0. An empty file (length below 1) counts as success even though the page stays empty.
		if(!isOpen() && txtFile!=null && txtFile.isOpen()){
			TextStream stream = new TextStream();
			stream.setViewer(viewer);
			if (stream.open(txtFile) && analyzer.open(stream, (bm == null ? 0 : bm.txtPos))){
				page.calcLayout(viewer.setting);
				nextPage();
				if( txtFile.getLength() <1 || !page.isEmpty()){
					result = true;
				}
			}
		}
		return result;
	}

	
	/**
	 * For a composite path, the outer file's extension picks the format, but the text file is
	 * opened with the full path. The document comes from viewer.createDocument(1), and the text
	 * file is closed when either open fails.
	 */
	public static ITextDocument openTextDocument(KJViewer viewer, String docPath, Bookmark bm) {
		String realPath = docPath;
		boolean isCompositeFile = KJFileUrl.isCompositePath(docPath);
		if (isCompositeFile){
			KJFileUrl url = KJFileUrl.parse(docPath);
			if(url==null){
				return null;
			}
			realPath = url.filePath;
		}
		String formatName = FileInfo.getFileExeName(realPath);
		IKJTextFile txtFile = KJFileFactory.createKJTextFile(formatName);
		if (txtFile != null) {
			if (txtFile.open(docPath)) {
				TextDocument document = (TextDocument) viewer.createDocument(1);
				if (document.open(txtFile, bm)) {
					viewer.setting.setNormalMode();
					return document;
				}
			}
			if(txtFile!=null){
				txtFile.close();
			}
		}
		return null;

	}

	/**
	 * The caller names the format. Unlike open, this does not check whether the document is
	 * already open. It succeeds only when the first page has lines.
	 */
	public boolean openFile(String docPath, Bookmark bm, String formatName) {
		IKJTextFile txtFile = KJFileFactory.createKJTextFile(formatName);
		if (txtFile != null) {
			if (txtFile.open(docPath)) {
				TextStream stream = new TextStream();
				stream.setViewer(viewer);
				if (stream.open(txtFile)
						&& analyzer.open(stream, (bm == null ? 0 : bm.txtPos))) {
					page.calcLayout(viewer.setting);
					nextPage();
					viewer.setting.setNormalMode();
					return !page.isEmpty();
				}
			} else {
				txtFile.close();
			}
		}
		return false;
	}

	/**
	 * 改变工作区大小
	 */
	@Override
	public void onChangeWorkAreaSize(KJViewerEventArgs args){
		// The layout is recalculated while keeping the current page start. History is cleared
		// because its stored page starts belong to the old layout. In drop and drag modes, the row
		// offset is reset.
		if (isOpen())
		{
			Bookmark bm = page.getBookmark();
			// 重新设定页显示元素
			page.calcLayout(viewer.setting);
			hisPages.clear();
			if (bm != null){
				analyzer.setBookmark(bm);
				page.clear();
				nextPage();
				// 下落或拖动模式下重置行偏移
				if(viewer.setting.txtSetting.isScrollDropMode()||viewer.setting.txtSetting.isDragPageMode()){
					viewer.setting.txtSetting.curRowOffset=0;
				}
				
				
			
			}
			this.getViewer().refresh(false,null);
		}
	}


	@Override
	public void onChangeTheme(KJViewerEventArgs args){
		// Theme changes re-lay out the page the same way as a resize.
		onChangeWorkAreaSize(null);
	}

	
	/**
	 * 切换显示方向
	 */
	@Override
	public void onChangeRotateMode(KJViewerEventArgs args){
		onChangeWorkAreaSize(null);
	}
	
	
	/**
	 * 显示\隐藏信息窗口
	 */
	@Override
	public void onChangeInfo(KJViewerEventArgs args){
		// Only a visible info area is refreshed. The cached info string is dropped, and the strip
		// repainted is the bottom of the text area, pageVGap1 plus the info area height tall.
		if(viewer.setting.infoAreaIsVisible()){
			infoStr = null;
			Rect updateRect = viewer.setting.getTextArea(true);
			updateRect.top = updateRect.bottom - viewer.setting.workArea.pageVGap1 - viewer.setting.infoArea.height();
			viewer.refresh(false,updateRect);
		}
	}

	

	/**
	 * Lines above the current page in document order, kept for upward dragging. nextLinePos is the
	 * position of the line just below the cached lines, or -1 when empty.
	 */
	final class PrevScrollCache
	{
		public	List<TextLine>	lines ;
		public	long			nextLinePos ;

		public PrevScrollCache()
		{
			lines = new ArrayList<TextLine>();
			nextLinePos = -1 ;
		}

		public boolean isEmpty()
		{
			return lines.isEmpty() ;
		}

		public void clear()
		{
			// Cached lines are returned to TextLinePool one by one.
			while (lines.isEmpty() == false)
			{
				TextLine line = lines.remove(0) ;
				TextLinePool.free(line) ;
			}
			nextLinePos = -1 ;
		}

		/**
		 * Moves all of the page's lines to the front of the cache in order, emptying the page. For
		 * example, cache [c1, c2] and page [p1, p2] become [p1, p2, c1, c2].
		 */
		public void store(TextPage page,long lastPos)
		{
			nextLinePos = lastPos ;
			for (int i=page.lines.size();page.lines.isEmpty() == false; )
			{
				lines.add(0, page.lines.remove(--i));
			}
		}

		/**
		 * Moves lines from the cache's end to the top of the page until addLines is reached, the
		 * cache empties or the page is full. nextLinePos then becomes the new page start. Returns
		 * the number of lines moved.
		 */
		public	int	fill(TextPage page,int addLines)
		{
			int i ;
			for (i=0;i < addLines && lines.isEmpty() == false && page.isScrollFull() == false; i++)
			{
				page.lines.add(0, lines.remove(lines.size() - 1)) ;
			}
			if (this.isEmpty())
			{
				nextLinePos = -1 ;
			}
			else
			{
				nextLinePos = page.getBookmark().txtPos ;
			}
			return (i) ;
		}
	}	
	
}
