/*
 * Builds the reader's OnlineResourceItem for one chapter from the platform's volume. The Wo and He
 * reader managers share this step and one Gson instance.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import com.google.gson.Gson;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;

/** Common part of the Wo and He reader managers: JSON and the reader item of a chapter. */
public abstract class AbstractChareCenterReaderManger {

    /**
     * Taken from ThridPartyStaticManger, so subclasses parse JSON with the same Gson configuration
     * as the request helpers.
     */
    protected final Gson _gson = ThridPartyStaticManger.getGson();

    /** The reader's item for chapter vol at 0-based position index (no content yet). */
    protected OnlineResourceItem getReaderResItem(int index, NBSBookVolume vol) {
        // Any purchase type other than cash is mapped to free, so the item carries only one of
        // those two values.
        int purchase = vol.purchaseType == OnlineResourceItem.PURCHASE_TYPE_CASH
                ? OnlineResourceItem.PURCHASE_TYPE_CASH : OnlineResourceItem.PURCHASE_TYPE_FREE;
        OnlineResourceItem item = new OnlineResourceItem(vol.id, index, purchase, vol.name);
        // The 0-based position is stored as a decimal string, e.g. index 4 gives "4".
        item.innerFilePath = Integer.toString(index);
        item.extName = vol.extName;
        return item;
    }
}
