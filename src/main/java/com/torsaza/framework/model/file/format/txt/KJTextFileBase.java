package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.viewer.HyperLink;
import com.torsaza.framework.model.viewer.HyperLinks;

import java.util.List;

/**
 * 文本型电子书的基类,为文本型的电子书提供了一些公用方法。
 *
 */

abstract public class KJTextFileBase implements IKJTextFile {
    protected IRandomAccessFile file;

    protected KJTextFileBase() {
        this(null);
    }

    protected KJTextFileBase(IRandomAccessFile aFile) {
        file = aFile;
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    @Override
    public boolean close() {
        boolean result;
        if (isOpen()) {
            file.close();
            file = null;
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean isOpen() {
        return file != null && file.isOpen();
    }

    @Override
    public long getLength() {
        return isOpen() ? file.getLength() : 0;
    }

    @Override
    public CharSequence getFilePath() {
        return isOpen() ? file.getFilePath() : null;
    }

    @Override
    public CharSequence getCompositeFilePath() {
        return null;
    }

    @Override
    public boolean isCompositeFile() {
        return false;
    }

    @Override
    public List<InnerFileInfo> getInnerFiles() {
        return null;
    }

    @Override
    public InnerFileInfo getCurOpenInnerFile() {
        return null;
    }

    @Override
    public int getCurOpenInnerFileIndex() {
        return -1;
    }

    @Override
    public InnerFileInfo getPrevInnerFile() {
        return null;
    }

    @Override
    public InnerFileInfo getNextInnerFile() {
        return null;
    }

    @Override
    public boolean isFirstInnerFile() {
        return true;
    }

    @Override
    public boolean isLastInnerFile() {
        return true;
    }

    @Override
    public boolean openInnerFile(String filePath) {
        return false;
    }

    @Override
    public boolean isExistInnerFile(String filePath) {
        return false;
    }

    @Override
    public List<InnerFileInfo> getCompositeFileChapters() {
        return null;
    }

    @Override
    public HyperLinks getHypterLinks() {
        return null;
    }

    @Override
    public String getHyperLinkPath(HyperLink link) {
        return null;
    }
}
