package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.html.KJHtmlFileEPub;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.KJViewerHtmlDefaultTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An HTML document shown by the web view render: a local HTML page, or an EPUB book read page by
 * page (format "EPUB"). The files of an EPUB are unpacked into a temporary folder so the web view
 * can load a page with its pictures and style sheets; links between pages come back as paths in
 * that folder and are mapped back to the book's inner files. Positions and percentages are the
 * render's scroll position in the current page.
 */
public class HtmlDocument extends FileDocumentBase implements IHtmlDocument {
    private static final String FILE_URI = "file://";

    /**
     * Null when the render given to the constructor is not an HTML render; open then always fails.
     */
    protected IHtmlDocumentRender render;
    /** Container (EPUB) or HTML file. */
    protected String filePath;
    /** HTML file shown, for a plain HTML document. */
    protected String curHtmlPath;
    /**
     * Set only for a book, together with unpackDir, and null for a plain page. Many methods test
     * epub != null to tell the two modes apart.
     */
    protected KJHtmlFileEPub epub;
    protected File unpackDir;

    public HtmlDocument(KJViewer viewer, IDocumentRender render) {
        super(viewer);
        this.render = render instanceof IHtmlDocumentRender ? (IHtmlDocumentRender) render : null;
        IKJViewerTool[] tools = {new KJViewerHtmlDefaultTool()};
        // The pool holds a single default tool, made active at index 0.
        toolPool.init(tools, 0);
    }

    /** Opens an HTML page or an EPUB book at the bookmarked place; null when it cannot be opened. */
    public static HtmlDocument openHtmlDocument(KJViewer viewer, String docPath, Bookmark bm) {
        // Type 2 is the HTML document. A viewer that builds some other class for it yields null
        // here, and a document that fails to open is closed before it is dropped.
        IDocument doc = viewer.createDocument(2);
        if (doc instanceof HtmlDocument) {
            HtmlDocument htmlDoc = (HtmlDocument) doc;
            if (htmlDoc.open(docPath, bm)) {
                return htmlDoc;
            }
            htmlDoc.close();
        }
        return null;
    }

    public boolean open(String docPath, Bookmark bm) {
        KJFileUrl url = KJFileUrl.parse(docPath);
        if (render == null || url == null || !url.isValid()) {
            return false;
        }
        String path = url.getRealFilePath();
        // The extension alone decides, with case ignored: a.epub and A.EPUB are both books, and
        // every other file is shown as one HTML page.
        if ("EPUB".equalsIgnoreCase(FileInfo.getFileExeName(path))) {
            KJHtmlFileEPub book = new KJHtmlFileEPub();
            if (!book.open(path)) {
                return false;
            }
            // The book is kept only if its files could be unpacked. Otherwise it is closed here,
            // since no field refers to it yet.
            File dir = unpack(path);
            if (dir == null) {
                book.close();
                return false;
            }
            epub = book;
            unpackDir = dir;
            filePath = path;
            // A composite url opens the inner page it names; a bare book path starts at the book's
            // default page.
            String inner = url.isCompositeFile() ? url.innerFilePath : epub.getDefaultOpenFile();
            // If the requested page cannot be shown, the default page is tried without the
            // bookmark, whose position belonged to the other page. If that fails too, close
            // deletes the unpacked folder.
            if (!loadInner(inner, bm) && !loadInner(epub.getDefaultOpenFile(), null)) {
                close();
                return false;
            }
            return true;
        }
        if (!FileSystem.fileIsExist(path)) {
            return false;
        }
        filePath = path;
        curHtmlPath = path;
        render.loadHtml(FILE_URI + path, bm);
        return true;
    }

    /** Unpacks the EPUB at path into a new temporary folder; null when that fails. */
    private static File unpack(String path) {
        // The name joins the path's hash in hex with the current time, so reopening the same book
        // gets a new folder; for example, hash 255 at time 1000 gives ~kjtmp_epub_ff_1000.
        File dir = new File(FileSystem.CACHE_PATH, "~kjtmp_epub_" + Integer.toHexString(path.hashCode()) + "_" + System.currentTimeMillis());
        ZipFile zip = null;
        try {
            // mkdirs returns false when the folder already exists, so an existing folder is never
            // reused.
            if (!dir.mkdirs()) {
                return null;
            }
            // The trailing separator stops a sibling folder whose name merely begins with the same
            // text from passing the check below.
            String root = dir.getCanonicalPath() + File.separator;
            zip = new ZipFile(path);
            byte[] buf = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                File out = new File(dir, e.getName());
                // An entry may not point outside the folder.
                if (!out.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Entries can come without entries for their folders, so the parent folders are
                // made for each file.
                File parent = out.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                InputStream is = zip.getInputStream(e);
                FileOutputStream os = new FileOutputStream(out);
                // Both streams are closed even when a copy fails; the IOException then reaches the
                // outer catch.
                try {
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                } finally {
                    os.close();
                    is.close();
                }
            }
            return dir;
        } catch (IOException e) {
            // Any read or write error removes the partly filled folder, so no half-unpacked book
            // is left in the cache.
            FileSystem.deleteDir(dir.getAbsolutePath());
            return null;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Shows the EPUB page inner (an "#anchor" is kept for the web view). */
    private boolean loadInner(String inner, Bookmark bm) {
        if (epub == null || inner == null) {
            return false;
        }
        // Splits off the anchor and any leading slashes, so /Text/ch1.xhtml#sec2 becomes entry
        // Text/ch1.xhtml and anchor #sec2. The anchor is appended again to the file URL.
        String entry = inner;
        int hash = entry.indexOf('#');
        String anchor = hash >= 0 ? entry.substring(hash) : "";
        if (hash >= 0) {
            entry = entry.substring(0, hash);
        }
        while (entry.startsWith("/")) {
            entry = entry.substring(1);
        }
        // A page the book lists becomes its current inner file, which curInner and the page turns
        // read. An entry found only in the archive is shown without changing the current inner
        // file.
        int index = epub.find(entry);
        if (index >= 0) {
            epub.openInnerFile(index);
        } else if (!epub.entryIsExist(entry)) {
            return false;
        }
        // The file must also exist on disk, because entries skipped while unpacking are missing
        // from the folder.
        File page = new File(unpackDir, entry);
        if (!page.isFile()) {
            return false;
        }
        render.loadHtml(FILE_URI + page.getAbsolutePath() + anchor, bm);
        return true;
    }

    /** Inner path of the page shown, null when none. */
    private String curInner() {
        InnerFileInfo cur = epub != null ? epub.getCurOpenInnerFile() : null;
        return cur != null ? cur.innerFilePath : null;
    }

    public long getContentLength() {
        return render != null ? render.getContentLength() : 0;
    }

    public float getPercent() {
        return render != null ? render.getPercent() : 0;
    }

    public boolean setPercent(float per) {
        return render != null && render.setPercent(per);
    }

    public long getCurPos() {
        return render != null ? render.getCurPos() : 0;
    }

    public boolean setCurPos(long curPos) {
        if (render == null) {
            return false;
        }
        render.setCurPos(curPos);
        return true;
    }

    public CharSequence getFullPath() {
        if (epub != null) {
            // For a book, the full path names the container and the page shown, while getRealPath
            // is the container alone, which is also the key bookmarks are stored under.
            return KJFileUrl.makePath(filePath, curInner());
        }
        return curHtmlPath;
    }

    public CharSequence getRealPath() {
        return epub != null ? filePath : curHtmlPath;
    }

    public boolean isOpen() {
        // A book counts as open only while the EPUB object is open as well.
        return filePath != null && (epub == null || epub.isOpen());
    }

    public boolean close() {
        boolean wasOpen = isOpen();
        // The render drops its page before the folder that page was loaded from is deleted.
        if (render != null) {
            render.unload();
        }
        if (toolPool != null) {
            toolPool.clear();
        }
        if (epub != null) {
            epub.close();
            epub = null;
        }
        if (unpackDir != null) {
            FileSystem.deleteDir(unpackDir.getAbsolutePath());
            unpackDir = null;
        }
        filePath = null;
        curHtmlPath = null;
        // Cached bookmarks are dropped without being written, so saveBookmarks must run first for
        // them to be kept.
        bookmarks = null;
        return wasOpen;
    }

    public CharSequence getFormatName() {
        if (epub != null) {
            return "EPUB";
        }
        // A plain page reports its extension in upper case, so page.htm gives HTM. HTML is used
        // when there is no path or no extension is returned.
        String ext = curHtmlPath != null ? FileInfo.getFileExeName(curHtmlPath) : null;
        return ext != null ? ext.toUpperCase(Locale.US) : "HTML";
    }

    public int getDocType() {
        return 2;
    }

    public List<InnerFileInfo> getInnerFiles() {
        return epub != null ? epub.getInnerFiles() : null;
    }

    public InnerFileInfo getCurOpenInnerFile() {
        return epub != null ? epub.getCurOpenInnerFile() : null;
    }

    public int getCurOpenInnerFileIndex() {
        return epub != null ? epub.getCurOpenIndex() : -1;
    }

    public boolean openNextInnerFile() {
        return onCmd_NextChapter();
    }

    public boolean openPrevInnerFile() {
        return onCmd_PrevChapter();
    }

    /** Opens the next page of the book; false at the last one or for a plain page. */
    public boolean onCmd_NextChapter() {
        InnerFileInfo next = epub != null ? epub.getNextInnerFile() : null;
        // The next page opens through the viewer as a composite path at position 0, so the
        // viewer's usual file-change handling runs.
        return next != null && viewer.openFile(KJFileUrl.makePath(filePath, next.innerFilePath), new Bookmark(0), 106);
    }

    /** Opens the previous page of the book at its end; false at the first one or for a plain page. */
    public boolean onCmd_PrevChapter() {
        InnerFileInfo prev = epub != null ? epub.getPrevInnerFile() : null;
        // The bookmark's position is the content length of the page shown now.
        return prev != null && viewer.openFile(KJFileUrl.makePath(filePath, prev.innerFilePath), new Bookmark(getContentLength()), 105);
    }

    public boolean openInnerFile(String filePath, Bookmark bm) {
        if (!isOpen() || filePath == null) {
            return false;
        }
        // In a book the path is an inner path, and loadInner splits off its anchor.
        if (epub != null) {
            return loadInner(filePath, bm);
        }
        String path = filePath;
        int hash = path.indexOf('#');
        // For a plain page, an empty file part such as #top keeps the current page and only moves
        // to the anchor. A named file must exist, and it becomes the current page.
        String file = hash >= 0 ? path.substring(0, hash) : path;
        if (file.length() > 0 && !FileSystem.fileIsExist(file)) {
            return false;
        }
        if (file.length() > 0) {
            curHtmlPath = file;
        }
        render.loadHtml(FILE_URI + curHtmlPath + (hash >= 0 ? path.substring(hash) : ""), bm);
        return true;
    }

    /**
     * The inner file a path names when it belongs to this document: a page of the open EPUB
     * (also when given as a path in the unpacked folder), or another local HTML file linked from
     * a plain page.
     */
    public String getInnerFile(String fileFullPath) {
        KJFileUrl url = fileFullPath != null ? KJFileUrl.parse(fileFullPath) : null;
        if (!isOpen() || url == null || !url.isCompositeFile()) {
            return null;
        }
        String base = url.getRealFilePath();
        String inner = url.innerFilePath;
        if (epub != null) {
            if (!filePath.equalsIgnoreCase(base)) {
                return null;
            }
            String dir = unpackDir.getAbsolutePath();
            String plain = inner;
            while (plain.startsWith("/")) {
                plain = plain.substring(1);
            }
            // Leading slashes are removed from both sides before comparing. With unpackDir
            // /cache/x and inner /cache/x/Text/a.html, the result is Text/a.html; other inner
            // paths come back unchanged.
            String d = dir.startsWith("/") ? dir.substring(1) : dir;
            if (plain.startsWith(d + "/")) {
                inner = plain.substring(d.length() + 1);
            }
            return inner;
        }
        if (base.equalsIgnoreCase(curHtmlPath) || base.equalsIgnoreCase(filePath)) {
            // Leading doubled slashes shrink to one. An absolute path or a bare #anchor is
            // returned as it is, and a relative one is combined by FileInfo.convertPath with the
            // folder of curHtmlPath.
            while (inner.startsWith("//")) {
                inner = inner.substring(1);
            }
            return inner.startsWith("/") || inner.startsWith("#") ? inner : FileInfo.convertPath(FileInfo.getFilePath(curHtmlPath), inner);
        }
        return null;
    }

    public boolean isCompositeFile() {
        return epub != null;
    }

    public BookmarkWithContent getBookmark() {
        return render != null ? render.getBookmark() : null;
    }

    public List<InnerFileInfo> getCompositeFileChapters() {
        return epub != null ? epub.getChapters() : null;
    }

    /** The same position in the same page. */
    @Override
    protected boolean samePlace(BookmarkWithContent a, BookmarkWithContent b) {
        // The same scroll position in two pages of a book therefore gives two separate bookmarks.
        return a.txtPos == b.txtPos && a.mChapterIndex == b.mChapterIndex;
    }

    /** A page of an HTML document is one of its files: these go to the previous or next one. */
    public boolean prevPage() {
        return onCmd_PrevChapter();
    }

    public boolean nextPage() {
        return onCmd_NextChapter();
    }

    public boolean isEof() {
        // The end counts only on the last page scrolled to a percent of at least 1, and every
        // plain page is a last page. isBof likewise needs the first page at position 0 or less.
        boolean lastFile = epub == null || epub.getNextInnerFile() == null;
        return lastFile && getPercent() >= 1.0f;
    }

    public boolean isBof() {
        boolean firstFile = epub == null || epub.getPrevInnerFile() == null;
        return firstFile && getCurPos() <= 0;
    }

    public void draw(IDisplay disp, Rect clientArea, Rect updateArea) {
        if (render != null) {
            render.draw(disp, this, clientArea, updateArea);
        }
    }

    public IDocumentRender getDocRender() {
        return render;
    }

    public int[] getActiveToolbar() {
        return viewer.setting.toolbar.htmlCmds;
    }

    public int[] getActiveToolbarCandiCmds() {
        return viewer.setting.toolbar.getHtmlExcludeCmds();
    }

    public void resetActiveToolbar() {
        viewer.setting.toolbar.setDefHtmlCmds();
    }

    public boolean onViewerCmd(int cmdId) {
        // Each handled command returns true even when the move it asks for fails, for example 121
        // at the book's last page.
        switch (cmdId) {
            case 121:
                onCmd_NextChapter();
                return true;
            case 122:
                onCmd_PrevChapter();
                return true;
            case 105:
                openPrevFile();
                return true;
            case 106:
                openNextFile();
                return true;
            default:
                return false;
        }
    }

    public boolean viewerCmdIsEnable(int cmdId) {
        // The first group is always enabled, the second only for a book, and every other command
        // is disabled.
        switch (cmdId) {
            case 104:
            case 105:
            case 106:
            case 116:
            case 117:
            case 119:
            case 170:
            case 171:
                return true;
            case 111:
            case 121:
            case 122:
            case 130:
                return isCompositeFile();
            default:
                return false;
        }
    }
}
