/*
 * Builds a scrolling page whose rows edit the viewer's TextTypeset object in place: three check
 * boxes, a three-way choice for blank lines, and a button that opens the simplified/traditional
 * dialog. Each check box and the choice change one field of that object and then call apply. apply
 * resets the viewer environment and fires a work-area size change, so the text is laid out again
 * with the new values. The conversion button is the one row that leaves its change to the dialog.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torsaza.framework.model.viewer.config.TextTypeset;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.activity.UIFactory;

/**
 * Typesetting of text books: first-line indent, blank lines, joining broken lines, English word
 * breaks and simplified/traditional conversion. A change lays the page out again.
 */
public class TypesettingPage extends ScrollView {

    private static final String[] BLANK_LINES = {"去除空行", "段间空一行", "保留原有空行"};
    /**
     * Parallel to BLANK_LINES: choice index i stores the value at index i here, so choice 1 sets
     * zipBlankCount to 1 and choice 2 sets it to -1.
     */
    private static final int[] BLANK_LINE_VALUES = {0, 1, -1};

    private final AndroidKJViewer viewer;

    public TypesettingPage(Context ctx, AndroidKJViewer viewer) {
        super(ctx);
        this.viewer = viewer;
        initUI(ctx);
    }

    private void initUI(Context ctx) {
        final TextTypeset t = viewer.setting.txtTypeset;
        LinearLayout page = SettingRows.newPage(ctx);
        SettingRows.addCheck(page, "段首缩进", t.isFirstLineIndent, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                t.isFirstLineIndent = isChecked;
                apply();
            }
        });
        // A stored zipBlankCount that is not in BLANK_LINE_VALUES, say 3, makes indexOf return -1,
        // and the row then opens on index 2, the keep-original choice.
        int blank = SettingRows.indexOf(BLANK_LINE_VALUES, t.zipBlankCount);
        SettingRows.addChoice(page, "空行处理", BLANK_LINES, blank < 0 ? 2 : blank, new SettingRows.OnChoiceListener() {
            @Override
            public void onChoice(int which) {
                t.zipBlankCount = BLANK_LINE_VALUES[which];
                apply();
            }
        });
        SettingRows.addCheck(page, "合并断行", t.isSmartEnter, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                t.isSmartEnter = isChecked;
                apply();
            }
        });
        SettingRows.addCheck(page, "英文单词不断开", t.isWordBreak, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                t.isWordBreak = isChecked;
                apply();
            }
        });
        SettingRows.addButton(page, "简繁转换", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIFactory.showChineseConvertModeDlg(viewer.getActivity(), viewer);
            }
        });
        addView(page);
    }

    private void apply() {
        // Runs after every field change on this page; the reset together with the size event is
        // what makes the viewer lay the text out again.
        viewer.resetKJViewerEnv();
        viewer.fireChangeWorkAreaSizeEvent(null);
    }
}
