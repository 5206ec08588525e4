package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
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
        OnlineResource resource;

        @Override
        protected boolean openImpl(String filePath) {
            BookInfoManager manager = BookInfoManager.getInstance();
            BookInfoManager.OnlineBookData data = manager.getOnlineBookData(String.valueOf(ApplicationInfo.readBookId));
            resource = data != null ? data.olResource : null;
            if (resource == null) {
                resource = manager.getCurrentOnlineResource();
            }
            return resource != null && resource.getItemCount() > 0;
        }

        @Override
        protected void closeImpl() {
            resource = null;
        }

        @Override
        public List<InnerFileInfo> getInnerFiles() {
            List<InnerFileInfo> list = new ArrayList<InnerFileInfo>();
            if (resource != null) {
                int count = resource.getItemCount();
                for (int i = 0; i < count; i++) {
                    list.add(resource.getItem(i));
                }
            }
            return list;
        }

        @Override
        protected InnerFileInfo getInnerFile(int index) {
            return resource != null ? resource.getItem(index) : null;
        }

        @Override
        protected Object createInnerFile(InnerFileInfo info) {
            OnlineResourceItem item = (OnlineResourceItem) info;
            Object content = item.content;
            if (content == null && resource != null && ApplicationInfo.nbsApi != null) {
                OnlineResourceItem cached = KOCFileUtil.readChapter(ApplicationInfo.appContext,
                        ApplicationInfo.nbsApi.getUserName(), resource.name, resource.id, item.index);
                if (cached != null && !cached.isInvalid() && cached.hasFull()) {
                    content = cached.content;
                }
            }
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
            if (bytes == null) {
                return null;
            }
            return new KJTextFileTxt(bytes, KJFileUrl.makePath(composeFilePath, item.innerFilePath), "KOT");
        }
    }
}
