package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.HyperLink;

import java.util.List;

import org.chm.ChmTopicsTree;

public class KJTextFileChm extends KJCompositeTextFile {

    public KJTextFileChm() {
        super(new ChmFileInfo());
    }

    @Override
    public boolean open(String filePath) {
        boolean result = false;
        if (isOpen()) {
            close();
        }

        KJFileUrl fileUrl = KJFileUrl.parse(filePath);
        if (fileUrl != null && fileUrl.isValid() && fileInfo.open(fileUrl.getRealFilePath())) {
            if (fileUrl.isCompositeFile()) {
                result = openInnerFile(fileUrl.innerFilePath);
            } else {
                if (fileInfo.isOpen()) {
                    ChmFileInfo chmInfo = (ChmFileInfo) fileInfo;
                    String defOpenFile = chmInfo.getDefaultOpenFile();
                    if (openInnerFile(defOpenFile)) {
                        return true;
                    }
                }
                close();
            }
        }
        return result;
    }

    @Override
    public boolean openInnerFile(String filePath) {
        boolean open;
        if (fileInfo.isOpen() && filePath != null) {
            closeImpl();
            String realPath = getRealPath(filePath);
            init((IKJTextFile) ((ChmFileInfo) fileInfo).openInnerFile(realPath), true);
            open = isOpen();
        } else {
            open = false;
        }
        return open;
    }

    @Override
    public boolean isExistInnerFile(String filePath) {
        ChmFileInfo info = (ChmFileInfo) fileInfo;
        String linkFile = getRealPath(filePath);
        return linkFile != null && info.innerFileIsExist(linkFile);
    }

    @Override
    public CharSequence getFormatName() {
        return "CHM";
    }

    @Override
    public boolean canBuildChapters() {
        return false;
    }

    @Override
    public List<BookmarkWithContent> getAllChapters() {
        return null;
    }

    @Override
    public String getHyperLinkPath(HyperLink link) {
        if (link != null) {
            ChmFileInfo info = (ChmFileInfo) fileInfo;
            String linkFile = getRealPath(link.url);
            if (linkFile != null && info.innerFileIsExist(linkFile)) {
                String chmFile = (String) getCompositeFilePath();
                return KJFileUrl.makePath(chmFile, linkFile);
            }
        }
        return null;
    }

    private final String getRealPath(String innerFilePath) {
        return FileInfo.getFilePathWithoutBookmark(((ChmFileInfo) fileInfo).getRealPath(innerFilePath));
    }

    public ChmTopicsTree getChmTopics() {
        return ((ChmFileInfo) fileInfo).getChmTopics();
    }
}
