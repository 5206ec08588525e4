/*
 * Adapts a list of membership offers to single-choice rows built in code. Each row shows the offer
 * name and price, and it is checked when its position equals the stored selection. Null lists
 * become empty lists, so getCount never fails. setData replaces the offers and the selection
 * together but does not call notifyDataSetChanged, so the caller must refresh the list.
 */
package com.torsaza.framework.os.android.net.recharge;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.torsaza.framework.os.android.model.data.MemberConfigModel;

import java.util.ArrayList;
import java.util.List;

/**
 * List of membership offers on the apply-member screen: one checkable row per offer ("name
 * ¥price"), the selected one checked.
 */
public class MemberSelectAdapter extends BaseAdapter {

    private final Context mContext;
    private List<MemberConfigModel> data;
    /**
     * Position of the checked row, 0 until setData is called; an index outside the list checks no
     * row.
     */
    private int selected;

    public MemberSelectAdapter(Context context, List<MemberConfigModel> data) {
        this.mContext = context;
        this.data = data != null ? data : new ArrayList<MemberConfigModel>();
    }

    /** New offers and the row to check. */
    public void setData(List<MemberConfigModel> data, int selected) {
        this.data = data != null ? data : new ArrayList<MemberConfigModel>();
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public MemberConfigModel getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row;
        // A recycled view is reused only when it is a CheckedTextView built below; any other view
        // gets a fresh row.
        if (convertView instanceof CheckedTextView) {
            row = (CheckedTextView) convertView;
        } else {
            row = new CheckedTextView(mContext);
            // 12dp converted to pixels for the screen density, e.g. 36 px at a density of 3.0.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    mContext.getResources().getDisplayMetrics());
            row.setPadding(pad, pad, pad, pad);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            TypedValue tv = new TypedValue();
            // Uses the theme's single-choice indicator; if the theme lacks the attribute, the row
            // has no check mark.
            if (mContext.getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorSingle, tv, true)) {
                row.setCheckMarkDrawable(tv.resourceId);
            }
        }
        MemberConfigModel m = getItem(position);
        String name = m.getNcItemName() != null ? m.getNcItemName() : "";
        // E.g. name "Gold" with price 30 gives "Gold  ¥30". A null name leaves only the price.
        row.setText(name + "  \u00a5" + m.getiPrice());
        row.setChecked(position == selected);
        return row;
    }
}
