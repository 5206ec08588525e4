/*
 * Holds one scroll setting as a mode code plus a wait time and a pixel step, and answers questions
 * about which kind of scrolling it is. Each setter writes all three fields together, so a mode
 * never keeps the wait or step of the previous one. The query methods group the codes: everything
 * except normal and drag-page counts as automatic scrolling, and drop and pixel are the automatic
 * modes that move by pixels.
 */
package com.torsaza.framework.model.viewer.config;

/** 滚屏模式类，用于综合记录滚屏的设定，计算得出相关的参数。 */
public final class ScrollMode implements Cloneable {
	/**
	 * Mode codes stored in scrollMode; the byte constants widen to int on assignment and
	 * comparison.
	 */
	public static final byte SM_Normal = 0;
	public static final byte SM_ScrollPixel = 1;
	public static final byte SM_ScrollLine = 2;
	public static final byte SM_ScrollPage = 3;
	public static final byte SM_ScrollDrop = 4;
	public static final byte SM_DragPage = 5;

	/**
	 * One of the SM_ codes; the line, page, normal and drag setters always leave scrollPixels at
	 * 0.
	 */
	public int scrollMode;
	public int waitTime;
	public int scrollPixels;

	/**
	 * A new instance starts in pixel mode with wait 1 and step 1.
	 */
	public ScrollMode() {
		setScrollPixelMode();
	}

	public ScrollMode(ScrollMode src) {
		init(src);
	}

	/**
	 * Shallow copy is a full copy here because all three fields are primitives; the catch cannot
	 * run since the class implements Cloneable.
	 */
	public Object clone() {
		Object o = null;

		try {
			o = super.clone();
		}
		catch (CloneNotSupportedException e) {
		}

		return o;
	}

	public void init(ScrollMode src) {
		scrollMode = src.scrollMode;
		waitTime = src.waitTime;
		scrollPixels = src.scrollPixels;
	}

	public void setNormalMode() {
		scrollMode = SM_Normal;
		waitTime = 0;
		scrollPixels = 0;
	}

	public void setScrollDropMode() {
		setScrollDropMode(3, 2);
	}

	public void setScrollDropMode(int wait, int pixels) {
		scrollMode = SM_ScrollDrop;
		waitTime = wait;
		scrollPixels = pixels;
	}

	public void setScrollPixelMode() {
		setScrollPixelMode(1, 1);
	}

	public void setScrollPixelMode(int wait, int pixels) {
		scrollMode = SM_ScrollPixel;
		waitTime = wait;
		scrollPixels = pixels;
	}

	public void setScrollLineMode() {
		setScrollLineMode(30);
	}

	public void setScrollLineMode(int wait) {
		scrollMode = SM_ScrollLine;
		waitTime = wait;
		scrollPixels = 0;
	}

	public void setScrollPageMode() {
		setScrollPageMode(200);
	}

	public void setScrollPageMode(int wait) {
		scrollMode = SM_ScrollPage;
		waitTime = wait;
		scrollPixels = 0;
	}

	public void setDragPageMode() {
		scrollMode = SM_DragPage;
		waitTime = 0;
		scrollPixels = 0;
	}

	/**
	 * True for any code other than normal and drag-page, so with the six codes that means pixel,
	 * line, page or drop.
	 */
	public boolean isAutoScrollMode() {
		return scrollMode != SM_Normal && scrollMode != SM_DragPage;
	}

	public boolean isAutoScrollPixelMode() {
		return scrollMode == SM_ScrollDrop || scrollMode == SM_ScrollPixel;
	}

	public boolean isNormalMode() {
		return scrollMode == SM_Normal;
	}

	/**
	 * Groups pixel scrolling with drag paging, the two modes whose row offset TextNormalSetting
	 * reports.
	 */
	public boolean isDragOrPixelMode() {
		return scrollMode == SM_ScrollPixel || scrollMode == SM_DragPage;
	}

	public boolean isScrollDropMode() {
		return scrollMode == SM_ScrollDrop;
	}

	public boolean isScrollPixelMode() {
		return scrollMode == SM_ScrollPixel;
	}

	public boolean isScrollLineMode() {
		return scrollMode == SM_ScrollLine;
	}

	public boolean isScrollPageMode() {
		return scrollMode == SM_ScrollPage;
	}

	public boolean isDragPageMode() {
		return scrollMode == SM_DragPage;
	}
}
