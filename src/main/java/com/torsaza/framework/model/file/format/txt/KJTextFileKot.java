/*
 * Serves an online book as a composite text file whose inner files are the chapter items of an
 * OnlineResource. KotFileInfo picks that resource when opened and lists its items as chapters.
 * When a chapter is opened, createInnerFile turns the item's content, or the copy cached on disk,
 * into bytes and wraps them in an in-memory KJTextFileTxt. After each successful open, a
 * background thread looks up the next chapter's record, and the main thread then asks
 * BookInfoManager to download the chapter list from there on.
 */
package com.torsaza.framework.model.file.format.txt;

import android.os.Handler;
import android.os.Looper;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.file.format.online.OnlineBookDataReqUtil;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * An online book being read ("<cache>/<user>/<book>.kot:<chapter index>"): its chapters are the
 * items of the book's OnlineResource held by BookInfoManager; a chapter's text is the item's
 * loaded content, or the copy cached in the book's KOC file.
 */
public class KJTextFileKot extends KJCompositeTextFile {

    /**
     * All chapter handling lives in KotFileInfo; this class only adds the format name and reports
     * that chapters cannot be built.
     */
    public KJTextFileKot() {
        super(new KotFileInfo());
    }

    /** The online book being read. */
    public OnlineResource getOnlineResource() {
        return ((KotFileInfo) fileInfo).resource;
    }

    @Override
    public CharSequence getFormatName() {
        return "KOT";
    }

    @Override
    public boolean canBuildChapters() {
        return false;
    }

    /** The chapters of the online book as inner files; an item is null until its data is known. */
    private static final class KotFileInfo extends CompositeFileInfo {
        /**
         * Shared by every instance, so that downChapterList always runs on the main thread,
         * whichever thread asked for it.
         */
        private static final Handler MAIN = new Handler(Looper.getMainLooper());
        /**
         * Set by openImpl and cleared by closeImpl; null means no book is open and no chapters are
         * listed.
         */
        OnlineResource resource;

        @Override
        protected boolean openImpl(String filePath) {
            // The book data stored for ApplicationInfo.readBookId wins; the manager's current
            // resource is only a fallback when that data or its resource is missing.
            BookInfoManager manager = BookInfoManager.getInstance();
            BookInfoManager.OnlineBookData data = manager.getOnlineBookData(String.valueOf(ApplicationInfo.readBookId));
            resource = data != null ? data.olResource : null;
            if (resource == null) {
                resource = manager.getCurrentOnlineResource();
            }
            // A book with no chapter items counts as failing to open.
            return resource != null && resource.getItemCount() > 0;
        }

        @Override
        protected void closeImpl() {
            resource = null;
        }

        @Override
        public List<InnerFileInfo> getInnerFiles() {
            // A new list is built on every call, and null items are kept so that list positions
            // stay equal to chapter indexes.
            List<InnerFileInfo> list = new ArrayList<InnerFileInfo>();
            if (resource != null) {
                int count = resource.getItemCount();
                for (int i = 0; i < count; i++) {
                    list.add(resource.getItem(i));
                }
            }
            return list;
        }

        /**
         * Opens a chapter; once it reads, the next chapter's record is looked up (stored chapter
         * list first, else the service) and the chapters after it are fetched ahead while the
         * reader shows this one, so that paging on finds them, offline too.
         */
        @Override
        public Object openInnerFile(final int index) {
            // The resource is copied into a local first, so the thread below works on the book
            // open now, even if closeImpl clears the field meanwhile.
            Object f = super.openInnerFile(index);
            final OnlineResource res = resource;
            // third-party books (cprs 3) get their chapters through their platform's reader
            if (f != null && res != null && res.cprs != 3 && index + 1 < res.getItemCount()) {
                new Thread("kot-next") {
                    @Override
                    public void run() {
                        // The store is asked only when the next item is still unknown; otherwise
                        // this step is skipped and only the download request is posted.
                        if (res.getItem(index + 1) == null) {
                            OnlineBookDataReqUtil.getInstance().queryResourceItemVolueFromDB(res, index + 1);
                        }
                        MAIN.post(new Runnable() {
                            public void run() {
                                // The index passed is that of the next chapter, e.g. opening
                                // chapter 4 (index 4) asks for the list from index 5 on.
                                BookInfoManager.getInstance().downChapterList(res.id, res.name, index + 1);
                            }
                        });
                    }
                }.start();
            }
            return f;
        }

        @Override
        protected InnerFileInfo getInnerFile(int index) {
            // Returns null when nothing is open, and also for an item whose data is not yet known.
            return resource != null ? resource.getItem(index) : null;
        }

        @Override
        protected Object createInnerFile(InnerFileInfo info) {
            // Every inner file here is an OnlineResourceItem, since getInnerFile only hands out
            // the resource's items.
            OnlineResourceItem item = (OnlineResourceItem) info;
            Object content = item.content;
            // The disk cache is consulted only when the item holds no content and a user is known,
            // because the cache is looked up by user name, book name, book id and chapter index.
            if (content == null && resource != null && ApplicationInfo.nbsApi != null) {
                OnlineResourceItem cached = KOCFileUtil.readChapter(ApplicationInfo.appContext,
                        ApplicationInfo.nbsApi.getUserName(), resource.name, resource.id, item.index);
                // A cached chapter that is invalid or only partly stored is ignored, and the
                // chapter then cannot be opened.
                if (cached != null && !cached.isInvalid() && cached.hasFull()) {
                    content = cached.content;
                }
            }
            // Byte content is used as it stands; any other object is turned into text and encoded
            // as UTF-8, so the encoding detection in KJTextFileTxt sees UTF-8.
            byte[] bytes = null;
            if (content instanceof byte[]) {
                bytes = (byte[]) content;
            } else if (content != null) {
                try {
                    bytes = content.toString().getBytes("UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    bytes = null;
                }
            }
            // With no content from either source, null tells the caller the chapter could not be
            // opened.
            if (bytes == null) {
                return null;
            }
            // The chapter is reported under the book's path joined with the item's inner path, and
            // its format name is KOT rather than TXT.
            return new KJTextFileTxt(bytes, KJFileUrl.makePath(composeFilePath, item.innerFilePath), "KOT");
        }
    }
}
