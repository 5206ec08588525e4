package com.torsaza.framework.model.viewer;

import static com.torsaza.framework.hd.Home2ActivityTest.find;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.os.android.ui.main.Reader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ChineseConvertModeTest {
    @After
    public void leaveReaders() {
        Reader.leaveAll();
    }

    @Test
    public void choosingTraditionalChangesWhatThePageHolds() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 40; i++) {
            sb.append("龙门书剑第").append(i).append("回。\n");
        }
        Reader r = Reader.start().open(AppTestSupport.writeBook("convert.txt", sb.toString(), "GBK").getPath());
        assertTrue(r.page(), r.page().startsWith("龙门书剑第1回。\n龙门书剑第2回。"));
        // the reader's command for the conversion mode dialog, then its row "to traditional"
        r.app.getFrame().getKJViewer().onViewerCmd(145);
        AppTestSupport.settle(300);
        View row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "转为繁体");
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        AppTestSupport.settle(1000);
        assertTrue(r.page(), r.page().startsWith("龍門書劍第1回。\n龍門書劍第2回。"));
    }
}
