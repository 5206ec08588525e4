/*
 * Stores what touch gestures do while reading: swipe paging and scrolling, menu display, how taps
 * split the screen, long-press mode, edge-swipe brightness and zoom, tap interval and multi-finger
 * zoom. Values are plain public fields that setDefault resets together.
 */
package com.torsaza.framework.model.viewer.config;

/** 手势设定类，用于记录和设定手势操作代表的动作。 */
public final class TextGestureSetting implements Cloneable {
	/** 点击区域的划分模式：左侧和右侧 */
	public static final int CLK_AREA_LEFT_AND_RIGHT = 0;
	/** 点击区域的划分模式：上方和下方 */
	public static final int CLK_AREA_TOP_AND_BOTTOM = 1;

	/* 从左向右滑动翻页，默认true */
	public boolean gtl2rIsTurnPage;
	/* 从上到下滑动是否滚动 ,默认true*/
	public boolean gtt2bIsAniScroll;
	/* 显示菜单，默认true */
	public boolean gtShowMenu;
	/* 点击区域划分模式,默认0 */
	public int gtclkMode;
	/* 长按操作模式,默认131 */
	public int gtlongClkMode;
	/* 左侧上下滑屏进行亮度调节，默认false */
	public boolean gtlt2lbIsAdjustBrightness;
	/* 右侧上下滑动进行阅读缩放,默认false */
	public boolean gtrt2tbIsDynaimcZoom;
	/* 点击时间间隔,默认0 */
	public int gtClickInterval;
	/* 多指缩放,默认true */
	public boolean gtMultiPtsZoom;
	
	public TextGestureSetting() {
		setDefault();
	}
	
	/**
	 * The constructor calls this, so a new instance always holds these values; 131 is kept as
	 * given.
	 */
	public void setDefault() {
		gtl2rIsTurnPage = true;
		gtt2bIsAniScroll = true;
		gtShowMenu = true;
		gtclkMode = CLK_AREA_LEFT_AND_RIGHT;
		gtlongClkMode = 131;
		gtlt2lbIsAdjustBrightness = false;
		gtrt2tbIsDynaimcZoom = false;
		gtClickInterval = 0;
		gtMultiPtsZoom = true;
	}
	
	/**
	 * Field-by-field copy; every field is a primitive, so the copy shares nothing.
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
}
