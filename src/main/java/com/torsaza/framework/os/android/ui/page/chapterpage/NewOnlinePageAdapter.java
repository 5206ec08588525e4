/*
 * Lists the volumes of an online book, highlights the current one and, for book types other than
 * 2, labels each volume as free or paid. The constructor reads the user name and the book's KOC
 * header once. getView uses that header plus a per-volume file check to decide the paid label.
 * setDatas swaps the list and highlight without notifying, so callers must call
 * notifyDataSetChanged afterward.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.KOCHeader;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;

public class NewOnlinePageAdapter extends BaseAdapter {
    private int normalColor = R.color.text_color_6;
    private int freeColor = R.color.chapter_item_free;
    private String userName;
    private NBSBookVolumeSet volList;
    private Context mContext;
    private LayoutInflater mInflater;
    private String bookId;
    private String bookName;
    private boolean isCurrent;
    private int mCurrent;
    private int mBookType;
    private KOCHeader header;

    public NewOnlinePageAdapter(Context context, NBSBookVolumeSet volList, String bookId, String bookName, boolean isCurrent, int current) {
        this.userName = ApplicationInfo.nbsApi.getUserName();
        mInflater = LayoutInflater.from(context);
        this.volList = volList;
        this.bookId = bookId;
        this.bookName = bookName;
        this.mContext = context;
        this.mCurrent = current;
        this.isCurrent = isCurrent;
        // Read only here; setDatas does not reread it, so it reflects the download state at
        // construction.
        header = KOCFileUtil.readKocHeader(userName, bookName, bookId);
    }

    public void setBookType(int bookType) {
        this.mBookType = bookType;
    }

    public void setDatas(NBSBookVolumeSet volList, boolean isCurrent, int current) {
        this.volList = volList;
        this.mCurrent = current;
        this.isCurrent = isCurrent;
    }

    /**
     * Unlike getItem, this does not check volList for null, so volList must be non-null whenever
     * the list asks for a count.
     */
    @Override
    public int getCount() {
        return volList.size();
    }

    @Override
    public Object getItem(int position) {
        return (volList != null && volList.size() > position) ? volList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.chapter_page_new_item, parent, false);
            holder.tv1 = (TextView) convertView.findViewById(R.id.tv_chapter_name);
            holder.tv2 = (TextView) convertView.findViewById(R.id.tv_chapter_state);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NBSBookVolume volume = volList.get(position);
        String title = volume.name;
        // A row is highlighted only when isCurrent is true, so mCurrent alone marks nothing.
        if (isCurrent && mCurrent == position) {
            holder.tv1.setText(Html.fromHtml("<font color=#56768F>" + title + "</font>"));
            holder.layout.setBackgroundResource(R.color.chapter_light_background);
        } else {
            holder.tv1.setText(Html.fromHtml("<font color=#999999>" + title + "</font>"));
            holder.layout.setBackgroundResource(R.drawable.chapter_page_new_item_selector);
        }
        // purchaseType 1 shows [免费] (free) in the free color, and iscp 1 shows [已付费] (paid).
        // Otherwise the volume also counts as paid if the header range covers volume.index or a
        // single file numbered volume.index + 1 exists, so index 4 checks file 5. If neither
        // holds, the label is empty.
        if (mBookType != 2) {
            String state = "";
            // Reset on every bind so that a recycled row from a free volume does not keep the free
            // color.
            holder.tv2.setTextColor(mContext.getResources().getColor(normalColor));
            if (volume.purchaseType == 1) {
                state = "[免费]";
                holder.tv2.setTextColor(mContext.getResources().getColor(freeColor));
            } else if (volume.iscp == 1) {//是否购买了预付费
                state = "[已付费]";
            } else {
                boolean isDownload = false;
                if (header != null) {
                    isDownload = header.isRange(bookId, volume.index);
                }
                if (!isDownload) {
                    isDownload = KOCFileUtil.isSingleKocExist(mContext, userName, bookName, volume.index + 1);
                }
                if (isDownload) {
                    state = "[已付费]";
                }
            }
            holder.tv2.setText(state);
        }
        return convertView;
    }

    /**
     * Caches the three row views so that a recycled row skips findViewById.
     */
    public static class ViewHolder {
        TextView tv1, tv2;
        LinearLayout layout;
    }
}
