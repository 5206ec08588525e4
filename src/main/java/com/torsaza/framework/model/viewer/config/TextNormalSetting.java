/*
 * Keeps the general reading options and the two scroll states: settingScrollMode is the mode the
 * user picked, and curScrollMode is the mode actually running. startScroll copies the chosen mode
 * into the current one, and stopScroll returns to normal mode. The mode setters here change only
 * the current mode, and each one also resets the row offset and clears the pause flag. Queries are
 * forwarded to curScrollMode, and clone and init copy both ScrollMode objects instead of sharing
 * them.
 */
package com.torsaza.framework.model.viewer.config;

/** 常规阅读设定类，用于记录滚屏、搜索等设定。 */
public class TextNormalSetting implements Cloneable {
	/* 用户设定的翻屏模式 */
	public ScrollMode settingScrollMode;
	/* 当前的翻屏模式 */
	public ScrollMode curScrollMode;
	/* 向下滚屏时行的偏移 */
	public int curRowOffset;
	/* 是否暂时停止翻屏 ,默认false*/
	public boolean isBlock;
	/* 是否从头开始搜索,默认true */
	public boolean isSearchFromBegin;
	/* 是否保存上次阅读最后一行,默认false */
	public boolean saveLastLine;
	/* 全屏时显示相关信息,默认true */
	public boolean showInfoInFullScreen;
	/* 当阅读一本书最后自动打开下一篇文章 ,默认false*/
	public boolean autoNextFile;
	
	/**
	 * Both ScrollMode objects must exist before setDefault, because it calls into curScrollMode.
	 */
	public TextNormalSetting() {
		settingScrollMode = new ScrollMode();
		curScrollMode = new ScrollMode();

		setDefault();
	}
	
	/**
	 * super.clone would share the two ScrollMode objects, so the copy gets its own instances
	 * filled from this one.
	 */
	public Object clone() {
		Object o = null;

		try {
			o = super.clone();
			TextNormalSetting t = (TextNormalSetting) o;
			t.settingScrollMode = new ScrollMode();
			t.settingScrollMode.init(settingScrollMode);
			t.curScrollMode = new ScrollMode();
			t.curScrollMode.init(curScrollMode);
		}
		catch (CloneNotSupportedException e) {
		}

		return o;
	}
	
	/**
	 * settingScrollMode is not reset here and keeps its own value, pixel mode for a new instance.
	 */
	public void setDefault() {
		isSearchFromBegin = true;
		enableSaveLastLine(false);
		autoNextFile = false;
		
		/* scroll item */
		curScrollMode.setNormalMode();
		isBlock = false;
		showInfoInFullScreen = true;
		curRowOffset = 0;
	}
	
	public void init(TextNormalSetting t) {
		settingScrollMode.init(t.settingScrollMode);
		curScrollMode.init(t.curScrollMode);
		curRowOffset = t.curRowOffset;
		isBlock = t.isBlock;
		isSearchFromBegin = t.isSearchFromBegin;
		saveLastLine = t.saveLastLine;
		showInfoInFullScreen = t.showInfoInFullScreen;

		autoNextFile = t.autoNextFile;
	}
	
	/**
	 * Switching mode restarts scrolling from row offset 0 and unpaused, so leftover state from the
	 * old mode does not carry over.
	 */
	public void setNormalMode() {
		curScrollMode.setNormalMode();
		curRowOffset = 0;
		isBlock = false;
	}

	public void setScrollDropMode() {
		setScrollDropMode(1, 1);
	}

	public void setScrollDropMode(int wait, int pixels) {
		curScrollMode.setScrollDropMode();
		curRowOffset = 0;
		isBlock = false;
	}

	public void setScrollPixelMode() {
		setScrollPixelMode(1, 1);
	}

	public void setScrollPixelMode(int wait, int pixels) {
		curScrollMode.setScrollPixelMode();
		curRowOffset = 0;
		isBlock = false;
	}

	public void setScrollLineMode() {
		setScrollLineMode(30);
	}

	public void setScrollLineMode(int wait) {
		curScrollMode.setScrollLineMode();
		curRowOffset = 0;
		isBlock = false;
	}

	public void setScrollPageMode() {
		setScrollPageMode(200);
	}

	public void setScrollPageMode(int wait) {
		curScrollMode.setScrollPageMode();
		curRowOffset = 0;
		isBlock = false;
	}
	
	public void setDragPageMode() {
		curScrollMode.setDragPageMode();
		curRowOffset = 0;
		isBlock = false;
	}

	public boolean isAutoScrollMode() {
		return curScrollMode.isAutoScrollMode();
	}

	public boolean isNormalMode() {
		return curScrollMode.isNormalMode();
	}

	public boolean isScrollDropMode() {
		return curScrollMode.isScrollDropMode();
	}

	public boolean isDragOrPixelMode() {
		return curScrollMode.isDragOrPixelMode();
	}

	public boolean isAutoScrollPixelMode() {
		return curScrollMode.isAutoScrollPixelMode();
	}

	public boolean isScrollPixelMode() {
		return curScrollMode.isScrollPixelMode();
	}

	public boolean isScrollLineMode() {
		return curScrollMode.isScrollLineMode();
	}

	public boolean isScrollPageMode() {
		return curScrollMode.isScrollPageMode();
	}
	
	public boolean isDragPageMode() {
		return curScrollMode.isDragPageMode();
	}

	/**
	 * The offset only counts in pixel or drag-page mode; every other mode reports 0 even if the
	 * field holds a value.
	 */
	public int getCurRowOffset() {
		return (isScrollPixelMode() || isDragPageMode()) ? curRowOffset : 0;
	}

	public void pauseScrollScreen(boolean pause) {
		isBlock = pause;
	}

	/**
	 * The pause flag is only reported during automatic scrolling; in normal or drag mode this is
	 * false whatever isBlock holds.
	 */
	public boolean isPauseScrollScreen() {
		return isAutoScrollMode() ? isBlock : false;
	}
	
	public void stopScroll() {
		setNormalMode();
	}

	/**
	 * The offset check must come before init, which overwrites the current mode; coming from
	 * drag-page mode keeps the offset, so scrolling resumes from the dragged position.
	 */
	public void startScroll() {
		if (!curScrollMode.isDragPageMode()) {
			curRowOffset = 0;
		}
		curScrollMode.init(settingScrollMode);
		isBlock = false;
	}
	
	/* save last line */
	public void enableSaveLastLine(boolean isSet) {
		saveLastLine = isSet;
	}

	public boolean isEnableSaveLastLine() {
		return saveLastLine;
	}
}
