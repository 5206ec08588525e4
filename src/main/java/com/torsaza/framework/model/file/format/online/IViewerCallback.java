package com.torsaza.framework.model.file.format.online;

import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;

/** The reader of an online book, told by BookInfoManager how loading the chapter goes. */
public interface IViewerCallback {
    /** Loading has started: show a wait sign. */
    void waitting();

    /** The chapter must be paid for first. */
    void needPay(NBSBookInfo bookInfo, NBSChapterBatchPayInfo payInfo);

    /** The chapter is there: open filePath. */
    void updateView(String filePath);

    /** Loading failed; state is the BookInfoManager DATA_LOAD_STATE_FAILED_* value. */
    void dataLoadFailed(NBSBookInfo bookInfo, int state);
}
