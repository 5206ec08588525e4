/*
 * Renders the current picture of a picture document onto the Android canvas. draw asks load for
 * the bitmap, and load decodes the file only when the path changes and records its downsampling
 * factor in sample. draw multiplies the bitmap size back by sample, picks a scale by zoom mode,
 * applies the extra zoom, aligns and offsets the target rectangle, and draws clipped to the client
 * area. The cached bitmap and its path are state shared by successive draw calls.
 */
package com.torsaza.framework.os.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.torsaza.framework.model.viewer.IDisplay;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.IDocumentRender;
import com.torsaza.framework.model.viewer.ImageDisplayInfo;
import com.torsaza.framework.model.viewer.PicDocument;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.config.PicNormalSetting;
import com.torsaza.framework.os.android.ui.main.AndroidDisplay;

/**
 * Draws the picture a picture document shows: decoded from its file (scaled down on loading when
 * it is much larger than the screen), sized by the zoom mode (fit screen, width or height, or
 * original size) times the extra zoom, placed in the centre or at the top left as set, and moved
 * by the document's offset. The last decoded picture is kept until another one is shown.
 */
public class AndroidPicDocumentRender implements IDocumentRender {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final RectF dst = new RectF();
    private String bmpPath;
    private Bitmap bmp;
    /** Factor the kept bitmap was scaled down by on loading. */
    private int sample = 1;

    @Override
    public void draw(IDisplay disp, IDocument doc, Rect clientArea, Rect updateArea) {
        if (!(disp instanceof AndroidDisplay) || !(doc instanceof PicDocument) || clientArea == null) {
            return;
        }
        Canvas canvas = ((AndroidDisplay) disp).getCanvas();
        PicDocument picDoc = (PicDocument) doc;
        if (canvas == null || !picDoc.isOpen()) {
            return;
        }
        // load needs the client area only to choose the downsampling factor.
        Bitmap pic = load(picDoc.getCurPicPath(), clientArea);
        if (pic == null) {
            return;
        }
        ImageDisplayInfo info = picDoc.getImgDisplayInfo();
        // Multiplying by sample restores the picture's true size, so the zoom modes work on real
        // pixels: a 4000×3000 file decoded at sample 4 as 1000×750 still counts as 4000×3000.
        float picW = (float) pic.getWidth() * sample;
        float picH = (float) pic.getHeight() * sample;
        // Kept at 1 or more, so an empty client area cannot produce a zero scale.
        float areaW = Math.max(1, clientArea.width());
        float areaH = Math.max(1, clientArea.height());
        float scale;
        switch (info.zoomMode) {
        case PicNormalSetting.ZOOM_FIT_WIDTH:
            scale = areaW / picW;
            break;
        case PicNormalSetting.ZOOM_FIT_HEIGHT:
            scale = areaH / picH;
            break;
        case PicNormalSetting.ZOOM_ORIGINAL:
            scale = 1f;
            break;
        case PicNormalSetting.ZOOM_FIT_SCREEN:
        default:
            // Fit screen takes the smaller ratio so the whole picture fits: 4000×3000 in a
            // 1000×1000 area gives min(0.25, 0.333) = 0.25 and is drawn at 1000×750.
            scale = Math.min(areaW / picW, areaH / picH);
            break;
        }
        // A zoomScale of 0 or less leaves the mode's scale unchanged.
        if (info.zoomScale > 0) {
            scale *= info.zoomScale;
        }
        float w = picW * scale;
        float h = picH * scale;
        // Align mode 1 pins the picture to the top left; any other value, or a missing viewer,
        // centres it, and a picture wider than the area then gets a negative margin on each side.
        boolean topLeft = picDoc.getViewer() != null && picDoc.getViewer().setting.picSetting.picAlignMode == 1;
        // The document's offsets are added after alignment, so panning moves the picture away from
        // its aligned place.
        float left = clientArea.left + (topLeft ? 0 : (areaW - w) / 2) + info.offsetX;
        float top = clientArea.top + (topLeft ? 0 : (areaH - h) / 2) + info.offsetY;
        dst.set(left, top, left + w, top + h);
        canvas.save();
        // The clip keeps a zoomed or panned picture inside the client area, and save and restore
        // undo the clip for later drawing.
        canvas.clipRect(clientArea.left, clientArea.top, clientArea.right, clientArea.bottom);
        canvas.drawBitmap(pic, null, dst, paint);
        canvas.restore();
    }

    /** The picture at path, decoded once; null when it cannot be read. */
    private Bitmap load(String path, Rect area) {
        if (path == null) {
            return null;
        }
        // Drawing the same path again reuses the decoded bitmap unless it has been recycled.
        if (path.equals(bmpPath) && bmp != null && !bmp.isRecycled()) {
            return bmp;
        }
        // The old bitmap is recycled before another is decoded, so only one decoded picture is
        // held at a time.
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
        bmp = null;
        // The path is recorded before decoding, but bmp stays null on failure, so a file that
        // cannot be decoded is tried again on every draw.
        bmpPath = path;
        sample = 1;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // This first pass reads only the dimensions and allocates no pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            // Non-positive bounds mean the file could not be read as an image.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
            // Pictures far larger than the screen are decoded at a power-of-two fraction that
            // still keeps twice the screen's size for zooming.
            int limitW = Math.max(1, area.width()) * 2;
            int limitH = Math.max(1, area.height()) * 2;
            // Doubling stops once another halving would drop either side below twice the area: a
            // 4000×3000 picture in a 500×400 area (limits 1000×800) reaches sample 2, because
            // sample 4 would give a height of 750, which is under 800.
            while (opts.outWidth / (sample * 2) >= limitW && opts.outHeight / (sample * 2) >= limitH) {
                sample *= 2;
            }
            // A fresh Options leaves inJustDecodeBounds off, so this second pass decodes the
            // pixels.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            bmp = BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            bmp = null;
        } catch (RuntimeException e) {
            bmp = null;
        }
        return bmp;
    }
}
