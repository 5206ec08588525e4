/*
 * Holds the layout options for local text: first-line indent, blank compression, English word
 * breaking, smart line joining, vertical layout, and traditional/simplified Chinese conversion.
 * setDefault restores them all, and the constructor calls it.
 */
package com.torsaza.framework.model.viewer.config;

/** 排版设定类，用于设定和记录阅读时使用的排版设定。 */
public final class TextTypeset implements Cloneable {
	/**
	 * Values for chineseCovertMode; NONE means no conversion.
	 */
	public static final int NONE = 0;
	public static final int TRADITIONAL_CHINESE = 1;
	public static final int SIMPLIFIED_CHINESE = 2;

	/* 是否本地书籍首行自动缩进 ,默认true*/
	public boolean isFirstLineIndent;
	/* 本地书籍压缩空格数 默认0*/
	public int zipBlankCount;
	/* 本地书籍是否英文断词处理,默认true */
	public boolean isWordBreak;
	/* 本地书籍是否智能断行,默认false */
	public boolean isSmartEnter;
	/*本地文本是否使用竖式排版，默认为false */
	public boolean isVertical;
	/* 简繁转换方式,默认0不转换 */
	public int chineseCovertMode;

	public TextTypeset() {
		setDefault();
	}
	
	public Object clone() {
		Object o = null;

		try {
			o = super.clone();
		}
		catch (CloneNotSupportedException e) {
		}

		return o;
	}

	public void setDefault() {
		isFirstLineIndent = true;
		zipBlankCount = 0;
		isWordBreak = true;
		isSmartEnter = false;
		
		isVertical = false;
		chineseCovertMode = NONE;
	}
}
