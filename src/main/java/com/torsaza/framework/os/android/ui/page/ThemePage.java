/*
 * Builds a ListView of reading themes and marks the one in use. fill replaces the whole data model
 * with a heading row, one row per built-in template from Theme.THEME_BEGIN to Theme.THEME_END, and
 * one row per theme that StorageService loads, then tells the adapter to redraw. The inner adapter
 * builds each row from that model: a swatch of the theme's background, the title in the theme's
 * font colour, and a check mark on the row whose theme id equals CUR_SEL_ID. The static CUR_SEL_ID
 * is shared state: getView reads it, and the click wrapper writes it before passing the tap on to
 * the caller's listener.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;

import java.util.List;

/**
 * List of the reading themes: the first row is a heading, then the eight built-in themes (rows
 * with bubbleStyle 0) and the user's saved themes (bubbleStyle 1). Each row's tag is its Theme;
 * the id of the theme in use is kept in CUR_SEL_ID (saved with the settings).
 */
public class ThemePage extends ListView {

    /**
     * id of the theme in use: -n for built-in theme n, the saved id for user themes.
     */
    public static long CUR_SEL_ID = -Theme.THEME_DEF;

    /**
     * Read with index n - Theme.THEME_BEGIN, so entry k names template THEME_BEGIN + k, and the
     * array has to cover the whole BEGIN..END range.
     */
    private static final String[] TEMPLATE_NAMES = {"书香", "清新", "夜间", "经典", "素白", "墨黑", "米黄", "粉红"};

    /**
     * fill assigns a new model rather than clearing this one; the adapter reads the field on every
     * call, so it sees the new rows once notified.
     */
    private ListDataModel dataModel = new ListDataModel();
    private ThemeAdapter adapter;

    public ThemePage(Context context) {
        super(context);
        // Until fill runs, the adapter shows the empty model, so the list has no rows.
        adapter = new ThemeAdapter();
        setAdapter(adapter);
    }

    /**
     * lists the themes for the viewer.
     */
    public void fill(AndroidKJViewer viewer) {
        // A model obtained earlier from getDataModel keeps the old rows; callers have to fetch it
        // again after fill.
        dataModel = new ListDataModel();
        ListItem head = new ListItem();
        head.title = "选择阅读主题";
        // The heading has no tag, so getView draws it grey and the click wrapper leaves CUR_SEL_ID
        // alone when it is tapped.
        head.itemType = 1;
        dataModel.add(head);
        for (int n = Theme.THEME_BEGIN; n <= Theme.THEME_END; n++) {
            Theme theme = Theme.getThemeTemplate(n);
            ListItem item = new ListItem();
            item.title = TEMPLATE_NAMES[n - Theme.THEME_BEGIN];
            item.tag = theme;
            item.bubbleStyle = 0;
            dataModel.add(item);
        }
        StorageService storage = StorageService.instance();
        // With no storage instance, only the heading and the built-in rows are listed.
        if (storage != null) {
            List<Theme> themes = storage.loadAllUserThemes();
            // Saved themes are numbered from 1 in load order; the third one loaded gets the suffix
            // 3.
            int i = 1;
            for (Theme theme : themes) {
                ListItem item = new ListItem();
                item.title = "我的主题" + i++;
                item.tag = theme;
                item.bubbleStyle = 1;
                dataModel.add(item);
            }
        }
        // Without this call the ListView keeps the old count and rows after the model was
        // replaced.
        adapter.notifyDataSetChanged();
    }

    public ListDataModel getDataModel() {
        return dataModel;
    }

    /**
     * the chosen theme also becomes the one marked in the list.
     */
    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the heading; the upper bound guards positions outside the current
                // model.
                if (position >= 1 && position < dataModel.size()) {
                    Object tag = dataModel.get(position).tag;
                    if (tag instanceof Theme) {
                        CUR_SEL_ID = ((Theme) tag).id;
                        // Redraws every row so the check mark moves to the chosen theme.
                        adapter.notifyDataSetChanged();
                    }
                }
                // Runs after CUR_SEL_ID is updated, so the caller already sees the new selection;
                // with a null listener the row is still marked.
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    /**
     * bkImageRes is a 1-based index into Theme.BKG_IMG: res 2 gives BKG_IMG[1]. A value of 0 or
     * one past the array end falls back to a plain drawable of bkColor.
     */
    private Drawable swatch(Theme theme) {
        int res = theme.bkg.getBkImageRes();
        if (res >= 1 && res <= Theme.BKG_IMG.length) {
            return getResources().getDrawable(Theme.BKG_IMG[res - 1]);
        }
        return new ColorDrawable(theme.bkg.bkColor);
    }

    private class ThemeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataModel.size();
        }

        @Override
        public Object getItem(int position) {
            return dataModel.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context ctx = getContext();
            // 8 dp in pixels: at density 2 this is 16 px, and the icon (4 × pad) is 64 px square.
            int pad = (int) (8 * ctx.getResources().getDisplayMetrics().density);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            ListItem item = dataModel.get(position);
            TextView title = new TextView(ctx);
            title.setText(item.title);
            if (item.tag instanceof Theme) {
                Theme theme = (Theme) item.tag;
                ImageView icon = new ImageView(ctx);
                icon.setImageDrawable(swatch(theme));
                icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int size = pad * 4;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                lp.rightMargin = pad;
                row.addView(icon, lp);
                // ORing in 0xFF000000 makes the colour fully opaque, so a font colour stored
                // without alpha, such as 0x333333, still shows.
                title.setTextColor(theme.font.color | 0xFF000000);
                // When the theme uses a picture background the title stays transparent and only
                // the swatch shows the picture.
                title.setBackgroundColor(theme.bkg.useImage ? Color.TRANSPARENT : theme.bkg.bkColor);
                if (theme.id == CUR_SEL_ID) {
                    title.setText(item.title + "  ✓");
                }
            } else {
                title.setTextColor(Color.GRAY);
            }
            // Width 0 with weight 1 lets the title take all the width left after the icon.
            row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            return row;
        }
    }
}
