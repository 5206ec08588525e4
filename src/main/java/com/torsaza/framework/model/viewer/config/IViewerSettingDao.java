/*
 * Declares storage for everything the reader keeps between sessions. Settings are loaded into a
 * ViewerSetting the caller supplies. Other data is looked up by file path, network book id or user
 * id.
 */
package com.torsaza.framework.model.viewer.config;

import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ReadHistory;

import java.util.List;

/**
 * Storage of the reader's settings, read history, cloud shelf, bookmarks, chapters, annotations
 * and user themes.
 */
public interface IViewerSettingDao {
    void close();

    /**
     * Fills the given setting in place instead of returning a new one.
     */
    boolean loadSetting(ViewerSetting setting);

    boolean reloadSetting(ViewerSetting setting);

    boolean saveSetting(ViewerSetting setting);

    /** Full path of the book read last, or null. */
    String loadLastReadFile();

    /** The path last read inside the book at filePath (an inner file), or filePath itself. */
    String getFileLastPath(String filePath);

    BookmarkWithContent loadFileLastBookmark(String filePath);

    /**
     * isChapterBm chooses between the file's chapter list and its user bookmarks, which are kept
     * apart.
     */
    List<BookmarkWithContent> loadFileBookmarks(String filePath, boolean isChapterBm);

    boolean saveFileBookmarks(String filePath, boolean isChapterBm, List<BookmarkWithContent> bms);

    /**
     * Bookmarks of an online book are keyed by its network id, not by a file path.
     */
    List<BookmarkWithContent> loadOnlineBookMarks(long netBookID);

    boolean saveOnlineBookMarks(long netBookID, List<BookmarkWithContent> bms);

    Annotations loadAnnotations(String filePath);

    boolean saveAnnotations(String filePath, Annotations annos);

    ReadHistory loadReadHistory();

    boolean deleteReadHistory(List<BookUrl> urls);

    boolean saveReadHistory(ReadHistory his);

    /**
     * Cloud history and the cloud shelf are kept separately for each user id.
     */
    ReadHistory loadCloudReadHistory(String userId);

    boolean saveCloudReadHistory(String userId, List<BookNetMark> list);

    boolean saveOrUpdateCloudBookShelf(String user, BookNetMark bookMark, boolean isReadingSave, boolean updateCollectTime);

    boolean deletCloudBookShelfOneBook(String strUserId, BookUrl url);

    boolean deleteCloudMoreRecord(String strUserId, List<BookUrl> urls);

    List<Theme> loadAllUserThemes();

    void saveUserTheme(Theme t);

    boolean clearUserTheme(long themeId);

    void resetUserTheme();
}
