/*
 * Simulates a page curl for a touch-driven reader. A press in one screen quadrant picks the corner
 * being lifted, and each finger position becomes a folded triangle (or, near the top or bottom
 * edge, a vertical strip) by intersecting the perpendicular bisector of corner and finger with the
 * page edges. begin, move and end step a status machine from Idle through Ready and Drag to Ani or
 * OnClick, and turnPage can start Ani directly. The drag methods rewrite the shared corner arrays,
 * clip paths, angle and matrix, and draw reads them to paint the pages, flap and shadows.
 */
package com.torsaza.framework.os.android.model.tool;

import static com.torsaza.framework.model.viewer.tool.ToolConstant.LONG_PRESS_TIMEOUT;
import static com.torsaza.framework.model.viewer.tool.ToolConstant.TOUCH_SLOP;
import static com.torsaza.framework.os.android.model.tool.DragHelperConstant.AniDuration;
import static com.torsaza.framework.os.android.model.tool.DragHelperConstant.EdgeTolerance;
import static com.torsaza.framework.os.android.model.tool.DragHelperConstant.RollbackTolerance;
import static com.torsaza.framework.os.android.model.tool.DragHelperConstant.ShadowColorBold;
import static com.torsaza.framework.os.android.model.tool.DragHelperConstant.ShadowColorLight;
import static com.torsaza.framework.os.android.model.tool.DragHelperConstant.ShadowWidthBold;
import static com.torsaza.framework.os.android.model.tool.DragHelperConstant.ShadowWidthLight;
import static com.torsaza.framework.os.android.model.tool.DragHelperConstant.TurnPageOffX;
import static com.torsaza.framework.os.android.model.tool.DragHelperConstant.TurnPageOffY;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * One instance holds a single gesture or animation at a time; begin refuses to start while status
 * is anything but Idle.
 */
public final class DragHelperOld {
    /**
     * begin sets the action from the anchor side: left-half presses give Action_Prev and
     * right-half presses give Action_Next. end resets it to Action_None when the page rolls back.
     */
    public static final int Action_None = 0;// 无动作
    public static final int Action_Prev = 1;// 左翻
    public static final int Action_Next = -1;// 右翻
    /**
     * Idle accepts a new begin; Ready means pressed but not yet past the click area; Drag follows
     * the finger; OnClick marks a tap on release; Ani is an animation driven by draw.
     */
    public static final int Status_Idle = 1;
    public static final int Status_Ready = 2;
    public static final int Status_Drag = 3;
    public static final int Status_OnClick = 4;
    public static final int Status_Ani = 5;
    private static final double PI = 3.141592502593994;
    /**
     * The anchor is the page corner being lifted, chosen from the press quadrant; each value
     * selects one of the four drag methods.
     */
    private static final int Anchor_LeftTop = 1;
    private static final int Anchor_RightTop = 2;
    private static final int Anchor_LeftBottom = 3;
    private static final int Anchor_RightBottom = 4;
    /**
     * Tint for the flap's back side, applied in portrait only and set once in the constructor.
     */
    private ColorMatrixColorFilter filter;
    /**
     * Maps the bitmap onto the flap: it is mirrored (portrait) or shifted (landscape), then
     * rotated by angle and moved so its mapped origin sits at corner 0.
     */
    private Matrix imgMatrix = new Matrix();
    /**
     * Region covered by the folded flap, rebuilt on every drag step.
     */
    private Path imgClipPath;
    /**
     * Region of the current page that is still flat; the flap is outside it.
     */
    private Path imgRevClipPath;
    /**
     * Non-null only while the fold is a vertical strip; drawImpl then draws straight shadows at
     * the strip's sides instead of along the triangle.
     */
    private RectF imgClipBound;
    /**
     * Start and end finger positions for the Ani status; draw interpolates between them.
     */
    private float aniFromX;
    private float aniFromY;
    private float aniToX;
    private float aniToY;
    private Interpolator aniInterpolator;
    /**
     * Press position from begin; move and end measure the click area against it, not against the
     * previous move.
     */
    private float lastX;
    private float lastY;
    private long pressTime;
    private Paint paint = new Paint();
    /**
     * Corners of the fold triangle: index 0 is the lifted corner (the finger), 1 lies on the left
     * or right page edge, and 2 lies on the top or bottom edge.
     */
    private float[] px = {-1, -1, -1};// px1,px2,px3
    private float[] py = {-1, -1, -1};// py1,py2,py3
    private int anchor = 0;
    private int action = 0;
    private int status = Status_Idle;
    /**
     * Fold tilt in degrees, used to rotate the flap image.
     */
    private float angle = 0;
    private long aniStartTime = 0;
    /**
     * Gradient stops: the outer two have zero alpha and the middle keeps the color with its alpha
     * masked by 0x80, so the band is darkest in the center.
     */
    private int[] bgShadowColors = new int[] {ShadowColorBold & 0xFFFFFF, ShadowColorBold & 0x80FFFFFF,
            ShadowColorBold & 0xFFFFFF};
    private int[] edgeShadowColors = new int[] {ShadowColorLight & 0xFFFFFF, ShadowColorLight & 0x80FFFFFF,
            ShadowColorLight & 0xFFFFFF};

    /**
     * Passing false adds 119 to the red, green and blue channels to brighten the flap; passing
     * true keeps the hues but cuts saturation to 0.2.
     */
    public DragHelperOld(boolean useImgColorMatrix) {
        ColorMatrix cm = new ColorMatrix();
        if (!useImgColorMatrix) {
            // 亮度 默认
            float bright = 119;
            cm.set(new float[] {1, 0, 0, 0, bright, 0, 1, 0, 0, bright, 0, 0, 1, 0, bright, 0, 0, 0, 1, 0});
        } else {
            cm.setSaturation(0.2f);// 低饱和度
        }
        filter = new ColorMatrixColorFilter(cm);
    }

    public boolean isIdle() {
        return status == Status_Idle;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Forces Idle and clears the action, abandoning any gesture or animation without redrawing.
     */
    public void resetStatus() {
        status = Status_Idle;
        action = 0;
    }

    public int getAction() {
        return action;
    }

    /**
     * Must run before begin for a tap to be detected: with pressTime at 0, the elapsed time in
     * inClickArea is the whole epoch time, so no release counts as a click.
     */
    public void recordPressTime() {
        pressTime = System.currentTimeMillis();
    }

    /**
     * Starts only from Idle and returns false otherwise. It records the press point, picks the
     * anchor and computes the first fold, so a later draw in Drag has geometry.
     */
    public boolean begin(float x, float y, int w, int h) {
        boolean re = false;
        if (!isIdle()) {
            return re;
        }
        action = Action_None;
        status = Status_Ready;
        lastX = x;
        lastY = y;
        // to which corner
        if (x <= w / 2) {
            anchor = y <= h / 2 ? Anchor_LeftTop : Anchor_LeftBottom;
        } else {
            anchor = y <= h / 2 ? Anchor_RightTop : Anchor_RightBottom;
        }
        // quilt action flag
        switch (anchor) {
            case Anchor_LeftTop:
            case Anchor_LeftBottom: {
                // A press in the middle third of the height (with h = 1920, y from 640 to 1280)
                // turns on lock mode. The drag methods then pin y to the top or bottom edge, so
                // the fold stays a vertical strip.
                isLockMode = y >= h / 3 && y <= h / 3 * 2;
                action = Action_Prev;
                break;
            }
            case Anchor_RightTop:
            case Anchor_RightBottom: {
                isLockMode = y >= h / 3 && y <= h / 3 * 2;
                action = Action_Next;
                break;
            }
            default:
                isLockMode = false;
                action = Action_None;
                break;
        }
        re = dragImpl(x, y, w, h);
        return re;
    }

    /**
     * In Ready, the geometry is untouched until the finger leaves the click area or the long-press
     * time passes; only then does status switch to Drag. Other statuses ignore the move and return
     * false.
     */
    public boolean move(float x, float y, int w, int h) {
        boolean re = false;
        switch (status) {
            case Status_Drag:
                re = dragImpl(x, y, w, h);
                break;
            case Status_Ready:
                if (!inClickArea(x, y, w, h)) {
                    status = Status_Drag;
                    re = dragImpl(x, y, w, h);
                }
                break;
        }
        return re;
    }

    /**
     * Returns false and changes nothing unless status is Ready or Drag. Otherwise it chooses
     * between a tap, a roll-back and a full turn, and sets up the animation that draw runs.
     */
    public boolean end(float x, float y, int w, int h) {
        // is click, restore page
        boolean onClick = false;
        switch (status) {
            case Status_Ready: {
                onClick = inClickArea(x, y, w, h);
                break;
            }
            case Status_Drag: {
                onClick = false;
                break;
            }
            default:
                return false;
        }
        // Clearing the press state means a later inClickArea call cannot match this press.
        lastX = lastY = -1;
        pressTime = 0;
        // set restore
        boolean restore = false;
        if (!onClick) {
            // A release within m * RollbackTolerance * sqrt(2) of the anchor corner rolls the page
            // back, where m is the longer side; rd holds that radius squared. With m = 1920 the
            // radius is about 2715 * RollbackTolerance.
            float m = w > h ? w : h;
            float rw = m * RollbackTolerance, rh = m * RollbackTolerance;
            float rd = rw * rw + rh * rh;
            switch (anchor) {
                case Anchor_LeftTop:
                    restore = x * x + y * y <= rd;
                    break;
                case Anchor_RightTop:
                    restore = (x - w) * (x - w) + y * y <= rd;
                    break;
                case Anchor_LeftBottom:
                    restore = x * x + (h - y) * (h - y) <= rd;
                    break;
                case Anchor_RightBottom:
                    restore = (x - w) * (x - w) + (h - y) * (h - y) <= rd;
                    break;
            }
        }
        // set ani param
        status = Status_Ani;
        aniFromX = x;
        aniFromY = y;
        aniStartTime = System.currentTimeMillis();
        aniInterpolator = new LinearInterpolator();
        // A tap goes to OnClick, which draw leaves unpainted.
        if (onClick) {
            status = Status_OnClick;
        } else if (!restore) {
            // Full turn: in landscape the finger heads for the opposite top or bottom corner. In
            // portrait it moves one page width across at the same height; for example, a
            // right-side release at x = 700 with w = 1080 ends at x = -380.
            switch (anchor) {
                case Anchor_LeftTop: {
                    if (w > h) {// Landscape
                        aniToX = w;
                        aniToY = 0;
                    } else {
                        aniToX = aniFromX + w;
                        aniToY = y;
                    }
                    break;
                }
                case Anchor_LeftBottom: {
                    if (w > h) {
                        aniToX = w;
                        aniToY = h;
                    } else {
                        aniToX = aniFromX + w;
                        aniToY = y;
                    }
                    break;
                }
                case Anchor_RightTop: {
                    if (w > h) {
                        aniToX = 0;
                        aniToY = 0;
                    } else {
                        aniToX = aniFromX - w;
                        aniToY = y;
                    }
                    break;
                }
                case Anchor_RightBottom: {
                    if (w > h) {
                        aniToX = 0;
                        aniToY = h;
                    } else {
                        aniToX = aniFromX - w;
                        aniToY = y;
                    }
                    break;
                }
            }
        } else {
            // Roll back: the action is cleared. The target is the anchor corner itself when the
            // release was within EdgeTolerance of its top or bottom edge. Otherwise it is a point
            // EdgeTolerance + 1 in from both edges, so the final frame is still drawn as a
            // triangle fold rather than a strip.
            action = Action_None;
            switch (anchor) {
                case Anchor_LeftTop: {
                    if (aniFromY <= EdgeTolerance) {// 上边
                        aniToX = 0;
                        aniToY = 0;
                    } else {
                        aniToY = aniToX = EdgeTolerance + 1;// 左边
                    }
                    break;
                }
                case Anchor_LeftBottom: {
                    if (aniFromY + EdgeTolerance <= h) {// 左边
                        aniToX = EdgeTolerance + 1;
                        aniToY = h - EdgeTolerance - 1;
                    } else {
                        aniToX = 0;
                        aniToY = h;// 下边
                    }
                    break;
                }
                case Anchor_RightTop: {
                    if (aniFromY <= EdgeTolerance) {// 上边
                        aniToX = w;
                        aniToY = 0;
                    } else {
                        aniToX = w - EdgeTolerance - 1;// 右边
                        aniToY = EdgeTolerance + 1;
                    }
                    break;
                }
                case Anchor_RightBottom: {
                    if (aniFromY + EdgeTolerance <= h) {// 右边
                        aniToX = w - EdgeTolerance - 1;
                        aniToY = h - EdgeTolerance - 1;
                    } else {
                        aniToX = w;
                        aniToY = h;// 下边
                    }
                    break;
                }
            }
        }
        return true;
    }

    /**
     * True while the point is within TOUCH_SLOP of the press point on both axes and no more than
     * LONG_PRESS_TIMEOUT has passed since recordPressTime.
     */
    private boolean inClickArea(float x, float y, int w, int h) {
        return (Math.abs(lastX - x) <= TOUCH_SLOP && Math.abs(lastY - y) <= TOUCH_SLOP
                && System.currentTimeMillis() - pressTime <= LONG_PRESS_TIMEOUT);
    }

    /**
     * Set by begin and read by all four drag methods; turnPage leaves it as the last begin set it.
     */
    private boolean isLockMode = false;

    /**
     * Starts a turn without touch, from any status, overriding whatever is in progress. It starts
     * TurnPageOff fractions in from the anchor corner and ends past the far edge: for Next, aniToX
     * = w(1 - ox) - w(ox + 1) = -2w*ox; for Prev it is w(1 + 2ox).
     */
    public void turnPage(int action, int w, int h) {
        // set ani param
        status = Status_Ani;
        aniStartTime = System.currentTimeMillis();
        aniInterpolator = new LinearInterpolator();
        this.action = action;
        switch (action) {
            case Action_Next: {
                aniFromX = w * (1 - TurnPageOffX);
                aniFromY = h * (1 - TurnPageOffY);
                aniToX = aniFromX - w * (TurnPageOffX + 1);
                // In landscape the corner ends on the bottom edge; in portrait it keeps its
                // height.
                aniToY = w > h ? h : aniFromY;
                anchor = Anchor_RightBottom;
                break;
            }
            case Action_Prev: {
                aniFromX = w * TurnPageOffX;
                aniFromY = h * TurnPageOffY;
                aniToX = aniFromX + w * (TurnPageOffX + 1);
                aniToY = w > h ? 0 : aniFromY;
                anchor = Anchor_LeftTop;
                break;
            }
        }
    }

    /**
     * Dispatches on anchor; while anchor is still 0, before any begin or turnPage, no geometry is
     * computed and false is returned.
     */
    private boolean dragImpl(float x, float y, int w, int h) {
        boolean re = false;
        switch (anchor) {
            case Anchor_LeftTop: {
                re = dragLeftTop(x, y, w, h);
                break;
            }
            case Anchor_RightTop: {
                re = dragRightTop(x, y, w, h);
                break;
            }
            case Anchor_LeftBottom: {
                re = dragLeftBottom(x, y, w, h);
                break;
            }
            case Anchor_RightBottom: {
                re = dragRightBottom(x, y, w, h);
                break;
            }
        }
        return re;
    }

    /**
     * Paints only in Drag and Ani. During Ani the progress comes from wall-clock time, so draw has
     * to keep being called until status turns Idle.
     */
    public void draw(Canvas canvas, Bitmap srcBmp, Bitmap dstBmp, int w, int h) {
        switch (status) {
            case Status_Drag:
                drawImpl(canvas, srcBmp, dstBmp, w, h);
                break;
            case Status_Ani:
                float progress = (System.currentTimeMillis() - aniStartTime) / (float) AniDuration;
                // Progress outside 0..1, including a clock that moved backwards, jumps straight to
                // the end state.
                if (progress > 1 || progress < 0) {
                    progress = 1;
                }
                progress = aniInterpolator.getInterpolation(progress);
                float curX = aniFromX + (aniToX - aniFromX) * progress;
                float curY = aniFromY + (aniToY - aniFromY) * progress;
                // Recomputes the fold for the interpolated point before painting, so each frame
                // overwrites the shared geometry.
                dragImpl(curX, curY, w, h);
                drawImpl(canvas, srcBmp, dstBmp, w, h);
                // Status returns to Idle only after the final frame is painted; action keeps its
                // value.
                if (progress >= 1) {
                    status = Status_Idle;
                }
                break;
        }
    }

    /**
     * Paints in layers: the next page over the whole view, the flap clipped to imgClipPath, the
     * flat part of the current page clipped to imgRevClipPath, then the shadows. Later layers
     * cover earlier ones, so the order matters.
     */
    private void drawImpl(Canvas canvas, Bitmap srcBmp, Bitmap dstBmp, int w, int h) {
        RectF rc = new RectF(0, 0, w, h);
        canvas.drawBitmap(dstBmp, null, rc, paint);// 绘制底层图片
        canvas.save();
        // The tint applies in portrait only; at w == h the flap uses srcBmp but without the tint.
        if (w < h) {
            paint.setColorFilter(filter);// 亮度/色彩处理
        }

        if (status == Status_Drag) {
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
        }
        canvas.clipPath(imgClipPath);
        // Portrait shows the mirrored back of the current page on the flap; landscape shows dstBmp
        // there instead.
        if (w <= h) {
            canvas.drawBitmap(srcBmp, imgMatrix, paint);// 绘制翻起部分
        } else {
            canvas.drawBitmap(dstBmp, imgMatrix, paint);
        }

        // The paint is shared across layers, so the filter must be cleared before the flat page is
        // drawn untinted.
        paint.setColorFilter(null);// 清除亮度/色彩处理
        paint.setFilterBitmap(false);
        canvas.restore();

        canvas.save();
        canvas.clipPath(imgRevClipPath);
        canvas.drawBitmap(srcBmp, null, rc, paint);
        canvas.restore();

        canvas.save();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.STROKE);

        boolean addY = anchor == Anchor_LeftTop || anchor == Anchor_LeftBottom;
        // Clipping out the flat page limits the background shadow to the flap and the revealed
        // next page.
        canvas.clipPath(imgRevClipPath, Region.Op.DIFFERENCE);
        // 底层阴影
        if (imgClipBound != null) {
            // For a strip fold, the background shadow sits on the side of the strip away from the
            // flat page (the left side for left anchors). It is skipped when it would lie within
            // half a shadow width of a screen edge.
            float x = addY ? imgClipBound.left : imgClipBound.right;
            if (x > ShadowWidthBold / 2 && x < w - ShadowWidthBold / 2)
                drawShadow(canvas, x, h, x, 0, false);
        } else {
            // For a triangle, the background shadow runs along the fold line between corners 1 and
            // 2.
            drawBgShadow(canvas);
        }
        // 边缘阴影
        canvas.clipPath(imgRevClipPath, Region.Op.REPLACE);
        if (imgClipBound != null) {
            float x = addY ? imgClipBound.right : imgClipBound.left;
            if (x > ShadowWidthLight / 2 && x < w - ShadowWidthLight / 2) {
                drawShadow(canvas, x, h, x, 0, true);
            }
        } else {
            drawShadow(canvas, px[0], py[0], px[1], py[1], true);// 角0与角1
            drawShadow(canvas, px[2], py[2], px[0], py[0], true);// 角2与角0
        }

        paint.setFilterBitmap(false);
        paint.setStrokeWidth(1f);
        paint.clearShadowLayer();
        canvas.restore();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(false);
    }

    private void drawBgShadow(Canvas canvas) {
        drawShadow(canvas, px[1], py[1], px[2], py[2], false);
    }

    /**
     * Draws a linear gradient band 2 * disX wide, centred on the segment from p1 to p2; the
     * gradient direction flips with the anchor side and with edge.
     */
    private void drawShadow(Canvas canvas, float px1, float py1, float px2, float py2, boolean edge) {
        canvas.save();
        int disX = edge ? ShadowWidthLight : ShadowWidthBold;
        // Equal x means a vertical segment, drawn as an axis-aligned rect; sort() fixes the order
        // when py1 is below py2.
        if (px1 == px2) {// 竖直的矩形
            boolean right_left = (anchor == Anchor_LeftTop || anchor == Anchor_LeftBottom);
            if (edge) {
                right_left = !right_left;
            }
            Rect r = new Rect((int) (px2 - disX), (int) py1, (int) (disX + px2), (int) py2);
            r.sort();
            GradientDrawable drawable = new GradientDrawable(right_left ? GradientDrawable.Orientation.RIGHT_LEFT
                    : GradientDrawable.Orientation.LEFT_RIGHT, edge ? edgeShadowColors : bgShadowColors);
            drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            drawable.setBounds(r);
            drawable.draw(canvas);
        } else {///斜向的矩形
            ///1.首先按照竖直方向的矩形来处理
            double disY = Math.sqrt((py1 - py2) * (py1 - py2) + (px1 - px2) * (px1 - px2));
            float rotation = (float) -Math.toDegrees(Math.atan2(px2 - px1, py2 - py1));
            /*----------下面是指从p2点开始画阴影矩形----------------*/
            boolean right_left = (anchor == Anchor_RightTop || anchor == Anchor_LeftBottom);
            Rect r = new Rect((int) (px2 - disX), (int) py2, (int) (disX + px2), (int) (py2 - disY));
            r.sort();
            GradientDrawable drawable = new GradientDrawable(right_left ? GradientDrawable.Orientation.RIGHT_LEFT
                    : GradientDrawable.Orientation.LEFT_RIGHT, edge ? edgeShadowColors : bgShadowColors);
            drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            drawable.setBounds(r);
            canvas.rotate(rotation, px2, py2);
            drawable.draw(canvas);
        }
        // Undoes the rotation so later drawing is not skewed.
        canvas.restore();
    }

    /**
     * The anchor is (0, 0). The fold line is the perpendicular bisector of that corner and the
     * finger; bx and by are where it meets the top and left edges. Example: w = 1000 and finger
     * (600, 300) give bx = 450000 / 1200 = 375 and by = 750, so the triangle is (600, 300), (0,
     * 750), (375, 0).
     */
    private boolean dragLeftTop(float x, float y, float w, float h) {
        if (isLockMode) y = 0;

        float bx = (x * x + y * y) / (2 * x);
        float by = (x * x + y * y) / (2 * y);
        // If the fold would meet the top edge past x = w, corner 0 is moved onto the circle of
        // radius w about (w, 0), and the fold passes through (w, 0). Finger (600, 1000) gives bx ≈
        // 1133, so py[0] = sqrt(840000) ≈ 916.5 and py[1] ≈ 654.7.
        if (bx > w) {
            px[0] = x;
            py[0] = (float) Math.sqrt(2 * x * w - x * x);
            px[1] = 0;
            py[1] = (x * x + py[0] * py[0]) / (2 * py[0]);
            px[2] = w;
            py[2] = 0;
        } else {
            px[0] = x;
            py[0] = y;
            px[1] = 0;
            py[1] = by;
            px[2] = bx;
            py[2] = 0;
        }
        // k is the run over the rise from corner 0 to corner 2, and angle is its arctangent in
        // degrees.
        double k = (px[2] - px[0]) / (py[2] - py[0]);
        angle = (float) (-Math.atan(k) / PI * 180);
        imgClipPath = new Path();
        // Near the top edge, or with y pinned to 0 in lock mode where by divides by zero, the fold
        // becomes a vertical strip from x/2 to x, and the triangle corners are not used for
        // clipping.
        if (y < EdgeTolerance) {
            imgClipBound = new RectF(x / 2, 0, x, h);
            imgClipPath.addRect(imgClipBound, Path.Direction.CW);
            py[0] = 0;
            angle = -90;
        } else {
            imgClipPath.moveTo(px[0], py[0]);
            imgClipPath.lineTo(px[1], py[1]);
            imgClipPath.lineTo(px[2], py[2]);
            imgClipPath.close();
            imgClipBound = null;
        }
        imgRevClipPath = new Path();
        if (y < EdgeTolerance) {
            imgRevClipPath.addRect(x, 0, w, h, Path.Direction.CW);
        } else {
            imgRevClipPath.moveTo(px[2], py[2]);
            imgRevClipPath.lineTo(px[0], py[0]);
            imgRevClipPath.lineTo(px[1], py[1]);
            imgRevClipPath.lineTo(0, h);
            imgRevClipPath.lineTo(w, h);
            imgRevClipPath.lineTo(w, 0);
            imgRevClipPath.close();
        }
        // Portrait mirrors the source horizontally so the flap shows the page's back; landscape
        // shifts dstBmp left by w instead. The rotation then aligns the bitmap with the fold, and
        // the translate places the mapped origin at corner 0.
        float[] m = new float[] {-1, 0, 0, 0, 1, 0, 0, 0, 1};
        if (w <= h) {
            imgMatrix.setValues(m);
        } else {
            imgMatrix.reset();
            imgMatrix.postTranslate(-w, 0);
        }

        imgMatrix.postRotate(90 + angle);
        imgMatrix.postTranslate(px[0], py[0]);
        return true;
    }

    /**
     * Same construction about the anchor (w, 0): bx is the top-edge point equidistant from (w, 0)
     * and the finger, and by is the matching right-edge point.
     */
    private boolean dragRightTop(float x, float y, float w, float h) {
        if (isLockMode) y = 0;
        float bx = (x * x + y * y - w * w) / (2 * (x - w));
        float by = ((w - x) * (w - x) + y * y) / 2 / y;
        // When the fold would cross the top edge left of 0, corner 0 is moved onto the circle of
        // radius w about (0, 0), and the fold passes through (0, 0); with w = 1000 and x = 600,
        // py[0] = 800.
        if (bx < 0) {
            px[0] = x;
            py[0] = (float) Math.sqrt(w * w - x * x);
            px[1] = w;
            py[1] = ((x - w) * (x - w) + py[0] * py[0]) / (2 * py[0]);
            px[2] = 0;
            py[2] = 0;
        } else {
            px[0] = x;
            py[0] = y;
            px[1] = w;
            py[1] = by;
            px[2] = bx;
            py[2] = 0;
        }
        double k = (px[2] - px[0]) / (py[2] - py[0]);
        angle = (float) -(Math.atan(k) / PI * 180);
        imgClipPath = new Path();
        // Near the top edge, the flap is the strip from x to (w + x) / 2, the flat page lies left
        // of x, and angle is fixed at 90.
        if (y < EdgeTolerance) {
            imgClipBound = new RectF(x, 0, (w + x) / 2, h);
            imgClipPath.addRect(imgClipBound, Path.Direction.CW);
            py[0] = 0;
            angle = 90;
        } else {
            imgClipPath.moveTo(px[0], py[0]);
            imgClipPath.lineTo(px[1], py[1]);
            imgClipPath.lineTo(px[2], py[2]);
            imgClipPath.close();
            imgClipBound = null;
        }

        imgRevClipPath = new Path();
        if (y < EdgeTolerance) {
            imgRevClipPath.addRect(0, 0, x, h, Path.Direction.CW);
        } else {
            imgRevClipPath.moveTo(px[2], py[2]);
            imgRevClipPath.lineTo(px[0], py[0]);
            imgRevClipPath.lineTo(px[1], py[1]);
            imgRevClipPath.lineTo(w, h);
            imgRevClipPath.lineTo(0, h);
            imgRevClipPath.lineTo(0, 0);
            imgRevClipPath.close();
        }
        // Portrait maps x to w - x, so the bitmap's top-right corner lands on the origin before
        // the rotation by angle - 90.
        float[] m = new float[] {-1, 0, w, 0, 1, 0, 0, 0, 1};
        if (w <= h) {
            imgMatrix.setValues(m);
        } else {
            imgMatrix.reset();
        }

        imgMatrix.postRotate(-90 + angle);
        imgMatrix.postTranslate(px[0], py[0]);
        return true;
    }

    /**
     * The anchor is (0, h); bx is where the fold meets the bottom edge and by where it meets the
     * left edge, both equidistant from the corner and the finger. Lock mode pins y to h.
     */
    private boolean dragLeftBottom(float x, float y, float w, float h) {
        if (isLockMode) y = h;
        float bx = (x * x + (y - h) * (y - h)) / (2 * x);
        float by = (x * x + y * y - h * h) / (2 * (y - h));
        // Clamping solves py^2 - 2h*py + (x^2 + h^2 - 2wx) = 0, the circle of radius w about (w,
        // h), and takes the smaller root, the one above the bottom edge. The discriminant is taken
        // as an absolute value, so the square root never gets a negative argument.
        if (bx > w) {
            px[0] = x;
            float a = 1;
            float b = -2 * h;
            float c = x * x + h * h - 2 * w * x;
            float abs = Math.abs(b * b - (4 * a * c));
            py[0] = (-b - (float) Math.sqrt(abs)) / 2;
            px[1] = 0;
            py[1] = (x * x + py[0] * py[0] - h * h) / (2 * (py[0] - h));
            px[2] = w;
            py[2] = h;
        } else {
            px[0] = x;
            py[0] = y;
            px[1] = 0;
            py[1] = by;
            px[2] = bx;
            py[2] = h;
        }
        double k = (px[2] - px[0]) / (py[2] - py[0]);
        angle = (float) (Math.atan(k) / PI * 180);
        imgClipPath = new Path();
        // Within EdgeTolerance of the bottom, the fold becomes the strip from x/2 to x, and corner
        // 0 is moved onto the bottom edge for the matrix.
        if (y >= h - EdgeTolerance) {
            imgClipBound = new RectF(x / 2, 0, x, h);
            imgClipPath.addRect(imgClipBound, Path.Direction.CW);
            py[0] = h;
            angle = -90;
        } else {
            imgClipPath.moveTo(px[0], py[0]);
            imgClipPath.lineTo(px[1], py[1]);
            imgClipPath.lineTo(px[2], py[2]);
            imgClipPath.close();
            imgClipBound = null;
        }

        imgRevClipPath = new Path();
        if (y >= h - EdgeTolerance) {
            imgRevClipPath.addRect(x, 0, w, h, Path.Direction.CW);
        } else {
            imgRevClipPath = new Path();
            imgRevClipPath.moveTo(px[2], py[2]);
            imgRevClipPath.lineTo(px[0], py[0]);
            imgRevClipPath.lineTo(px[1], py[1]);
            imgRevClipPath.lineTo(0, 0);
            imgRevClipPath.lineTo(w, 0);
            imgRevClipPath.lineTo(w, h);
            imgRevClipPath.close();
        }

        // Both branches move a bottom corner of the bitmap to the origin before the rotation by
        // -angle - 90: the bottom-left corner in portrait (mirrored), the bottom-right corner in
        // landscape.
        if (w <= h) {
            float[] m = new float[] {-1, 0, 0, 0, 1, -h, 0, 0, 1};
            imgMatrix.setValues(m);
        } else {
            float[] m = new float[] {1, 0, -w, 0, 1, -h, 0, 0, 1};
            imgMatrix.setValues(m);
        }

        imgMatrix.postRotate(-angle - 90);
        imgMatrix.postTranslate(px[0], py[0]);
        return true;
    }

    /**
     * The anchor is (w, h); bx lies on the bottom edge and by on the right edge. Lock mode pins y
     * to h.
     */
    private boolean dragRightBottom(float x, float y, float w, float h) {
        if (isLockMode) y = h;
        float bx = (x * x + (h - y) * (h - y) - w * w) / (2 * (x - w));
        float by = ((w - x) * (w - x) + y * y - h * h) / (2 * (y - h));
        // Clamping solves py^2 - 2h*py + (x^2 + h^2 - w^2) = 0, the circle of radius w about (0,
        // h), again taking the root above the bottom edge; py[1] is the right-edge crossing
        // written with flipped signs.
        if (bx < 0) {// p2.x < 0
            px[0] = x;
            float a = 1;
            float b = -2 * h;
            float c = x * x + h * h - w * w;
            float abs = Math.abs(b * b - (4 * a * c));
            py[0] = (-b - (float) Math.sqrt(abs)) / 2;
            px[1] = w;
            py[1] = (h * h - (w - x) * (w - x) - py[0] * py[0]) / (2 * (h - py[0]));
            px[2] = 0;
            py[2] = h;
        } else {
            px[0] = x;
            py[0] = y;
            px[1] = w;
            py[1] = by;
            px[2] = bx;
            py[2] = h;
        }
        double k = (px[2] - px[0]) / (py[2] - py[0]);
        angle = (float) (Math.atan(k) / PI * 180);

        imgClipPath = new Path();
        // Near the bottom, the flap is the strip from x to (w + x) / 2, and angle is fixed at 90.
        if (y >= h - EdgeTolerance) {
            imgClipBound = new RectF(x, 0, (w + x) / 2, h);
            imgClipPath.addRect(imgClipBound, Path.Direction.CW);
            py[0] = h;
            angle = 90;
        } else {
            imgClipPath.moveTo(px[0], py[0]);
            imgClipPath.lineTo(px[1], py[1]);
            imgClipPath.lineTo(px[2], py[2]);
            imgClipPath.close();
            imgClipBound = null;
        }

        imgRevClipPath = new Path();
        if (y >= h - EdgeTolerance) {
            imgRevClipPath.addRect(0, 0, x, h, Path.Direction.CW);
        } else {
            imgRevClipPath.moveTo(px[2], py[2]);
            imgRevClipPath.lineTo(px[0], py[0]);
            imgRevClipPath.lineTo(px[1], py[1]);
            imgRevClipPath.lineTo(w, 0);
            imgRevClipPath.lineTo(0, 0);
            imgRevClipPath.lineTo(0, h);
            imgRevClipPath.close();
        }

        // Portrait mirrors the bitmap so its bottom-right corner maps to the origin; landscape
        // only lifts it by h, which maps its bottom-left corner there.
        if (w <= h) {
            float[] m = new float[] {-1, 0, w, 0, 1, -h, 0, 0, 1};
            imgMatrix.setValues(m);
        } else {
            imgMatrix.reset();
            imgMatrix.postTranslate(0, -h);
        }

        imgMatrix.postRotate(90 - angle);
        imgMatrix.postTranslate(px[0], py[0]);
        return true;
    }
}
