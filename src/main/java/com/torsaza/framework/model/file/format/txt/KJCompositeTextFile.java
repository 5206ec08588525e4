package com.torsaza.framework.model.file.format.txt;

import android.util.Log;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;

import java.util.List;

/**
 * 复合文档类(如chm,epub类)
 *
 */
abstract public class KJCompositeTextFile extends KJTextFileProxy {
    protected CompositeFileInfo fileInfo;
    protected KJFileUrl fileUrl;

    protected KJCompositeTextFile(CompositeFileInfo cfi) {
        fileInfo = cfi;
    }

    @Override
    public boolean open(String filePath) {
        boolean result = false;
        if (isOpen()) {
            close();
        }
        KJFileUrl fileUrl = KJFileUrl.parse(filePath);
        Log.i("readerlog", "KJCompositeTextFile-open():" + filePath);
        if (fileUrl != null && fileUrl.isValid()) {
            if (!fileInfo.open(fileUrl.getRealFilePath())) {
                Log.e("readerlog", "KJCompositeTextFile-open() fileInfo return false");
            } else if (fileUrl.isCompositeFile()) {
                result = openInnerFile(fileUrl.innerFilePath);
            } else {
                if (fileInfo.isOpen()) {
                    result = loadInnerFile(0);
                } else {
                    close();
                }
            }
        } else {
            Log.e("readerlog", "KJCompositeTextFile-open() return false:filepath 为空");
        }
        return result;
    }

    @Override
    public boolean close() {
        boolean isOK = false;
        if (isOpen()) {
            isOK = super.close();
            fileInfo.close();
        }
        return isOK;
    }

    @Override
    public CharSequence getFilePath() {
        return fileInfo.getFullPath();
    }

    @Override
    public CharSequence getCompositeFilePath() {
        return fileInfo.composeFilePath;
    }

    @Override
    public boolean isCompositeFile() {
        return true;
    }

    @Override
    public List<InnerFileInfo> getInnerFiles() {
        return fileInfo.isOpen() ? fileInfo.getInnerFiles() : null;
    }

    @Override
    public InnerFileInfo getCurOpenInnerFile() {
        return fileInfo.getCurOpenInnerFile();
    }

    @Override
    public int getCurOpenInnerFileIndex() {
        return fileInfo.getCurOpenIndex();
    }

    @Override
    public InnerFileInfo getPrevInnerFile() {
        return fileInfo.getPrevInnerFile();
    }

    @Override
    public InnerFileInfo getNextInnerFile() {
        return fileInfo.getNextInnerFile();
    }

    @Override
    public boolean openInnerFile(String filePath) {
        boolean loadInnerFile;
        if (!fileInfo.isOpen() || filePath == null) {
            Log.e("readerlog", "innerFiles 为空或zise为0");
            loadInnerFile = false;
        } else {
            int index = fileInfo.find(filePath);
            loadInnerFile = loadInnerFile(index);
        }
        return loadInnerFile;
    }

    @Override
    public boolean isExistInnerFile(String filePath) {
        return isOpen() && filePath != null && fileInfo.find(filePath) >= 0;
    }

    @Override
    public boolean isFirstInnerFile() {
        boolean result = true;
        if (isCompositeFile()) {
            List<InnerFileInfo> innerFiles = getInnerFiles();
            if (innerFiles != null && innerFiles.size() >= 1) {
                if (innerFiles.get(0) == getCurOpenInnerFile()) {
                    return result;
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean isLastInnerFile() {
        boolean result = true;
        if (isCompositeFile()) {
            List<InnerFileInfo> innerFiles = getInnerFiles();
            if (innerFiles != null && innerFiles.size() >= 1) {
                if (innerFiles.get(innerFiles.size() - 1) == getCurOpenInnerFile()) {
                    return result;
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public List<InnerFileInfo> getCompositeFileChapters() {
        return fileInfo != null ? fileInfo.getChapters() : null;
    }

    protected boolean loadInnerFile(int index) {
        IKJTextFile txtFile = (IKJTextFile) fileInfo.openInnerFile(index);
        boolean open;
        if (txtFile != null) {
            super.close();
            init(txtFile, true);
            open = isOpen();
        } else {
            open = false;
        }
        return open;
    }
}
