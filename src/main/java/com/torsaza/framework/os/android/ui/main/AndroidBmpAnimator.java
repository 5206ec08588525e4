/*
 * Plays one transition between an outgoing and an incoming bitmap on a Canvas, frame by frame,
 * with the effect chosen by AnimationFX.fxType. Static methods keep a pool of screenshot bitmaps:
 * createScreenShots renders a View into a reused or new bitmap, and freeScreenShots and stop put
 * bitmaps back. The constructor picks an interpolator, prepares paint and background per effect,
 * and starts the clock. Each draw call turns elapsed time into progress and paints one frame, and
 * isOver tells the caller when to stop. Effects 11 to 13 run in phases tracked by draw_phase, and
 * the clock restarts for each phase.
 */
package com.torsaza.framework.os.android.ui.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.config.AnimationFX;
import com.torsaza.framework.model.viewer.config.TextBackground;
import com.torsaza.framework.os.android.ui.activity.ResourceManager;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("deprecation")
public final class AndroidBmpAnimator {

	private static final float PI = 3.1415925f;
	/**
	 * Static pool shared by every instance; entries are taken from the end, so the most recently
	 * freed bitmap is reused first.
	 */
	private static ArrayList<Bitmap> FreeScreenShots = new ArrayList<Bitmap>();

	/**
	 * Recycles each live entry, skipping null or already recycled ones, then empties the list.
	 */
	public static void clearScreenShots() {
		Iterator<Bitmap> iter = FreeScreenShots.iterator();
		while (iter.hasNext()) {
			Bitmap bmp = iter.next();
			if (bmp == null || bmp.isRecycled()) {
				continue;
			}
			bmp.recycle();
		}
		FreeScreenShots.clear();
	}
	
	/**
	 * Only live bitmaps enter the pool; nothing checks whether a bitmap is already in it, so
	 * adding one twice stores it twice.
	 */
	public static void freeScreenShots(Bitmap bmp) {
		if (bmp != null && !bmp.isRecycled()) {
			FreeScreenShots.add(bmp);
		}
	}

	public static Bitmap createScreenShots(View v) {
		try {
			Bitmap bmp = null;
			// A top entry that is dead or differs in size from the view makes the whole pool get
			// recycled and emptied, not only that entry, and a fresh bitmap is allocated below.
			if (!FreeScreenShots.isEmpty()) {
				bmp = FreeScreenShots.get(FreeScreenShots.size() - 1);
				if (bmp == null || bmp.isRecycled() || bmp.getWidth() != v.getWidth()
						|| bmp.getHeight() != v.getHeight()) {
					clearScreenShots();
					bmp = null;
				} else {
					FreeScreenShots.remove(FreeScreenShots.size() - 1);
				}
			}
			if (bmp == null) {
				Rect rcWorkArea = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				// The size comes from the view's bounds; RGB_565 keeps no alpha channel.
				bmp = Bitmap.createBitmap(rcWorkArea.width(), rcWorkArea.height(), Bitmap.Config.RGB_565);
			}
			if (bmp != null) {
				Canvas memCanvas = new Canvas(bmp);
				// AndroidKJFileView renders its content through drawViewer instead of View.draw.
				if (v instanceof AndroidKJFileView) {
					((AndroidKJFileView) v).drawViewer(memCanvas);
				} else {
					v.draw(memCanvas);
				}
				return bmp;
			}
		} catch (Exception e) {
		} catch (Error ex) {
		}
		// Reached when any Exception or Error is thrown while allocating or drawing, so callers
		// must handle a null result.
		return null;
	}

	protected Bitmap bkgBmp;
	protected Bitmap destBmp;
	protected Bitmap shadowBmp;
	protected Bitmap srcBmp;
	/**
	 * ProgressLimit is the final progress value; effects 14 and 15 stop drawing the shadow once
	 * progress reaches ShadowLimit.
	 */
	private static final float ProgressLimit = 1f;
	private static final float ShadowLimit = 0.95f;
	
	protected TextBackground bkg;
	protected AnimationFX aniFX;
	protected long startTime;
	protected Rect rcClient, rcBmp, rcDestBmp, rcSrcBmp;
	protected Interpolator interpolator;
	protected Paint paint;
	/**
	 * Phase counter used only by effects 11, 12 and 13; it advances when progress hits 1.
	 */
	private int draw_phase;
	private ColorMatrixColorFilter colorFilter;
	protected KJViewer viewer = null;
	private GradientDrawable iAnimBorderDrawable = null;

	/**
	 * dest must be non-null because its size is read at once; src may be null, and for most
	 * effects buildBackground then supplies a scaled background in its place.
	 */
	public AndroidBmpAnimator(KJViewer v, Context context, Bitmap src, Bitmap dest, AnimationFX fx, TextBackground txtBkg) {
		this.rcClient = new Rect();
		this.rcBmp = new Rect();
		this.startTime = 0;
		this.draw_phase = 0;
		this.viewer = v;
		srcBmp = src;
		destBmp = dest;
		aniFX = fx;
		bkg = txtBkg;
		rcDestBmp = new Rect(0, 0, destBmp.getWidth(), destBmp.getHeight());
		if (srcBmp != null) {
			rcSrcBmp = new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
		}
		createInterpolator(fx);
		buildBackground(context, fx);
		// The clock starts only after setup, so setup time is not counted as animation time.
		startTime = System.currentTimeMillis();
	}

	private final void buildBackground(Context context, AnimationFX fx) {
		try {
			switch (fx.fxType) {
			case 7:
			case 8: {
				// For effect 8 source and destination are swapped; draw then runs the flip with
				// progress going from 1 down to 0, so the first frame shows the original source
				// flat and the last frame shows the original destination.
				if (fx.fxType == 8) {
					Bitmap tmpBmp = srcBmp;
					Rect tmpRc = rcSrcBmp;
					srcBmp = destBmp;
					destBmp = tmpBmp;
					rcSrcBmp = rcDestBmp;
					rcDestBmp = tmpRc;
				}
				ColorMatrix colorMatrix = new ColorMatrix();
				// Each of R, G and B becomes 0.8 times itself plus 70.8, and alpha is kept;
				// drawFlipPage applies this filter only to the back of the turned page.
				colorMatrix.set(new float[] { 0.8f, 0, 0, 0, 70.8f, 0, 0.8f, 0, 0, 70.8f, 0, 0, 0.8f, 0, 70.8f, 0, 0, 0,
						1f, 0 });
				colorFilter = new ColorMatrixColorFilter(colorMatrix);
				paint = new Paint();
				break;
			}
			case 9:
			case 10:
				paint = new Paint();
				// Effects 9 and 10, like the default branch, draw a scaled background as the
				// outgoing image when no source bitmap was given.
				if (srcBmp == null) {
					srcBmp = ResourceManager.getScaledBkg(context, rcDestBmp.width(), rcDestBmp.height());
					rcSrcBmp = new Rect(rcDestBmp);
				}
				break;
			case 11:
			case 12:
			case 13:
				// Effects 11 to 13 shrink pictures away from the edges, so a full-size background
				// fills the uncovered area.
				bkgBmp = ResourceManager.getScaledBkg(context, rcDestBmp.width(), rcDestBmp.height());
				break;
			default: {
				if (srcBmp == null) {
					srcBmp = ResourceManager.getScaledBkg(context, rcDestBmp.width(), rcDestBmp.height());
					rcSrcBmp = new Rect(rcDestBmp);
				}
				break;
			}
			}
		} catch (Exception ex) {
		}
	}

	private void drawMask(int aOffet, int shadowWidth, int height, Canvas canvas) {
		if (iAnimBorderDrawable == null) {
			iAnimBorderDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xffBBBBBB, 0xffBBBBBB });
			iAnimBorderDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		}
		iAnimBorderDrawable.setBounds(aOffet, 0, aOffet + shadowWidth, height);
		iAnimBorderDrawable.draw(canvas);
	}

	public void draw(Canvas canvas) {
		// Progress is elapsed time over duration; a value above 1, or below 0 if the clock went
		// back, becomes 1. With duration 400 and 100 ms elapsed, 0.25 goes through the
		// accelerate-decelerate curve to about 0.146.
		float progress = (float) (System.currentTimeMillis() - startTime) / getAniFXDuration();
		if (progress > ProgressLimit || progress < 0) {
			progress = ProgressLimit;
		}
		progress = interpolator.getInterpolation(progress);
		int w = rcDestBmp.width(), h = rcDestBmp.height();
		// Revealed extent in pixels; for w = 1000 and progress 0.25, curWidth is 250.
		int curWidth = (int) (w * progress);
		int curHeight = (int) (h * progress);
		switch (aniFX.fxType) {
		case 0: {
			// Effect 0 shows the destination at once, and isOver reports it finished right away.
			canvas.drawBitmap(destBmp, rcDestBmp, rcDestBmp, paint);
			break;
		}
		case 1: {
			if (progress < ProgressLimit) { // 画原始图片
				// Effect 1 pushes left: the source's columns from curWidth onward fill the left
				// part, and the destination's first curWidth columns enter at the right. Screen
				// rectangles come from rcSrcBmp for both bitmaps.
				rcClient.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.right - curWidth, rcSrcBmp.bottom);
				rcBmp.set(rcSrcBmp.left + curWidth, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.bottom);
				canvas.drawBitmap(srcBmp, rcBmp, rcClient, paint);
			}
			// 画目标图片
			rcClient.set(rcSrcBmp.right - curWidth, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.bottom);
			rcBmp.set(rcDestBmp.left, rcDestBmp.top, rcDestBmp.left + curWidth, rcDestBmp.bottom);
			canvas.drawBitmap(destBmp, rcBmp, rcClient, paint);
			break;
		}
		case 2: {
			if (progress < ProgressLimit) { // 画原始图片
				// Effect 2 mirrors effect 1: the source moves right and the destination's last
				// curWidth columns enter at the left.
				rcClient.set(rcSrcBmp.left + curWidth, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.bottom);
				rcBmp.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.right - curWidth, rcSrcBmp.bottom);
				canvas.drawBitmap(srcBmp, rcBmp, rcClient, paint);
			}
			// 画目标图片
			rcClient.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.left + curWidth, rcSrcBmp.bottom);
			rcBmp.set(rcDestBmp.right - curWidth, rcDestBmp.top, rcDestBmp.right, rcDestBmp.bottom);
			canvas.drawBitmap(destBmp, rcBmp, rcClient, paint);
			break;
		}
		case 3: {
			if (progress < ProgressLimit) {
				// 画原始图片
				rcClient.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.bottom - curHeight);
				rcBmp.set(rcSrcBmp.left, rcSrcBmp.top + curHeight, rcSrcBmp.right, rcSrcBmp.bottom);
				canvas.drawBitmap(srcBmp, rcBmp, rcClient, paint);
			}
			// 画目标图片
			rcClient.set(rcSrcBmp.left, rcSrcBmp.bottom - curHeight, rcSrcBmp.right, rcSrcBmp.bottom);
			rcBmp.set(rcDestBmp.left, rcDestBmp.top, rcDestBmp.right, rcDestBmp.top + curHeight);
			canvas.drawBitmap(destBmp, rcBmp, rcClient, paint);
			break;
		}
		case 4: {
			if (progress < ProgressLimit) { // 画原始图片
				// Effect 4 pushes downward, with the destination's bottom rows entering from the
				// top.
				rcClient.set(rcSrcBmp.left, rcSrcBmp.top + curHeight, rcSrcBmp.right, rcSrcBmp.bottom);
				rcBmp.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.bottom - curHeight);
				canvas.drawBitmap(srcBmp, rcBmp, rcClient, paint);
			}
			// 画目标图片
			rcClient.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.top + curHeight);
			rcBmp.set(rcDestBmp.left, rcDestBmp.bottom - curHeight, rcDestBmp.right, rcDestBmp.bottom);
			canvas.drawBitmap(destBmp, rcBmp, rcClient, paint);
			break;
		}
		case 5: {
			if (progress < ProgressLimit) { // 画原始图片
				// Effect 5 keeps the source fixed and slides the destination over it from the
				// bottom. The optional shadow sits just above the destination's top edge.
				rcClient.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.bottom - curHeight);
				canvas.drawBitmap(srcBmp, rcClient, rcClient, paint);
				// 画阴影
				if (shadowBmp != null) {
					rcClient.set(rcSrcBmp.left, rcSrcBmp.bottom - curHeight - shadowBmp.getScaledHeight(canvas),
							rcSrcBmp.right, rcSrcBmp.bottom - curHeight);
					canvas.drawBitmap(shadowBmp, null, rcClient, paint);
				}
			}
			// 画目标图片
			rcClient.set(rcSrcBmp.left, rcSrcBmp.bottom - curHeight, rcSrcBmp.right, rcSrcBmp.bottom);
			rcBmp.set(rcDestBmp.left, rcDestBmp.top, rcDestBmp.right, rcDestBmp.top + curHeight);
			canvas.drawBitmap(destBmp, rcBmp, rcClient, paint);
			break;
		}
		// Effect 6 uncovers the destination in place from the top while the source slides down,
		// with the optional shadow above the source's top edge.
		case 6: {
			// 画目标图片
			rcClient.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.top + curHeight);
			canvas.drawBitmap(destBmp, rcClient, rcClient, paint);
			if (progress < ProgressLimit) {// 画原始图片
				rcClient.set(rcSrcBmp.left, rcSrcBmp.top + curHeight, rcSrcBmp.right, rcSrcBmp.bottom);
				rcBmp.set(rcSrcBmp.left, rcSrcBmp.top, rcSrcBmp.right, rcSrcBmp.bottom - curHeight);
				canvas.drawBitmap(srcBmp, rcBmp, rcClient, paint);
				// 画阴影
				if (shadowBmp != null) {
					rcClient.set(rcSrcBmp.left, rcSrcBmp.top + curHeight - shadowBmp.getScaledHeight(canvas),
							rcSrcBmp.right, rcSrcBmp.top + curHeight);
					canvas.drawBitmap(shadowBmp, null, rcClient, paint);
				}
			}
			break;
		}
		case 7: {
		    drawFlipPage(canvas, progress, true);
			break;
		}
		case 8: {
			// Reversed progress pairs with the bitmap swap made in buildBackground.
			drawFlipPage(canvas, ProgressLimit - progress, false);
			break;
		}
		case 9: {
			// Effect 9 fades the source out over the full destination while zooming in. It crops a
			// centred rectangle inset by up to 40 percent of the shorter side, with the other axis
			// inset in proportion. For w = 800, h = 1200 and progress 0.5: cw = 160 and scale =
			// 1.5, so the crop is inset 80 px on each side and 120 px top and bottom, then
			// stretched to the full rectangle.
			canvas.drawBitmap(destBmp, null, rcDestBmp, paint);
			int alpha = (int) ((ProgressLimit - progress) * 255);
			paint.setAlpha(alpha);
			if (h >= w) {
				float scale = (float) h / (float) w;
				int cw = (int) ((float) w * progress * 0.4f);
				rcBmp.set(rcSrcBmp.left + cw / 2, (int) (rcSrcBmp.top + cw * scale / 2f), rcSrcBmp.right - cw / 2,
						(int) (rcSrcBmp.bottom - cw * scale / 2f));
			} else {
				float scale = (float) w / (float) h;
				int ch = (int) ((float) h * progress * 0.4f);
				rcBmp.set((int) (rcSrcBmp.left + ch * scale / 2f), rcSrcBmp.top + ch / 2,
						(int) (rcSrcBmp.right - ch * scale / 2f), rcSrcBmp.bottom - ch / 2);
			}
			rcClient.set(rcSrcBmp);
			canvas.drawBitmap(srcBmp, rcBmp, rcClient, paint);
			// The paint is shared across frames, so alpha is restored before the next draw.
			paint.setAlpha(0xff);
			break;
		}
		case 10: {
			canvas.drawBitmap(destBmp, null, rcDestBmp, paint);
			int alpha = (int) ((ProgressLimit - progress) * 255);
			paint.setAlpha(alpha);
			if (h >= w) {
				float scale = (float) h / (float) w;
				// Effect 10 draws the source into a rectangle enlarged by 40 percent of the
				// shorter side at progress 0; it shrinks to the exact bounds at 1 while the source
				// fades out.
				int cw = (int) ((ProgressLimit - progress) * (float) w * 0.4f);
				rcClient.set(rcSrcBmp.left - cw / 2, (int) (rcSrcBmp.top - cw * scale / 2f), rcSrcBmp.right + cw / 2,
						(int) (rcSrcBmp.bottom + cw * scale / 2f));
			} else {
				float scale = (float) w / (float) h;
				int ch = (int) ((ProgressLimit - progress) * (float) h * 0.4f);
				rcClient.set((int) (rcSrcBmp.left - ch * scale / 2f), rcSrcBmp.top - ch / 2, (int) (rcSrcBmp.right + ch
						* scale / 2f), rcSrcBmp.bottom + ch / 2);
			}
			canvas.drawBitmap(srcBmp, rcSrcBmp, rcClient, paint);
			paint.setAlpha(0xff);
			break;
		}
		case 11: {
			// Halving makes each side's inset at most w/2, so in phase 0 the source narrows to a
			// vertical line at the centre. Phase 1 grows the destination back out from that line.
			curWidth /= 2;
			if (draw_phase == 0) {
				if (bkgBmp != null) {
					canvas.drawBitmap(bkgBmp, rcDestBmp, rcDestBmp, paint);
				}
				rcClient.set(rcSrcBmp.left + curWidth, rcSrcBmp.top, rcSrcBmp.right - curWidth, rcSrcBmp.bottom);
				canvas.drawBitmap(srcBmp, rcSrcBmp, rcClient, paint);
				if (progress == ProgressLimit) {
					draw_phase = 1;
					// Resetting the clock makes the next frame compute progress from 0 again for
					// phase 1.
					startTime = System.currentTimeMillis();
				}
			} else {
				if (bkgBmp != null) {
					canvas.drawBitmap(bkgBmp, rcDestBmp, rcDestBmp, paint);
				}
				rcClient.set(rcDestBmp.centerX() - curWidth, rcDestBmp.top, rcDestBmp.centerX() + curWidth,
						rcDestBmp.bottom);
				canvas.drawBitmap(destBmp, rcDestBmp, rcClient, paint);
				if (progress == ProgressLimit) {
					draw_phase = 2;
				}
			}
			break;
		}
		case 12:
		case 13: {
			// Effects 12 and 13 run three phases. The source shrinks to half size, then the source
			// and destination slide sideways together, then the destination grows back to full
			// size. Each phase uses half the configured duration.
			if (draw_phase == 0) {
				if (bkgBmp != null) {
					canvas.drawBitmap(bkgBmp, rcDestBmp, rcDestBmp, paint);
				}
				curWidth /= 4;
				curHeight /= 4;
				rcClient.set(rcSrcBmp.left + curWidth, rcSrcBmp.top + curHeight, rcSrcBmp.right - curWidth,
						rcSrcBmp.bottom - curHeight);
				canvas.drawBitmap(srcBmp, rcSrcBmp, rcClient, paint);
				if (progress == ProgressLimit) {
					draw_phase++;
					startTime = System.currentTimeMillis();
				}
			} else if (draw_phase == 1) {
				if (bkgBmp != null) {
					canvas.drawBitmap(bkgBmp, rcDestBmp, rcDestBmp, paint);
				}
				// Here curWidth is still w times progress, so the offset reaches a full width at
				// progress 1. Effect 12 moves left and effect 13 moves right.
				int offX = aniFX.fxType == 12 ? -curWidth : curWidth;
				curWidth = w / 4;
				curHeight = h / 4;
				rcClient.set(rcSrcBmp.left + curWidth + offX, rcSrcBmp.top + curHeight, rcSrcBmp.right - curWidth + offX,
						rcSrcBmp.bottom - curHeight);
				canvas.drawBitmap(srcBmp, rcSrcBmp, rcClient, paint);

				// The destination is placed one full width away on the side opposite the motion.
				// When the offset reaches w, it sits where the half-size source started.
				if (offX <= 0) {
					rcClient.offset(w, 0);
				} else {
					rcClient.offset(-w, 0);
				}
				canvas.drawBitmap(destBmp, rcDestBmp, rcClient, paint);
				if (progress == ProgressLimit) {
					draw_phase++;
					startTime = System.currentTimeMillis();
				}
			} else if (draw_phase == 2 || draw_phase == 3) {
				if (bkgBmp != null) {
					canvas.drawBitmap(bkgBmp, rcDestBmp, rcDestBmp, paint);
				}
				int cx = rcDestBmp.centerX();
				int cy = rcDestBmp.centerY();
				curWidth /= 4;
				curHeight /= 4;
				// The destination grows from the half-size centred rectangle, extending w/4 and
				// h/4 on each side, to the full bounds.
				rcClient.set(cx - w / 4 - curWidth, cy - h / 4 - curHeight, cx + w / 4 + curWidth, cy + h / 4
						+ curHeight);
				canvas.drawBitmap(destBmp, rcDestBmp, rcClient, paint);
				// Phase 3 marks the end for isOver; later frames keep drawing the full destination
				// because the clock is no longer reset.
				if (progress == ProgressLimit) {
					draw_phase = 3;
				}
			}
			break;
		}
		case 14: {
			// Effect 14 uncovers the destination in place from the right edge while the source
			// slides left, with the shadow at the boundary.
			int startX = rcDestBmp.right - curWidth;
			rcBmp.set(startX, rcDestBmp.top, rcDestBmp.right, rcDestBmp.bottom);
			canvas.drawBitmap(destBmp, rcBmp, rcBmp, paint);
			if (progress < ProgressLimit) {
				// 画阴影
				if (shadowBmp != null && progress < ShadowLimit) {
					rcClient.set(startX, rcDestBmp.top, shadowBmp.getScaledWidth(canvas) + startX, rcDestBmp.bottom);
					canvas.drawBitmap(shadowBmp, null, rcClient, paint);
				}
				// 画原始图片
				rcBmp.set(curWidth, 0, rcDestBmp.right, rcDestBmp.bottom);
				rcClient.set(0, rcDestBmp.top, startX, rcDestBmp.bottom);
				canvas.drawBitmap(srcBmp, rcBmp, rcClient, paint);
			}
			break;
		}
		case 15: {
			// Effect 15 slides the destination in from the left over the fixed source. Its
			// rightmost startX columns are drawn into the strip from 0 to startX.
			int startX = rcDestBmp.left + curWidth;
			if (progress < ProgressLimit) { // 画原始图片
				rcBmp.set(startX, 0, rcDestBmp.right, rcDestBmp.bottom);
				canvas.drawBitmap(srcBmp, rcBmp, rcBmp, paint);
			}
			// 画阴影
			if (shadowBmp != null && progress < ShadowLimit) {
				rcClient.set(startX, rcSrcBmp.top, shadowBmp.getScaledWidth(canvas) + startX, rcSrcBmp.bottom);
				canvas.drawBitmap(shadowBmp, null, rcClient, paint);
			}
			// 画目标图片
			rcBmp.set(rcDestBmp.right - startX, 0, rcDestBmp.right, rcDestBmp.bottom);
			rcClient.set(0, rcDestBmp.top, startX, rcDestBmp.bottom);
			canvas.drawBitmap(destBmp, rcBmp, rcClient, paint);
			break;
		}
		}
	}

	/**
	 * 翻页效果：先画目标页，再画翻起的反面部分和剩余的原始页，最后画阴影
	 * 
	 * @param canvas
	 */
	private void drawFlipPage(Canvas canvas, float progress, boolean adjust) {
		// progress is the fraction of the width that is folded over. The method paints the
		// destination first, then the mirrored back of the flap clipped to the flap, then the
		// still-flat source outside it, then a shadow along the flap.
		float isize = progress;
		try {
			int ih = rcDestBmp.height();
			int iw = rcDestBmp.width();
			float curX = iw * isize;
			int shadowC = 0x64000000;// 阴影色
			if (progress > 0.6) {
				curX += 0;
			}
			paint.setDither(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			rcClient.set(rcDestBmp);
			canvas.drawBitmap(destBmp, rcClient, rcClient, paint);
			// At progress 1 only the destination is painted, which is the final frame.
			if (progress < 1) {
				Point[] pts = getPolygonPoints((int) (curX), iw, ih);
				Path path = getFlipPagePath(pts);
				canvas.save();
				canvas.clipPath(path);
				// The fold edge runs from pts[1] to pts[2]; r is the negated arctangent of its
				// x-change over its y-change and serves as the rotation angle for the back of the
				// page.
				double dy = (pts[2].x - pts[1].x);
				double dx = (pts[2].y - pts[1].y);
				double tan = dy / dx;
				double r = -Math.atan(tan);
				float cos = (float) Math.cos(r);
				float sin = (float) Math.sin(r);
				// v1 maps x to iw minus x and y to y minus ih, mirroring the page so that its
				// bottom-right corner lands on the origin.
				float[] v1 = new float[] { -1, 0, iw, 0, 1, -ih, 0, 0, 1 };// 仿射变换(反射)
				float[] v2 = new float[] { cos, -sin, 0, sin, cos, 0, 0, 0, 1 };// 仿射变换(旋转)
				Matrix m1 = new Matrix();
				Matrix m2 = new Matrix();
				m1.setValues(v1);
				m2.setValues(v2);
				// Post-concatenation applies the mirror first, then the rotation, then the move of
				// that corner to pts[1], the lifted page corner.
				m1.postConcat(m2);
				m1.postTranslate(pts[1].x, pts[1].y);
				paint.setColorFilter(colorFilter);
				// The filter is removed right after, so only the back of the page is lightened.
				canvas.drawBitmap(srcBmp, m1, paint);
				paint.setColorFilter(null);
				canvas.restore();
				canvas.save();
				// Clips to the part of the page outside the flap, where the source stays flat.
				Path path2 = getFlipPageReversPath(pts, iw, ih);
				canvas.clipPath(path2);
				rcClient.set(rcSrcBmp);
				canvas.drawBitmap(srcBmp, rcClient, rcClient, paint);
				canvas.restore();
				canvas.save();
				// The fill colour is fully transparent, and the shadow layer is cleared afterwards
				// so later draws with the shared paint carry no shadow.
				paint.setColor(0x0);
				paint.setShadowLayer(20, -30, -10, shadowC);
				canvas.drawPath(path, paint);
				paint.clearShadowLayer();
				canvas.restore();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Builds the closed outline of the folded flap: a quadratic curve from pts[0] to pts[1], then
	 * straight lines through the remaining points.
	 */
	private Path getFlipPagePath(Point[] pts) {
		Path path = new Path();
		float s = 0.15f;
		// The control point extends 15 percent past pts[0] in x and moves 15 percent toward pts[1]
		// in y. For pts[0] = (700, 1200) and pts[1] = (400, 900), it is (745, 1155).
		float ctrX = pts[0].x + (pts[0].x - pts[1].x) * s;
		float ctrY = pts[0].y - (pts[0].y - pts[1].y) * s;
		if (pts.length == 3) {
			path.moveTo(pts[0].x, pts[0].y);
			path.quadTo(ctrX, ctrY, pts[1].x, pts[1].y);
			path.lineTo(pts[2].x, pts[2].y);
		} else {
			path.moveTo(pts[0].x, pts[0].y);
			path.quadTo(ctrX, ctrY, pts[1].x, pts[1].y);
			path.lineTo(pts[2].x, pts[2].y);
			path.lineTo(pts[3].x, pts[3].y);
		}
		path.close();
		return path;
	}

	/**
	 * Builds the complement of the flap on the page. It follows the same curved edge, then closes
	 * around the top and left edges of the page.
	 */
	private Path getFlipPageReversPath(Point[] pts, float w, float h) {
		Path path = new Path();
		float s = 0.15f;
		float ctrX = pts[0].x + (pts[0].x - pts[1].x) * s;
		float ctrY = pts[0].y - (pts[0].y - pts[1].y) * s;
		if (pts.length == 3) {
			path.moveTo(pts[0].x, pts[0].y);
			path.quadTo(ctrX, ctrY, pts[1].x, pts[1].y);
			path.lineTo(pts[2].x, pts[2].y);
			path.lineTo(w, 0);
			path.lineTo(0, 0);
			path.lineTo(0, h);
		} else {
			// When the lifted corner goes past the left edge, the outline is extended to that
			// negative x so the flat region still reaches it.
			int x = pts[1].x < 0 ? pts[1].x : 0;
			path.moveTo(pts[0].x, pts[0].y);
			path.quadTo(ctrX, ctrY, pts[1].x, pts[1].y);
			path.lineTo(pts[2].x, pts[2].y);
			path.lineTo(x, 0);
			path.lineTo(x, h);
		}
		path.close();
		return path;
	}

	private void drawShadow(Canvas canvas, Paint paint, Point[] pts) {
		paint.setColor(0x80444444);// 阴影色
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(24);
		paint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
		canvas.drawLine(pts[0].x + 7, pts[0].y, pts[pts.length - 1].x + 7, pts[pts.length - 1].y, paint);
		paint.setStrokeWidth(1);
		paint.setMaskFilter(null);
	}

	/**
	 * Tells the viewer an animation is running, restarts the clock and invalidates the view so the
	 * first frame gets drawn.
	 */
	public void start(View v) {
		if (viewer != null) {
			viewer.fireAniRefreshEvent(true);
		}
		startTime = System.currentTimeMillis();
		v.invalidate();
	}

	public void stop() {
		// The source and destination go back to the pool instead of being recycled; the background
		// is recycled unless it is the destination bitmap.
		freeScreenShots(srcBmp);
		freeScreenShots(destBmp);
		// After stop, fields that draw and isOver read are null, so neither may be called again on
		// this instance.
		if (bkgBmp != null && bkgBmp != destBmp && !bkgBmp.isRecycled()) {
			bkgBmp.recycle();
		}
		shadowBmp = null;
		bkgBmp = null;
		destBmp = null;
		srcBmp = null;
		aniFX = null;
		startTime = 0;
		paint = null;
		bkg = null;
		rcDestBmp = null;
		rcSrcBmp = null;
		if (viewer != null) {
			viewer.fireAniRefreshEvent(false);
		}
		colorFilter = null;
	}

	/**
	 * Only stop sets startTime to 0; the constructor and start set it to the current time.
	 */
	public boolean isStop() {
		return startTime == 0;
	}

	/**
	 * Phased effects end by phase, effect 0 ends at once, and all others end when their duration
	 * has passed since startTime.
	 */
	public boolean isOver() {
		switch (aniFX.fxType) {
		case 0: {
			return true;
		} 
		case 11: {
			return draw_phase == 2;
		}
		case 12:
		case 13: {
			return draw_phase == 3;
		}
		default: {
			return startTime + getAniFXDuration() < System.currentTimeMillis();
		}
		}
	}

	// 根据拖拽点，计算多边形顶点坐标
	Point[] getPolygonPoints(int x, int width, int height) {
		// 倾斜角（度）最小45度，随翻页距离增加倾斜，到右下角时达到最大90度
		int angle = ((45 * x) / width + 45);
		// The angle grows from 45 toward 90 degrees as more of the page is folded, using integer
		// math. For width 1000 and x 500: 45*500/1000 is 22, so the angle is 67 and tan is about
		// 2.356.
		float radian = (float) (angle * PI / 180);
		double tanvalue = Math.tan(radian);
		// Continuing the example, h = 1177. With height 1600, h fits, so the flap is a triangle p1
		// = (500, 1600), p2 ≈ (153, 1241) and (1000, 423).
		int h = (int) (x * tanvalue);// 多边形第2个顶点到拖拽点距离
		Point p1 = new Point(width - x, height);
		Point p2 = getNewPoint(p1, 360 - 2 * angle, x);
		Point[] pts = null;
		// A fold line that would cross the top edge gives a four-point flap instead, whose last
		// point lies on the top edge at width minus len.
		if (h <= height) { // 第2个点在下边界之上，按三角形处理
			pts = new Point[] { p1, p2, new Point(width, height - h) };
		} else { // 第3点必在右上角
			// y方向越过下边界的量
			int y = h - height;
			int len = (int) (y / tanvalue);// y越过下边界在x方向的量
			Point p = new Point(width, height - h);
			int angle3 = (90 - angle) * 2 + 90;// 第2次翻转角
			pts = new Point[] { p1, p2, getNewPoint(p, angle3, y), new Point(width - len, 0) };
		}
		return pts;
	}

	/**
	 * Moves radius pixels from srcPt at the given angle in degrees; with y pointing down, a
	 * negative sine moves up. Offsets are truncated toward zero.
	 */
	private Point getNewPoint(Point srcPt, int angle, int radius) {
		float radian = (float) (angle * PI / 180);
		float xMargin = (float) (radius * Math.cos(radian));
		float yMargin = (float) (radius * Math.sin(radian));
		return new Point(srcPt.x + (int) xMargin, srcPt.y + (int) yMargin);
	}

	/**
	 * Flip effects last at least 500 ms and the fade or zoom effects at least 400 ms; the other
	 * effects use fxDuration as given.
	 */
	private int getAniFXDuration() {
		int i = 400;
		switch (aniFX.fxType) {
		case 8:
		case 7:
			i = aniFX.fxDuration > 500 ? aniFX.fxDuration : 500;
			break;
		case 9:
		case 10:
			i = aniFX.fxDuration > 400 ? aniFX.fxDuration: 400;
			break;
		case 12:
		case 13:
			// Each of the three phases of effects 12 and 13 gets half the configured time, or 250
			// ms if it is 500 or less. Given 1200, each phase lasts 600 ms, 1800 ms in all.
			i = aniFX.fxDuration > 500 ? (aniFX.fxDuration/2) : 250;
			break;
		default:
			i = aniFX.fxDuration;
			break;
		}
		return i;
	}

	/**
	 * Flip effects use a linear curve so the fold follows the clock evenly; every other effect
	 * eases in and out.
	 */
	private void createInterpolator(AnimationFX fx) {
		switch (fx.fxType) {
		case 7:
		case 8:
			interpolator = new LinearInterpolator();
			break;
		default:
			interpolator = new AccelerateDecelerateInterpolator();
			break;
		}
	}
}
