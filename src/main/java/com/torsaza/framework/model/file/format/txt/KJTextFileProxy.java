/*
 * Forwards every IKJTextFile call to whichever file it currently stands for, so callers can keep
 * one object while the file behind it changes. With no file set, each call returns a neutral
 * answer (false, null, 0 or -1) instead of failing. init and closeImpl manage ownership: a file
 * handed over with autoClose is closed when it is replaced or when the proxy is closed.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.encoding.ITextEncoding;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.HyperLink;
import com.torsaza.framework.model.viewer.HyperLinks;

import java.util.List;

/**
 * A text file that hands every call on to another one. Container books use it to stand for
 * the inner file that is open now; init swaps that file, closeImpl lets it go (and closes it when
 * the proxy owns it).
 */
public class KJTextFileProxy implements IKJTextFile {
    /**
     * The file that calls are forwarded to; null between a close and the next init.
     */
    protected IKJTextFile txtFile;
    /**
     * Whether txtFile belongs to the proxy, decided afresh by each init call.
     */
    protected boolean isAutoClose;

    public KJTextFileProxy() {
    }

    /** Stands for file from now on; with autoClose the proxy closes it when letting it go. */
    public void init(IKJTextFile file, boolean autoClose) {
        // Passing the file already held does not close it, so init can be called again just to
        // change autoClose.
        if (file != txtFile) {
            closeImpl();
        }
        txtFile = file;
        isAutoClose = autoClose;
    }

    /** Lets the current file go, closing it when the proxy owns it. */
    protected void closeImpl() {
        // The field is cleared before the old file is closed, so after this call the proxy stands
        // for nothing, whatever that close does.
        IKJTextFile f = txtFile;
        txtFile = null;
        if (f != null && isAutoClose) {
            f.close();
        }
    }

    @Override
    public boolean open(String filePath) {
        // The proxy cannot open a path by itself; with no file set, open just fails.
        return txtFile != null && txtFile.open(filePath);
    }

    @Override
    public boolean close() {
        // The result is whether the file was open before, not whether closing it succeeded.
        boolean wasOpen = isOpen();
        closeImpl();
        return wasOpen;
    }

    @Override
    public boolean isOpen() {
        return txtFile != null && txtFile.isOpen();
    }

    @Override
    public long getLength() {
        // With no file set, the proxy reports an empty file of length 0.
        return txtFile != null ? txtFile.getLength() : 0;
    }

    @Override
    public CharSequence getFilePath() {
        return txtFile != null ? txtFile.getFilePath() : null;
    }

    @Override
    public CharSequence getCompositeFilePath() {
        return txtFile != null ? txtFile.getCompositeFilePath() : null;
    }

    @Override
    public boolean isCompositeFile() {
        return txtFile != null && txtFile.isCompositeFile();
    }

    @Override
    public CharSequence getFormatName() {
        return txtFile != null ? txtFile.getFormatName() : null;
    }

    @Override
    public long getTextLength() {
        return txtFile != null ? txtFile.getTextLength() : 0;
    }

    @Override
    public void setTextPos(long pos) {
        if (txtFile != null) {
            txtFile.setTextPos(pos);
        }
    }

    @Override
    public long getTextPos() {
        return txtFile != null ? txtFile.getTextPos() : 0;
    }

    @Override
    public int read(byte[] buf, int offset, int count) {
        // -1, as at the end of the text, so readers stop when no file is set.
        return txtFile != null ? txtFile.read(buf, offset, count) : -1;
    }

    @Override
    public ITextEncoding getEncoder() {
        return txtFile != null ? txtFile.getEncoder() : null;
    }

    @Override
    public List<BookmarkWithContent> getAllChapters() {
        return txtFile != null ? txtFile.getAllChapters() : null;
    }

    @Override
    public boolean canBuildChapters() {
        return txtFile != null && txtFile.canBuildChapters();
    }

    @Override
    public List<InnerFileInfo> getInnerFiles() {
        return txtFile != null ? txtFile.getInnerFiles() : null;
    }

    @Override
    public InnerFileInfo getCurOpenInnerFile() {
        return txtFile != null ? txtFile.getCurOpenInnerFile() : null;
    }

    @Override
    public int getCurOpenInnerFileIndex() {
        // -1 means no inner file is open.
        return txtFile != null ? txtFile.getCurOpenInnerFileIndex() : -1;
    }

    @Override
    public InnerFileInfo getPrevInnerFile() {
        return txtFile != null ? txtFile.getPrevInnerFile() : null;
    }

    @Override
    public InnerFileInfo getNextInnerFile() {
        return txtFile != null ? txtFile.getNextInnerFile() : null;
    }

    @Override
    public boolean isFirstInnerFile() {
        // With no file set, the proxy counts as both the first and the last inner file, so paging
        // to a previous or next one stops.
        return txtFile == null || txtFile.isFirstInnerFile();
    }

    @Override
    public boolean isLastInnerFile() {
        // Same rule as isFirstInnerFile: no file means there is nothing after.
        return txtFile == null || txtFile.isLastInnerFile();
    }

    @Override
    public boolean openInnerFile(String filePath) {
        // Like open, this fails when no file is set, so a caller cannot tell the two cases apart
        // from the result.
        return txtFile != null && txtFile.openInnerFile(filePath);
    }

    @Override
    public boolean isExistInnerFile(String filePath) {
        return txtFile != null && txtFile.isExistInnerFile(filePath);
    }

    @Override
    public List<InnerFileInfo> getCompositeFileChapters() {
        return txtFile != null ? txtFile.getCompositeFileChapters() : null;
    }

    @Override
    public HyperLinks getHypterLinks() {
        return txtFile != null ? txtFile.getHypterLinks() : null;
    }

    @Override
    public String getHyperLinkPath(HyperLink link) {
        return txtFile != null ? txtFile.getHyperLinkPath(link) : null;
    }
}
