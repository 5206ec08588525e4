/*
 * Builds a name-sorted list of picture files from a path, either the direct picture files of a
 * folder or a single picture file, and answers index and path lookups over it. open always resets
 * state through close, then fills pics and curIndex. The book counts as open only when at least
 * one picture was found.
 */
package com.torsaza.framework.model.file.format.pic;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** IKJPicFile over the file system: a single picture, or the pictures of a folder. */
public class KJPicFile implements IKJPicFile {
    private final List<File> pics = new ArrayList<File>();
    private int curIndex = -1;
    private boolean open;

    @Override
    public boolean open(String filePath) {
        // Reopening discards the previous list, so a failed open leaves the object closed and
        // empty.
        close();
        KJFileUrl url = KJFileUrl.parse(filePath);
        if (url == null || !url.isValid()) {
            return false;
        }
        File f = new File(url.getRealFilePath());
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File p : files) {
                    if (p.isFile() && isPicture(p.getName())) {
                        pics.add(p);
                    }
                }
            }
            // Case-insensitive name order fixes the 0-based numbering, so "b.jpg" sorts before
            // "C.png".
            Collections.sort(pics, new java.util.Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            // A "folder:picture" path starts at that picture; an unknown name or a plain folder
            // path starts at 0.
            curIndex = url.isCompositeFile() ? find(url.innerFilePath) : 0;
            if (curIndex < 0) {
                curIndex = 0;
            }
        } else if (f.isFile() && isPicture(f.getName())) {
            pics.add(f);
            curIndex = 0;
        }
        open = !pics.isEmpty();
        return open;
    }

    private static boolean isPicture(String name) {
        String ext = FileInfo.getFileExeName(name);
        // Only extensions that KJFileFactory maps to document type 3 count, and "DIR" is excluded
        // explicitly.
        return ext != null && !ext.equalsIgnoreCase("DIR") && KJFileFactory.getDocumentType(ext) == 3;
    }

    @Override
    public void close() {
        pics.clear();
        curIndex = -1;
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public int getPicCount() {
        return pics.size();
    }

    @Override
    public int getCurIndex() {
        return curIndex;
    }

    @Override
    public String getPicPath(int index) {
        return index >= 0 && index < pics.size() ? pics.get(index).getAbsolutePath() : null;
    }

    @Override
    public int find(String name) {
        if (name == null) {
            return -1;
        }
        KJFileUrl url = KJFileUrl.parse(name);
        // For a composite path only its inner part is used; the name from FileInfo.getFileName is
        // then compared case-insensitively with each listed file name.
        String n = FileInfo.getFileName(url != null && url.isCompositeFile() ? url.innerFilePath : name);
        for (int i = 0; i < pics.size(); i++) {
            if (pics.get(i).getName().equalsIgnoreCase(n)) {
                return i;
            }
        }
        return -1;
    }
}
