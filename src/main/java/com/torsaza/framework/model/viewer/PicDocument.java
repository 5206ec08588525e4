/*
 * Shows a picture, or a folder of pictures, as a document whose pages are the pictures. The
 * position, percent, bookmark and inner-file calls all read or set curIndex, and after open only
 * showPicture changes it. open loads a KJPicFile and picks the starting index. draw hands the
 * document to its render, or to the active tool's sketch render. Zoom and pan live in dispInfo;
 * the display setters change it and then refresh the viewer. The document listens to the viewer
 * from construction until close.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.pic.IKJPicFile;
import com.torsaza.framework.model.file.format.pic.KJPicFile;

import java.util.ArrayList;
import java.util.List;

/**
 * A picture document: one picture, or the pictures of a folder ("folder:picture"), shown one at
 * a time. Turning the page shows the next picture; the position is the picture's index. Its
 * render draws the picture getCurPicPath names as getImgDisplayInfo says.
 */
public class PicDocument extends FileDocumentBase implements IPicDocument {
    protected IDocumentRender docRender;
    protected IKJPicFile picFile;
    protected String filePath;
    protected int curIndex = -1;
    protected ImageDisplayInfo dispInfo;

    /**
     * Registers itself as a viewer listener so that onChangeWorkAreaSize can clear the pan; close
     * removes it again. dispInfo starts in the configured open mode.
     */
    public PicDocument(KJViewer viewer, IDocumentRender render) {
        super(viewer);
        this.docRender = render;
        this.dispInfo = new ImageDisplayInfo(viewer.setting.picSetting.picOpenMode);
        viewer.addListener(this);
    }

    /** Opens the picture book at docPath at the bookmarked picture; null when it cannot be opened. */
    public static PicDocument openPicDocument(KJViewer viewer, String docPath, Bookmark bm) {
        // Asks for a document of the type getDocType returns. A document that fails to open is
        // closed, which also removes it from the viewer's listeners.
        IDocument doc = viewer.createDocument(3);
        if (doc instanceof PicDocument) {
            PicDocument picDoc = (PicDocument) doc;
            if (picDoc.open(docPath, bm)) {
                return picDoc;
            }
            picDoc.close();
        }
        return null;
    }

    public boolean open(String docPath, Bookmark bm) {
        IKJPicFile file = new KJPicFile();
        // The new file is stored only when it opens, so a failed open leaves any earlier picFile
        // and position as they were.
        if (docPath == null || !file.open(docPath)) {
            return false;
        }
        picFile = file;
        KJFileUrl url = KJFileUrl.parse(docPath);
        // filePath keeps the outer path only. For a composite path, the inner name is dropped
        // here, and getFullPath adds the current picture's name back.
        filePath = url.filePath;
        curIndex = picFile.getCurIndex();
        // The bookmark is used only for a plain path and an index strictly between 0 and the
        // count. With 10 pictures, txtPos 4 opens picture 4, while txtPos 10 is ignored. For a
        // composite path, the index from picFile.getCurIndex is kept.
        if (bm != null && bm.txtPos > 0 && bm.txtPos < picFile.getPicCount() && !url.isCompositeFile()) {
            curIndex = (int) bm.txtPos;
        }
        // A negative index from the file becomes the first picture.
        if (curIndex < 0) {
            curIndex = 0;
        }
        // Opening always starts from the configured open mode, whatever the previous picture used.
        dispInfo.zoomMode = viewer.setting.picSetting.picOpenMode;
        dispInfo.reset();
        return true;
    }

    public IKJPicFile getIKJPicFile() {
        return picFile;
    }

    public ImageDisplayInfo getImgDisplayInfo() {
        return dispInfo;
    }

    /** Full path of the picture shown, null when nothing is open. */
    public String getCurPicPath() {
        return isOpen() ? picFile.getPicPath(curIndex) : null;
    }

    /**
     * Each display setter ends with a refresh so that the render draws the new state.
     */
    public void setZoomMode(byte mode) {
        dispInfo.zoomMode = mode;
        dispInfo.reset();
        viewer.refresh(false, null);
    }

    /** Zoom on top of the zoom mode's fit (1 = the fit). */
    public void setZoomScale(float scale) {
        // Zero or negative scales are ignored and cause no refresh.
        if (scale > 0) {
            dispInfo.zoomScale = scale;
            viewer.refresh(false, null);
        }
    }

    /** Moves the picture by (dx, dy) pixels. */
    public void scrollBy(int dx, int dy) {
        // Offsets build up across calls; only showPicture and onChangeWorkAreaSize set them back
        // to 0.
        dispInfo.offsetX += dx;
        dispInfo.offsetY += dy;
        viewer.refresh(false, null);
    }

    private boolean isFolder() {
        // A single picture does not count as a folder, so the inner-file methods return null or -1
        // for it.
        return isOpen() && picFile.getPicCount() > 1;
    }

    private void showPicture(int index) {
        curIndex = index;
        // With keepLastZoomScale, only the pan is cleared, so the next picture keeps the current
        // zoom; otherwise reset is called on the whole display state. The info area is then
        // updated for the new index.
        if (viewer.setting.picSetting.keepLastZoomScale) {
            dispInfo.offsetX = 0;
            dispInfo.offsetY = 0;
        } else {
            dispInfo.reset();
        }
        viewer.updateInfoArea(false, true);
    }

    public float getPercent() {
        // Index 2 of 5 pictures gives 3 / 5 = 0.6, so the last picture reports 1.0 and the first
        // reports 1 / count, never 0.
        return isOpen() && picFile.getPicCount() > 0 ? (float) (curIndex + 1) / picFile.getPicCount() : 0;
    }

    public boolean setPercent(float per) {
        if (!isOpen()) {
            return false;
        }
        int count = picFile.getPicCount();
        // Clamped inverse of getPercent: with 5 pictures, per 0.6 gives index 3, and per 1.0 gives
        // 5, clamped to 4. With a count of 0 the index becomes 0, which setCurPos rejects.
        int index = Math.max(0, Math.min(count - 1, (int) (per * count)));
        return setCurPos(index);
    }

    public long getCurPos() {
        return curIndex;
    }

    public boolean setCurPos(long pos) {
        // Positions outside 0 to count - 1, or a closed document, return false without moving.
        if (!isOpen() || pos < 0 || pos >= picFile.getPicCount()) {
            return false;
        }
        showPicture((int) pos);
        return true;
    }

    public CharSequence getFullPath() {
        if (!isOpen()) {
            return null;
        }
        // For a folder or a composite path, the full path names the picture shown (the outer path
        // plus its file name); a single plain picture is just filePath.
        if (isFolder() || KJFileUrl.isCompositePath(filePath)) {
            return KJFileUrl.makePath(filePath, FileInfo.getFileName(getCurPicPath()));
        }
        return filePath;
    }

    public CharSequence getRealPath() {
        return filePath;
    }

    public boolean isOpen() {
        return picFile != null && picFile.isOpen();
    }

    /**
     * Also works after a failed open, when picFile may be null. The result says whether a file was
     * open before closing.
     */
    public boolean close() {
        viewer.removeListener(this);
        if (toolPool != null) {
            toolPool.clear();
        }
        boolean wasOpen = isOpen();
        if (picFile != null) {
            picFile.close();
        }
        bookmarks = null;
        return wasOpen;
    }

    public CharSequence getFormatName() {
        String path = getCurPicPath();
        String ext = path != null ? FileInfo.getFileExeName(path) : null;
        // A folder reports "DIR"; otherwise the extension of the picture shown, or null when
        // closed.
        return isFolder() ? "DIR" : ext;
    }

    public int getDocType() {
        // The same type number openPicDocument asks createDocument for.
        return 3;
    }

    /** The pictures of a folder, as inner files. */
    public List<InnerFileInfo> getInnerFiles() {
        // Built fresh on every call from the picture names, with the file name used for both name
        // fields. Returns null, not an empty list, for a single picture.
        if (!isFolder()) {
            return null;
        }
        List<InnerFileInfo> files = new ArrayList<InnerFileInfo>();
        for (int i = 0; i < picFile.getPicCount(); i++) {
            String name = FileInfo.getFileName(picFile.getPicPath(i));
            files.add(new InnerFileInfo(name, name, (short) 1, true));
        }
        return files;
    }

    public InnerFileInfo getCurOpenInnerFile() {
        if (!isFolder()) {
            return null;
        }
        String name = FileInfo.getFileName(getCurPicPath());
        return new InnerFileInfo(name, name, (short) 1, true);
    }

    public int getCurOpenInnerFileIndex() {
        return isFolder() ? curIndex : -1;
    }

    /**
     * Inner files and pages are the same pictures, so these just turn the page.
     */
    public boolean openNextInnerFile() {
        return nextPage();
    }

    public boolean openPrevInnerFile() {
        return prevPage();
    }

    public boolean openInnerFile(String innerFile, Bookmark bm) {
        // Looks the picture up by name with picFile.find. A name that is not found returns false
        // and keeps the current picture; a found one is shown under showPicture's zoom rule.
        int index = isOpen() ? picFile.find(innerFile) : -1;
        if (index < 0) {
            return false;
        }
        showPicture(index);
        return true;
    }

    public String getInnerFile(String fileFullPath) {
        KJFileUrl url = fileFullPath != null ? KJFileUrl.parse(fileFullPath) : null;
        // Returns the inner part only for a composite path whose outer file matches this
        // document's filePath, compared ignoring case.
        if (isOpen() && url != null && url.isCompositeFile() && url.filePath.equalsIgnoreCase(filePath)) {
            return url.innerFilePath;
        }
        return null;
    }

    public boolean isCompositeFile() {
        return isFolder();
    }

    public BookmarkWithContent getBookmark() {
        if (!isOpen()) {
            return null;
        }
        // The picture index goes in as the position and again as mChapterIndex, together with the
        // picture's file name and the percent.
        BookmarkWithContent bm = new BookmarkWithContent(curIndex, FileInfo.getFileName(getCurPicPath()));
        bm.percent = getPercent();
        bm.mChapterIndex = curIndex;
        return bm;
    }

    public List<InnerFileInfo> getCompositeFileChapters() {
        return getInnerFiles();
    }

    public boolean prevPage() {
        // At the first picture, or when closed, this returns false and the position stays.
        if (!isOpen() || curIndex <= 0) {
            return false;
        }
        showPicture(curIndex - 1);
        return true;
    }

    public boolean nextPage() {
        // At the last picture, or when closed, this returns false and the position stays.
        if (!isOpen() || curIndex + 1 >= picFile.getPicCount()) {
            return false;
        }
        showPicture(curIndex + 1);
        return true;
    }

    public boolean isEof() {
        // A closed document counts as being both at the end and at the start.
        return !isOpen() || curIndex + 1 >= picFile.getPicCount();
    }

    public boolean isBof() {
        return !isOpen() || curIndex <= 0;
    }

    public void draw(IDisplay disp, Rect clientArea, Rect updateArea) {
        IDocumentRender render = docRender;
        // While the active tool has a sketch render, that render draws instead of the document's
        // own render.
        if (toolPool.getActiveTool() != null && toolPool.getActiveTool().getSketchesRender() != null) {
            render = toolPool.getActiveTool().getSketchesRender();
        }
        if (render != null) {
            render.draw(disp, this, clientArea, updateArea);
        }
    }

    public IDocumentRender getDocRender() {
        return docRender;
    }

    public int[] getActiveToolbar() {
        return viewer.setting.toolbar.picCmds;
    }

    public int[] getActiveToolbarCandiCmds() {
        return viewer.setting.toolbar.getPicExcludeCmds();
    }

    public void resetActiveToolbar() {
        viewer.setting.toolbar.setDefPicCmds();
    }

    public boolean onViewerCmd(int cmdId) {
        // Only these command IDs are handled; every other ID returns false.
        switch (cmdId) {
            case 116:
            case 117:
                viewer.aniRefresh(cmdId, null);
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
        // Commands enabled for pictures. 130 is enabled only in folder mode; every ID not listed
        // is disabled.
        switch (cmdId) {
            case 104:
            case 105:
            case 106:
            case 116:
            case 117:
            case 119:
            case 174:
                return true;
            case 130:
                return isFolder();
            default:
                return false;
        }
    }

    @Override
    public void onChangeWorkAreaSize(KJViewerEventArgs args) {
        // A new work area size clears the pan so the picture returns to its unpanned place; zoom
        // is kept.
        dispInfo.offsetX = 0;
        dispInfo.offsetY = 0;
    }
}
