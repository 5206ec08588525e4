/*
 * Implements the storage contract with maps and lists held in fields. Paths are keyed in lower
 * case, so files that differ only in case share entries. Most loads hand back new lists or copies,
 * so editing a result does not change stored data, though the elements inside are shared. The
 * cloud methods keep one ReadHistory per user id.
 */
package com.torsaza.framework.model.viewer.config;

import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ReadHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The viewer's default storage, kept in memory for the life of the object: what is saved can be
 * loaded back until it is dropped. The app replaces it with its database-backed storage.
 */
public class ViewerSettingDaoBase implements IViewerSettingDao {
    /**
     * Null until the first saveSetting; until then loadSetting returns false.
     */
    private ViewerSetting savedSetting;
    private final ReadHistory history = new ReadHistory();
    private final Map<String, ReadHistory> cloudHistories = new HashMap<String, ReadHistory>();
    private final Map<String, List<BookmarkWithContent>> bookmarks = new HashMap<String, List<BookmarkWithContent>>();
    private final Map<String, List<BookmarkWithContent>> chapters = new HashMap<String, List<BookmarkWithContent>>();
    private final Map<Long, List<BookmarkWithContent>> onlineBookmarks = new HashMap<Long, List<BookmarkWithContent>>();
    private final Map<String, Annotations> annotations = new HashMap<String, Annotations>();
    private final List<Theme> userThemes = new ArrayList<Theme>();
    /**
     * Supplies ids for user themes saved with an id of 0 or less; starts at 1 and only grows.
     */
    private long nextThemeId = 1;

    /**
     * Nothing to release; all data lives in fields.
     */
    public void close() {
    }

    public boolean loadSetting(ViewerSetting setting) {
        if (setting == null || savedSetting == null) {
            return false;
        }
        // Fills the caller's object in place, so other references to it see the loaded values.
        copy(savedSetting, setting);
        return true;
    }

    public boolean reloadSetting(ViewerSetting setting) {
        return loadSetting(setting);
    }

    public boolean saveSetting(ViewerSetting setting) {
        if (setting == null) {
            return false;
        }
        // A new holder is made on each save, and its workArea is its own, so the gaps copied into
        // it are not shared with the caller.
        savedSetting = new ViewerSetting();
        copy(setting, savedSetting);
        return true;
    }

    /** Copies the saved groups (the themes and typeset as copies). */
    private static void copy(ViewerSetting from, ViewerSetting to) {
        // The global, text, toolbar, media, HTML, picture, plug-in and update groups are assigned
        // by reference, so later changes through the live setting show in the next load. Themes,
        // typeset, gestures and keyboards are cloned. Only the four page gaps of workArea are
        // taken, not its area, and infoArea and the full-screen flag are not copied.
        to.globSetting = from.globSetting;
        to.txtSetting = from.txtSetting;
        to.txtTheme = (Theme) from.txtTheme.clone();
        to.txtDayTimeTheme = (Theme) from.txtDayTimeTheme.clone();
        to.txtNeightTheme = (Theme) from.txtNeightTheme.clone();
        to.picTheme = (Theme) from.picTheme.clone();
        to.txtTypeset = (TextTypeset) from.txtTypeset.clone();
        to.txtGesture = (TextGestureSetting) from.txtGesture.clone();
        to.txtKeyboard = (Keyboard) from.txtKeyboard.clone();
        to.picKeyboard = (Keyboard) from.picKeyboard.clone();
        to.toolbar = from.toolbar;
        to.workArea.pageHGap0 = from.workArea.pageHGap0;
        to.workArea.pageHGap1 = from.workArea.pageHGap1;
        to.workArea.pageVGap0 = from.workArea.pageVGap0;
        to.workArea.pageVGap1 = from.workArea.pageVGap1;
        to.mediaSetting = from.mediaSetting;
        to.htmlSetting = from.htmlSetting;
        to.picSetting = from.picSetting;
        to.pluginSetting = from.pluginSetting;
        to.updateSetting = from.updateSetting;
    }

    private static String key(String path) {
        // Lower-cases the path so lookups ignore case.
        return path == null ? "" : path.toLowerCase();
    }

    /** The book file of a path (without the inner file), lower case. */
    private static String bookKey(String path) {
        // Uses the book-file part when the path parses and has one; otherwise uses the whole path,
        // so a plain file is its own book.
        KJFileUrl url = path != null ? KJFileUrl.parse(path) : null;
        return key(url != null && url.filePath != null ? url.filePath : path);
    }

    public String loadLastReadFile() {
        BookUrl url = history.getRecent();
        return url != null ? url.url : null;
    }

    public String getFileLastPath(String filePath) {
        if (filePath == null) {
            return null;
        }
        String book = bookKey(filePath);
        // Scans from the highest index down, so a later history entry wins. An exact match,
        // ignoring case, returns filePath as given. Otherwise, when filePath names the book itself
        // rather than a path inside it, the first entry of the same book returns that entry's
        // recorded path. With no match, filePath comes back unchanged.
        for (int i = history.size() - 1; i >= 0; i--) {
            BookUrl url = history.get(i);
            if (url != null && url.url != null) {
                if (key(url.url).equals(key(filePath))) {
                    return filePath;
                }
                if (bookKey(url.url).equals(book) && !KJFileUrl.isCompositePath(filePath)) {
                    return url.url;
                }
            }
        }
        return filePath;
    }

    public BookmarkWithContent loadFileLastBookmark(String filePath) {
        // Looks up the history entry that matches a BookUrl built from filePath; the result is
        // null when there is none.
        BookUrl url = history.find(new BookUrl(filePath));
        return url != null ? url.lastReadBmc : null;
    }

    public List<BookmarkWithContent> loadFileBookmarks(String filePath, boolean isChapterBm) {
        Map<String, List<BookmarkWithContent>> map = isChapterBm ? chapters : bookmarks;
        List<BookmarkWithContent> list = map.get(key(filePath));
        // Never null: a missing entry gives an empty list, and a found one is copied, so callers
        // can change the result freely.
        return list != null ? new ArrayList<BookmarkWithContent>(list) : new ArrayList<BookmarkWithContent>();
    }

    public boolean saveFileBookmarks(String filePath, boolean isChapterBm, List<BookmarkWithContent> bms) {
        if (filePath == null || bms == null) {
            return false;
        }
        (isChapterBm ? chapters : bookmarks).put(key(filePath), new ArrayList<BookmarkWithContent>(bms));
        return true;
    }

    public List<BookmarkWithContent> loadOnlineBookMarks(long netBookID) {
        List<BookmarkWithContent> list = onlineBookmarks.get(netBookID);
        return list != null ? new ArrayList<BookmarkWithContent>(list) : new ArrayList<BookmarkWithContent>();
    }

    public boolean saveOnlineBookMarks(long netBookID, List<BookmarkWithContent> bms) {
        // Ids of 0 or less are refused.
        if (netBookID <= 0 || bms == null) {
            return false;
        }
        onlineBookmarks.put(netBookID, new ArrayList<BookmarkWithContent>(bms));
        return true;
    }

    public Annotations loadAnnotations(String filePath) {
        Annotations saved = annotations.get(key(filePath));
        // Always a new Annotations; an unknown path gives an empty one.
        Annotations result = new Annotations();
        if (saved != null) {
            result.addAll(saved);
        }
        return result;
    }

    public boolean saveAnnotations(String filePath, Annotations annos) {
        if (filePath == null || annos == null) {
            return false;
        }
        Annotations copy = new Annotations();
        // Copied element by element, so the caller's collection and the stored one stay separate.
        for (Annotation a : annos) {
            copy.add(a);
        }
        annotations.put(key(filePath), copy);
        return true;
    }

    public ReadHistory loadReadHistory() {
        ReadHistory his = new ReadHistory();
        his.records.addAll(history.records);
        return his;
    }

    public boolean deleteReadHistory(List<BookUrl> urls) {
        if (urls == null || urls.isEmpty()) {
            return false;
        }
        boolean removed = false;
        for (BookUrl url : urls) {
            // Removal uses the records list's own equality; the result is true if at least one
            // record was removed.
            removed |= history.records.remove(url);
        }
        return removed;
    }

    public boolean saveReadHistory(ReadHistory his) {
        if (his == null) {
            return false;
        }
        // Replaces every record with those of his instead of merging.
        history.records.clear();
        history.records.addAll(his.records);
        return true;
    }

    public ReadHistory loadCloudReadHistory(String userId) {
        ReadHistory his = new ReadHistory();
        ReadHistory saved = cloudHistories.get(userId);
        if (saved != null) {
            his.records.addAll(saved.records);
        }
        return his;
    }

    public boolean saveCloudReadHistory(String userId, List<BookNetMark> list) {
        if (userId == null || list == null) {
            return false;
        }
        ReadHistory his = new ReadHistory();
        // Builds a new history from the marks' urls, skipping null marks and marks without a url,
        // and replaces whatever the user had before.
        for (BookNetMark mark : list) {
            if (mark != null && mark.Url != null) {
                his.add(mark.Url, true);
            }
        }
        cloudHistories.put(userId, his);
        return true;
    }

    public boolean saveOrUpdateCloudBookShelf(String user, BookNetMark bookMark, boolean isReadingSave, boolean updateCollectTime) {
        if (user == null || bookMark == null || bookMark.Url == null) {
            return false;
        }
        ReadHistory his = cloudHistories.get(user);
        // Creates the user's history on first use, so no earlier load is needed.
        if (his == null) {
            his = new ReadHistory();
            cloudHistories.put(user, his);
        }
        his.add(bookMark.Url, true);
        return true;
    }

    public boolean deletCloudBookShelfOneBook(String strUserId, BookUrl url) {
        ReadHistory his = cloudHistories.get(strUserId);
        if (his == null || url == null) {
            return false;
        }
        BookUrl found = his.find(url);
        // Removes the stored instance that find returned, so the match follows find rather than
        // the list's equality.
        return found != null && his.records.remove(found);
    }

    public boolean deleteCloudMoreRecord(String strUserId, List<BookUrl> urls) {
        if (urls == null) {
            return false;
        }
        boolean removed = false;
        for (BookUrl url : urls) {
            // Carries on after a failed delete; the result is true if any one delete succeeded.
            removed |= deletCloudBookShelfOneBook(strUserId, url);
        }
        return removed;
    }

    public List<Theme> loadAllUserThemes() {
        List<Theme> list = new ArrayList<Theme>();
        for (Theme t : userThemes) {
            // Returns clones, so edits to a loaded theme change nothing here until saveUserTheme
            // is called.
            list.add((Theme) t.clone());
        }
        return list;
    }

    public void saveUserTheme(Theme t) {
        if (t == null) {
            return;
        }
        if (t.id <= 0) {
            // Writes the new id back into the caller's theme, so it can later be cleared or saved
            // again under that id.
            t.id = nextThemeId++;
        }
        // Removes an earlier theme with the same id, then appends a clone, so an updated theme
        // moves to the end of the list.
        clearUserTheme(t.id);
        userThemes.add((Theme) t.clone());
    }

    public boolean clearUserTheme(long themeId) {
        for (int i = 0; i < userThemes.size(); i++) {
            // Removes only the first match and stops.
            if (userThemes.get(i).id == themeId) {
                userThemes.remove(i);
                return true;
            }
        }
        return false;
    }

    public void resetUserTheme() {
        userThemes.clear();
    }
}
