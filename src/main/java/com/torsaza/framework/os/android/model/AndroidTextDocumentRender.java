/*
 * Paints a text document's current page and supplies the per-character widths used to lay out its
 * lines. getWidth measures with its own paint and a byte cache that is cleared whenever the theme
 * font changes. draw remembers the document's setting for later measuring and rereads the page
 * when the Chinese conversion mode changed since the last draw of the same document. It then draws
 * either the advert or each row cell by cell from the widths stored in the line, followed by the
 * curtain rule and the information strip. Typefaces are cached by name and shared by both paints.
 */
package com.torsaza.framework.os.android.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.torsaza.framework.advert.AdvertDisplayManager;
import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.HyperLink;
import com.torsaza.framework.model.viewer.IDisplay;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.ITextDocumentRender;
import com.torsaza.framework.model.viewer.Point;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextLine;
import com.torsaza.framework.model.viewer.TextPage;
import com.torsaza.framework.model.viewer.TextRange;
import com.torsaza.framework.model.viewer.config.InfoArea;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.ui.main.AndroidDisplay;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Draws the current page of a text document on an Android canvas: each line laid out by the page
 * (the same cells the hit tests use), the selection, annotations and links on it, chapter title
 * rows at one and a half times the font size, the information strip in full screen, and on an
 * advert page the advert card. The background is the view's (the theme background set by the
 * viewer). It also measures characters for the line layout, with the text theme's font. A page
 * drawn after the Chinese conversion mode changed is read again, so it shows the new mode.
 */
public class AndroidTextDocumentRender implements ITextDocumentRender {
    /**
     * Title rows are drawn 1.5 times larger, so a font size of 20 becomes 30.
     */
    private static final float TITLE_SCALE = 1.5f;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Measuring uses its own paint, locked in getWidth, so it never changes the font set on
     * textPaint while a page is being drawn.
     */
    private final Paint measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint();
    private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();
    private final char[] oneChar = new char[1];
    /** Measured widths of the measuring font by character; 0 while not measured. */
    private final byte[] widthCache = new byte[65536];
    /**
     * This is the column gap the cached widths include, and it is part of the font key that
     * getWidth compares.
     */
    private int mColGap;
    /**
     * Reused to receive the first row's position from calcFirstLinePos.
     */
    private final Point pt = new Point();

    /** Font the measuring paint is set up for. */
    private String mName;
    /**
     * Starts at -1, so the first getWidth call sees a change and sets up the paint.
     */
    private int mSize = -1;
    private boolean mBold;
    private boolean mItalic;
    /** Setting of the last drawn document, used when no global setting is there. */
    private ViewerSetting lastSetting;
    /** The last drawn document and the Chinese conversion mode its page was drawn with. */
    private TextDocument convertDoc;
    private int convertMode;

    @Override
    public byte getWidth(char wc) {
        TextFont font = currentFont();
        synchronized (measurePaint) {
            // Any change of size, style, gap or face empties the whole cache, because every stored
            // width belongs to the old font.
            if (font.size != mSize || font.isBold != mBold || font.isItalic != mItalic || font.colGap != mColGap
                    || !TextUtils.equals(font.name, mName)) {
                applyFont(measurePaint, font, font.size);
                mSize = font.size;
                mBold = font.isBold;
                mItalic = font.isItalic;
                mColGap = font.colGap;
                mName = font.name;
                Arrays.fill(widthCache, (byte) 0);
            }
            // The cache is indexed by the char value itself, so each char is measured only once
            // per font.
            byte cached = widthCache[wc];
            if (cached != 0) {
                return cached;
            }
            oneChar[0] = wc;
            // The width is rounded up and the column gap added: a glyph 11.2 px wide with a gap of
            // 2 gives 14.
            int w = (int) Math.ceil(measurePaint.measureText(oneChar, 0, 1)) + font.colGap;
            // Clamped to 1..255 so it fits an unsigned byte and is never 0, which marks an
            // unmeasured char; widths above 127 come back as negative bytes and must be masked
            // with 0xFF, as drawLines does.
            if (w < 1) {
                w = 1;
            } else if (w > 255) {
                w = 255;
            }
            widthCache[wc] = (byte) w;
            return (byte) w;
        }
    }

    /** The font lines are laid out with: the global text theme's, else the last drawn one's. */
    private TextFont currentFont() {
        // The global setting wins; lastSetting covers measuring before it is set, and a fresh
        // default font covers the time before the first draw.
        ViewerSetting s = ApplicationInfo.setting != null ? ApplicationInfo.setting : lastSetting;
        if (s == null || s.txtTheme == null || s.txtTheme.font == null) {
            TextFont def = new TextFont();
            def.setDefault();
            return def;
        }
        return s.txtTheme.font;
    }

    @Override
    public void draw(IDisplay disp, IDocument doc, Rect clientArea, Rect updateArea) {
        if (!(disp instanceof AndroidDisplay) || !(doc instanceof TextDocument)) {
            return;
        }
        Canvas canvas = ((AndroidDisplay) disp).getCanvas();
        TextDocument txtDoc = (TextDocument) doc;
        if (canvas == null || txtDoc.getViewer() == null) {
            return;
        }
        ViewerSetting setting = txtDoc.getViewer().setting;
        // Stored before the open check, so measuring can use this document's font even when
        // nothing is drawn yet.
        lastSetting = setting;
        if (!txtDoc.isOpen() || txtDoc.getPage() == null) {
            return;
        }
        // The text stream converts simplified and traditional Chinese as it reads, so a page read
        // under another conversion mode (just chosen from the menu) is read again from its start.
        int mode = setting.txtTypeset.chineseCovertMode;
        // The first draw of a document only records it; a reread happens only when the same
        // document is drawn again under another mode.
        if (txtDoc != convertDoc) {
            convertDoc = txtDoc;
        } else if (mode != convertMode) {
            // getPage is read only after this call, so draw uses the page produced under the new
            // mode.
            txtDoc.onChangeWorkAreaSize(null);
        }
        // Recorded on every draw, so the mode in effect now is the one the next draw compares
        // against.
        convertMode = mode;
        TextPage page = txtDoc.getPage();

        Rect textArea = setting.getTextArea(false);
        // On an advert page the advert manager draws into the text area; when it returns false,
        // the page's lines are drawn instead.
        boolean advertShown = page.isAdvertPage
                && AdvertDisplayManager.getInstance().drawAdvert(canvas, textArea.left, textArea.top, textArea.right, textArea.bottom);
        if (!advertShown) {
            canvas.save();
            canvas.clipRect(textArea.left, textArea.top, textArea.right, textArea.bottom);
            drawLines(canvas, page, setting);
            canvas.restore();
            // The curtain rule is drawn only with the page's own text, never over an advert.
            if (setting.txtSetting.isScrollDropMode()) {
                drawDropCurtain(canvas, setting, textArea);
            }
        }
        // The information strip is drawn on advert pages too.
        if (setting.infoAreaIsVisible()) {
            drawInfoArea(canvas, setting);
        }
    }

    private void drawLines(Canvas canvas, TextPage page, ViewerSetting setting) {
        Theme theme = setting.txtTheme;
        TextFont font = theme.font;
        // Computes into pt where the first of the page's rows starts.
        page.calcFirstLinePos(pt, page.lines.size(), setting);
        int rowHeight = font.getHeight();

        TextRange sel = null;
        // A normalized range is built from the page's selection for drawing; when it is still not
        // valid, no highlight is drawn.
        if (page.selection != null) {
            sel = new TextRange(page.selection);
            sel.normalize();
            if (!sel.isValid()) {
                sel = null;
            }
        }

        applyFont(textPaint, font, font.size);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The baseline sits font.size minus the descent below the row top, so descenders end at
        // font.size, the same height the highlight rectangles cover; with size 30 and descent 7.4
        // the baseline is 23 below the row top.
        int baseOff = Math.round(font.size - fm.descent);
        Paint.FontMetrics titleFm = null;

        int y = pt.y;
        // y advances by one row height for every line, including skipped empty ones, so each row
        // stays where the layout placed it.
        for (int row = 0; row < page.lines.size(); row++, y += rowHeight) {
            TextLine line = page.lines.get(row);
            if (line == null || line.size == 0) {
                continue;
            }
            boolean title = line.isTitleLine;
            int baseline;
            if (title) {
                // Title rows switch the paint to the larger size with fake bold; the title metrics
                // are read once per page, since every title row uses the same size.
                applyFont(textPaint, font, Math.round(font.size * TITLE_SCALE));
                textPaint.setFakeBoldText(true);
                if (titleFm == null) {
                    titleFm = textPaint.getFontMetrics();
                }
                // The baseline still uses font.size rather than the title size, so the title's
                // descent ends at the normal text height and its larger glyphs rise higher into
                // the row.
                baseline = y + Math.round(font.size - titleFm.descent);
            } else {
                baseline = y + baseOff;
            }
            int x = pt.x;
            for (int i = 0; i < line.size; i++) {
                char c = line.text[i];
                // Cells use the widths stored in the line plus its word gap, the same values the
                // hit tests see; & 0xFF undoes the signed byte, so a stored -56 is 200 px.
                int cell = (line.charWidth[i] & 0xFF) + line.wordGap;
                long pos = line.textPos[i];
                int color = font.color;
                boolean underline = font.isUnderLine;

                // Title rows get no annotation, link or selection styling.
                if (!title) {
                    Annotation anno = page.getAnnotationAt(pos);
                    if (anno != null) {
                        // An annotation colour of 0 falls back to the theme's annotation
                        // background.
                        fillPaint.setColor(anno.color != 0 ? anno.color : theme.selTheme.annoBkgColor);
                        canvas.drawRect(x, y, x + cell, y + font.size, fillPaint);
                    }
                    HyperLink link = page.getLinkAt(pos);
                    if (link != null) {
                        color = theme.linkTheme.txtLinkColor;
                        underline = underline || theme.linkTheme.showUnderline;
                    }
                    // The selection is painted after the annotation and link, so its background
                    // covers the annotation and its text colour replaces the link colour.
                    if (sel != null && sel.in(pos)) {
                        fillPaint.setColor(theme.selTheme.bkgColor);
                        canvas.drawRect(x, y, x + cell, y + font.size, fillPaint);
                        color = theme.selTheme.txtColor;
                    }
                }

                // Indent, whitespace and NUL cells take up space but draw no glyph; an underline
                // still runs beneath them.
                if (c != TextLine.INDENT_CHAR && !Character.isWhitespace(c) && c != 0) {
                    oneChar[0] = c;
                    textPaint.setColor(color);
                    canvas.drawText(oneChar, 0, 1, x, baseline, textPaint);
                }
                if (underline) {
                    fillPaint.setColor(color);
                    // The 1 px underline lies two pixels below the baseline and spans the whole
                    // cell, so underlined runs join up.
                    canvas.drawRect(x, baseline + 2, x + cell, baseline + 3, fillPaint);
                }
                x += cell;
            }
            // Restoring the normal size also resets fake bold, since applyFont sets it from the
            // font.
            if (title) {
                applyFont(textPaint, font, font.size);
            }
        }
    }

    /** In the curtain scroll mode a thin rule marks the row the curtain has reached. */
    private void drawDropCurtain(Canvas canvas, ViewerSetting setting, Rect textArea) {
        TextFont font = setting.txtTheme.font;
        // curRowOffset is measured from the top of the text area, and a rule that falls exactly on
        // the top or bottom edge is not drawn.
        int y = textArea.top + setting.txtSetting.curRowOffset;
        if (y > textArea.top && y < textArea.bottom) {
            // The rule uses the font colour with its alpha replaced by 0x60, which makes it
            // translucent.
            fillPaint.setColor((font.color & 0x00FFFFFF) | 0x60000000);
            canvas.drawRect(textArea.left, y, textArea.right, y + 1, fillPaint);
        }
    }

    /** Title on the left; clock, read percent and battery on the right, in the font colour. */
    private void drawInfoArea(Canvas canvas, ViewerSetting setting) {
        InfoArea info = setting.infoArea;
        Rect whole = setting.getTextArea(true);
        // The strip spans the full text area less the page margins and sits at its bottom,
        // info.height() tall.
        int left = whole.left + setting.workArea.pageHGap0;
        int right = whole.right - setting.workArea.pageHGap1;
        int bottom = whole.bottom - setting.workArea.pageVGap1;
        int top = bottom - info.height();
        // Nothing is drawn when the margins leave no width.
        if (right <= left) {
            return;
        }
        int color = setting.txtTheme.font.color;
        infoPaint.setTextSize(info.infoFontSize);
        infoPaint.setColor(color);
        infoPaint.setTypeface(Typeface.DEFAULT);
        Paint.FontMetrics fm = infoPaint.getFontMetrics();
        // The leftover strip height is split evenly above and below the text height, and
        // subtracting the negative ascent moves from the text's top down to its baseline.
        float baseline = top + (info.height() - (fm.descent - fm.ascent)) / 2 - fm.ascent;

        // Items are placed from right to left, and x is the right edge of the space still free.
        int x = right;
        if (info.showBatteryIcon) {
            // The icon height is two thirds of the font size but at least 6, and its width is
            // twice that: font size 24 gives 16×32.
            int bh = Math.max(6, info.infoFontSize * 2 / 3);
            int bw = bh * 2;
            int bt = top + (info.height() - bh) / 2;
            int bl = x - bw;
            fillPaint.setColor(color);
            // Body outline, the knob on its right, and the charge inside.
            canvas.drawRect(bl, bt, x - 2, bt + 1, fillPaint);
            canvas.drawRect(bl, bt + bh - 1, x - 2, bt + bh, fillPaint);
            canvas.drawRect(bl, bt, bl + 1, bt + bh, fillPaint);
            canvas.drawRect(x - 3, bt, x - 2, bt + bh, fillPaint);
            canvas.drawRect(x - 2, bt + bh / 3, x, bt + bh - bh / 3, fillPaint);
            int level = Math.max(0, Math.min(100, info.getBatteryLifePercent()));
            // The charge bar fills bw less 6 in proportion to the level, so 50% in a 32 wide icon
            // fills 13 px.
            int inner = (bw - 6) * level / 100;
            canvas.drawRect(bl + 2, bt + 2, bl + 2 + inner, bt + bh - 2, fillPaint);
            // Half a font size of space is left before the next item.
            x = bl - info.infoFontSize / 2;
        } else {
            String battery = info.getBatteryLifePercent() + "%";
            canvas.drawText(battery, x - infoPaint.measureText(battery), baseline, infoPaint);
            x -= infoPaint.measureText(battery) + info.infoFontSize / 2;
        }
        String right1 = info.getTimeString() + "  " + info.getPercentString();
        float rw = infoPaint.measureText(right1);
        canvas.drawText(right1, x - rw, baseline, infoPaint);

        // Room for the title is what remains right of left after the clock and percent text and a
        // gap of one font size.
        float room = x - rw - info.infoFontSize - left;
        String title = info.getBookTitle();
        if (room > 0 && !TextUtils.isEmpty(title)) {
            // breakText counts how many characters fit, and a cut title drops one more character
            // to make room for the ellipsis.
            int n = infoPaint.breakText(title, true, room, null);
            if (n < title.length()) {
                title = title.substring(0, Math.max(0, n - 1)) + "\u2026";
            }
            canvas.drawText(title, left, baseline, infoPaint);
        }
    }

    /** Sets size, face and style of the theme font on paint. */
    private void applyFont(Paint paint, TextFont font, int size) {
        paint.setTextSize(size);
        // Bold and italic are first requested from the face; fake bold and skew fill in only where
        // the created face lacks the style.
        int style = (font.isBold ? Typeface.BOLD : 0) | (font.isItalic ? Typeface.ITALIC : 0);
        Typeface face = typeface(font.name);
        if (style != 0) {
            face = Typeface.create(face, style);
        }
        paint.setTypeface(face);
        paint.setFakeBoldText(font.isBold && !face.isBold());
        // A skew of -0.25 slants upright glyphs to the right to imitate italic.
        paint.setTextSkewX(font.isItalic && !face.isItalic() ? -0.25f : 0f);
        if (font.withShadow) {
            paint.setShadowLayer(1.5f, 1f, 1f, 0x80000000);
        } else {
            paint.clearShadowLayer();
        }
    }

    /** A font file ("file://path") or a system family; the default face when neither loads. */
    private Typeface typeface(String name) {
        if (TextUtils.isEmpty(name)) {
            return Typeface.DEFAULT;
        }
        // Lookups and loads are locked, because both the measuring path and the drawing path call
        // this method.
        synchronized (typefaces) {
            Typeface face = typefaces.get(name);
            if (face == null) {
                try {
                    if (name.startsWith("file://")) {
                        File f = new File(name.substring("file://".length()));
                        // A file that does not exist yields null, and the default face is used
                        // below.
                        face = f.isFile() ? Typeface.createFromFile(f) : null;
                    } else {
                        face = Typeface.create(name, Typeface.NORMAL);
                    }
                } catch (RuntimeException e) {
                    face = null;
                }
                if (face == null) {
                    face = Typeface.DEFAULT;
                }
                // The result is cached under the name even when it fell back to the default face,
                // so a bad name is tried only once.
                typefaces.put(name, face);
            }
            return face;
        }
    }
}
