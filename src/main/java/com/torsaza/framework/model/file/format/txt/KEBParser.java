package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.os.android.model.nbs.DRMService;
import com.torsaza.framework.os.android.util.AndroidUtil;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

/**
 * KEB电子书格式解析类
 *
 */
public class KEBParser {
    public static final int OPENMODE_NOCARE = 0;  // 不管何种文档都可以打开
    public static final int OPENMODE_TEXT = 1; // 打开文字
    public static final int OPENMODE_PIC = 2; // 打开图片

    public boolean open(IRandomAccessFile file, UmdFileInfo fileInfo, int openMode) {
        KebHeader headInfo = new KebHeader();
        headInfo.read(file);
        if (!headInfo.isValidUmdFormat() || (!AndroidUtil.change_IP_xkeb && !DRMService.vertify(headInfo.drm))) // 判断是否有使用权
            return false;

        switch (openMode) {
            case OPENMODE_TEXT:
                if (!headInfo.isTextDoc()) // 不是文字文档
                    return false;
                break;
            case OPENMODE_PIC:
                if (!headInfo.isPicDoc()) // 不是图片文档
                    return false;
                break;
            default:

                break;
        }

        KebSection sinfo = new KebSection();
        boolean isDone = false; // 判断是否已经读取完成
        while (!isDone) {
            if (!sinfo.read(file)) // 读取失败
                return true;
            if (sinfo.firstChar != '#') // 不是以合法字符开头，读取下一段
                continue;

            switch (sinfo.type) {
                case 258:
                    fileInfo.title = readStringSection(file);
                    break;
                case 259:
                    fileInfo.author = readStringSection(file);
                    break;
                case 260:
                    fileInfo.year = readStringSection(file);
                    break;
                case 261:
                    fileInfo.mouth = readStringSection(file);
                    break;
                case 262:
                    fileInfo.day = readStringSection(file);
                    break;
                case 263:
                    fileInfo.gender = readStringSection(file);
                    break;
                case 265:
                    fileInfo.vendor = readStringSection(file);
                    break;
                case 264:
                    fileInfo.publisher = readStringSection(file);
                    break;
                case 387:
                    if (!readChapterOff(file, fileInfo))
                        return false;
                    break;
                case 388:
                    if (readChapterContent(file, fileInfo)) {
                        /**
                         * 额外检测ZIP标志段
                         */
                        if (headInfo.isTextDoc()) {
                            if (!readZipSegment(file, fileInfo))
                                return true;
                        }
                    }
                    break;
                case 273:
                    if (!readContentLen(file, fileInfo))
                        return false;
                    break;
                case 386:
                    readCoverFile(file, fileInfo);
                    break;
                case 14:
                case 15:
                    if (!readPicFile(file, fileInfo))
                        return false;
                    break;
                case 385:
                    readNoUsedSection2(file);
                    break;
                case 241:
                    readNoUsedSection3(file);
                    break;
                case 274:
                    readFinishSection(file);
                    isDone = true;
                    return true;
                default:
                    return true;
            }
        }
        return true;
    }

    protected boolean readZipSegment(IRandomAccessFile fs, UmdFileInfo fileInfo) {
        UmdZipSegSection zss;
        long txtBeginPos = 0;
        while (true) {
            zss = new UmdZipSegSection();
            if (!zss.read(fs) || !zss.isValid())
                return false;
            if (zss.kebIsNoused()) // 无用段，跳过
            {
                fs.seek(fs.getCurPos() + zss.getSkipNousedBytes());
                continue;
            }
            if (zss.isEnd()) // 结束段
                break;
            FileBlockInfo zsi = new FileBlockInfo();
            zsi.txtPosBegin = txtBeginPos;
            zsi.filePos = fs.getCurPos();
            zsi.zipLength = zss.getCount();
            zsi.txtLength = 0X8000L;
            fileInfo.zipSegs.blocks.add(zsi);
            fs.seek(zsi.filePos + zss.getCount());
            txtBeginPos += 0X8000; // 每次递增32K
        }
        if (!fileInfo.zipSegs.blocks.isEmpty()) // 调整最后一个块的相关信息
        {
            int lastPos = fileInfo.zipSegs.blocks.size() - 1;
            FileBlockInfo zsi = fileInfo.zipSegs.blocks.get(lastPos);
            zsi.txtLength = fileInfo.txtLength - zsi.txtPosBegin;
            if (zsi.txtLength > 0X8000)
                zsi.txtLength = 0X8000;
        }

        fs.readByte();
        int getlength = fs.readInt();
        if (zss.length != getlength)
            return false;

        int offsetsize = fs.readInt();
        int s = (offsetsize - 9) / 4;
        if (s != fileInfo.zipSegs.blocks.size())
            return false;
        fs.seek(fs.getCurPos() + s * 4);

        return true;
    }

    protected boolean readChapterContent(IRandomAccessFile fs, UmdFileInfo fileInfo) {
        UmdChapterContentSection section = new UmdChapterContentSection();
        long pos = fs.getCurPos();
        if (!section.read(fs) || !section.isValid()) {
            fs.seek(pos);
            return false;
        }

        int count = section.getCount();
        if (count < 0 || count > fs.getLength() - fs.getCurPos()) {
            fs.seek(pos);
            return false;
        }

        byte[] tmpBuf = new byte[count];
        fs.read(tmpBuf);
        int curPos = 0;
        Iterator<BookmarkWithContent> it = fileInfo.chapters.iterator();
        while (it.hasNext() && curPos < tmpBuf.length) {
            int len = tmpBuf[curPos];
            if (len < 0 || curPos + 1 + len > tmpBuf.length)
                break;
            BookmarkWithContent e = it.next();
            e.setContent(tmpBuf, curPos + 1, len);
            curPos += 1 + len;
        }
        return true;
    }

    protected boolean readChapterOff(IRandomAccessFile fs, UmdFileInfo fileInfo) {
        UmdChapterOffSection section = new UmdChapterOffSection();
        long pos = fs.getCurPos();
        if (!section.read(fs) || !section.isValid()) {
            fs.seek(pos);
            return false;
        }

        fileInfo.chapters.clear(); // 清空
        for (int i = 0; i < section.getCount(); i++) {
            BookmarkWithContent bmc = new BookmarkWithContent();
            bmc.txtPos = fs.readInt().intValue();
            fileInfo.chapters.add(bmc);
        }
        return true;
    }

    protected boolean readCoverFile(IRandomAccessFile fs, UmdFileInfo fileInfo) {
        UmdCoverSection section = new UmdCoverSection();
        long pos = fs.getCurPos();
        if (!section.read(fs) || !section.isValid()) {
            fs.seek(pos);
            return false;
        }

        fileInfo.coverPos = (int) fs.getCurPos();
        fileInfo.coverLength = section.getLength();
        try {
            fs.seek(fileInfo.coverPos);
            fileInfo.cover = new byte[fileInfo.coverLength];
            fs.read(fileInfo.cover);
        } catch (Error | Exception e) {
        }

        // 跳过去
        fs.seek(fileInfo.coverPos + fileInfo.coverLength);
        return true;
    }

    protected boolean readPicFile(IRandomAccessFile fs, UmdFileInfo fileInfo) {
        UmdPicSection section = new UmdPicSection();
        fs.readByte(); // 读掉type字段
        fs.readShort(); // 读掉长度字段
        while (section.read(fs)) {
            if (!section.isValid()) // 图片id结束段，退回到段开头
            {
                fs.seek(fs.getCurPos() - 9L);
                break;
            }

            FileBlockInfo zsi = new FileBlockInfo();
            zsi.filePos = zsi.txtPosBegin = fs.getCurPos();
            zsi.zipLength = zsi.txtLength = section.getLength();
            fileInfo.zipSegs.blocks.add(zsi);

            long pos = zsi.filePos + zsi.zipLength;
            fs.seek(pos);
            UmdPicNousedSection unsec = new UmdPicNousedSection();
            if (!unsec.read(fs) || !unsec.isValid()) {
                fs.seek(pos);
                continue;
            }

            UmdPicNousedBody1 body1 = new UmdPicNousedBody1();
            body1.read(fs);
        }

        return true;
    }

    protected boolean readContentLen(IRandomAccessFile fs, UmdFileInfo fileInfo) {
        UmdContentSizeSection section = new UmdContentSizeSection();
        long pos = fs.getCurPos();
        if (!section.read(fs)) {
            fs.seek(pos);
            return false;
        }
        fileInfo.txtLength = section.contentLen;
        return true;
    }

    protected boolean readNoUsedSection2(IRandomAccessFile fs) {
        UmdPicNousedBody2 body2 = new UmdPicNousedBody2();
        if (!body2.read(fs))
            return false;
        fs.seek(fs.getCurPos() + body2.getLength());
        return true;
    }

    protected boolean readNoUsedSection3(IRandomAccessFile fs) {
        UmdPicNousedBody3 body3 = new UmdPicNousedBody3();
        return body3.read(fs);
    }

    protected boolean readFinishSection(IRandomAccessFile fs) {
        return (fs.readInt() != null) && (fs.readShort() != null);
    }

    protected String readStringSection(IRandomAccessFile fs) {
        UmdStrSection strSection = new UmdStrSection();
        long pos = fs.getCurPos();
        if (!strSection.read(fs) || strSection.getStrLen() <= 0
                || strSection.getStrLen() > fs.getLength() - fs.getCurPos()) {
            fs.seek(pos);
            return null;
        }

        byte[] txtBuf = new byte[strSection.getStrLen()];
        fs.read(txtBuf);
        try {
            return new String(txtBuf, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            fs.seek(pos);
            return null;
        }
    }
}
