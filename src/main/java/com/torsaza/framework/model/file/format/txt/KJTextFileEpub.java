package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.KJFileUrl;

public class KJTextFileEpub extends KJCompositeTextFile {

    public KJTextFileEpub() {
        super(new EpubFileInfo());
    }

    @Override
    public boolean open(String filePath) {
        boolean result = false;
        KJFileUrl fileUrl = KJFileUrl.parse(filePath);
        if (fileUrl != null && fileUrl.isValid()) {
            if (fileUrl.filePath.toUpperCase().endsWith("EPUB2")) { // 去掉末尾的"2"，得到真实文件路径
                filePath = fileUrl.filePath.substring(0, fileUrl.filePath.length() - 1);
                if (fileUrl.innerFilePath != null)
                    filePath = KJFileUrl.makePath(filePath, fileUrl.innerFilePath);
            }
            result = super.open(filePath);
        }
        return result;
    }

    @Override
    public CharSequence getFilePath() {
        if (fileInfo.getFullPath() == null || fileInfo.composeFilePath == null)
            return null;
        KJFileUrl url = KJFileUrl.parse((String) fileInfo.getFullPath());
        if (url != null)
            return KJFileUrl.makePath((String) getCompositeFilePath(), url.innerFilePath);
        return null;
    }

    @Override
    public CharSequence getCompositeFilePath() {
        return fileInfo.composeFilePath != null ? fileInfo.composeFilePath + "2" : null;
    }

    @Override
    public CharSequence getFormatName() {
        return "EPUB2";
    }
}
