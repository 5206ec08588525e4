/*
 * Gson fills the list from the reply's "charpterinfo" key, so the field name must match it
 * exactly.
 */
package com.torsaza.framework.os.android.model.data;

import java.util.List;

/**
 * A group (volume) of chapters in a Wo reader reply (Gson).
 */
public class ChapterLstModel {

    private List<CharpterInfoModel> charpterinfo;

    public List<CharpterInfoModel> getCharpterinfo() {
        return charpterinfo;
    }
}
