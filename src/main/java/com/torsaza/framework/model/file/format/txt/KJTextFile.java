package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.encoding.ITextEncoding;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.HyperLinks;

import java.util.List;

/**
 * 文本型电子书的基类,为文本型的电子书提供了一些公用方法。
 *
 */

abstract public class KJTextFile extends KJTextFileBase {

    protected long txtCurPos; // 文本当前的文件位置(txt内部使用)
    protected ITextEncoding encoder = null;

    protected KJTextFile() {
        super();
    }

    protected KJTextFile(IRandomAccessFile aFile) {
        super(aFile);
    }

    public boolean close() {
        boolean result;
        if (isOpen()) {
            file.close();
            file = null;
            encoder = null;
            txtCurPos = 0;
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void setTextPos(long pos) {
        if (pos < getTextLength()) {
            txtCurPos = pos;
        }
    }

    @Override
    public long getTextPos() {
        return txtCurPos;
    }

    public ITextEncoding getEncoder() {
        return encoder;
    }


    @Override
    public List<BookmarkWithContent> getAllChapters() {
        // 需要子类来实现
        return null;
    }

    @Override
    public boolean canBuildChapters() {
        return true;
    }

    @Override
    public HyperLinks getHypterLinks() {
        return null;
    }

    public byte[] readWholeFile() {
        try {
            if (file != null && file.isOpen()) {
                if (file.isMemFile()) {
                    return file.getMemFileData();
                }
                file.seek(0);
                byte[] bs = new byte[(int) file.getLength()];
                if (bs != null) {
                    file.read(bs);
                    return bs;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }


}
