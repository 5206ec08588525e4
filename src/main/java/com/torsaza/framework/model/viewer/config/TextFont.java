/*
 * Records the text font settings (face name, size, color, gaps, style flags, render quality) and
 * derives measurements from them. getWidth and getHeight give cell sizes for layout, and
 * needRecalcPage reports whether a change affects the fields those sizes and the face depend on.
 * changeFontSize clamps sizes to a fixed range.
 */
package com.torsaza.framework.model.viewer.config;

/** 字体设定类，用于记录字体设定和相关的参数计算。 */
public final class TextFont implements Cloneable {

	/** 字库名称 */
	public String name;
	/** 字体大小 */
	public int size;
	/** 字颜色 */
	public int color;
	/** 列间距 */
	public int colGap;
	/** 行间距 */
	public int rowGap;

	/** 防抖动 */
	public boolean isAntiFlicker;
	/** 是否加粗 */
	public boolean isBold;
	/** 是否为斜体 */
	public boolean isItalic;
	/** 是否加下划线 */
	public boolean isUnderLine;
	/** 是否有阴影文字 */
	public boolean withShadow;

	/**快速绘制*/
	public static final int RQ_Speed = 0;
	/**普通绘制 */
	public static final int RQ_Normal = 1;
	/**高质量绘制*/
	public static final int RQ_Quality = 2;

	/**绘制模式*/
	public int renderQuality;

	public TextFont() {
		setDefault();
	}

	/**
	 * A null source leaves every field unchanged.
	 */
	public void init(TextFont f) {
		if (f != null) {
			color = f.color;
			size = f.size;
			name = f.name;
			colGap = f.colGap;
			rowGap = f.rowGap;

			isUnderLine = f.isUnderLine;
			isItalic = f.isItalic;
			isBold = f.isBold;
			isAntiFlicker = f.isAntiFlicker;
			renderQuality = f.renderQuality;
			withShadow = f.withShadow;
		}
	}

	public void setDefault() {
		name = "";
		size = 18;
		color = 0xFF404040;
		colGap = 0;
		rowGap = 14;
		isAntiFlicker = false;
		isBold = false;
		isItalic = false;
		isUnderLine = false;
		withShadow = false;
		renderQuality = RQ_Quality;
	}

	/**
	 * Bold adds one pixel to the width, e.g. size 18 gives 19.
	 */
	public int getWidth() {
		return isBold ? (size + 1) : size;
	}

	/**
	 * Line height includes the row gap; the defaults give 18 + 14 = 32.
	 */
	public int getHeight() {
		return size + rowGap;
	}

	/**
	 * Only size, row gap, name (null-aware) and bold trigger a relayout; color, column gap, italic
	 * and underline do not.
	 */
	public boolean needRecalcPage(TextFont font) {
		return size != font.size || rowGap != font.rowGap || (name == null ? font.name != null : !name.equals(font.name)) || isBold != font.isBold;
	}

	public boolean isSystemFont() {
		return name == null || name.startsWith("file://") == false;
	}

	/**
	 * Clamps to the range 8..60, e.g. 72 becomes 60 and 5 becomes 8.
	 */
	public void changeFontSize(int newSize) {
		final int MIN_FONT = 8;
		final int MAX_FONT = 60;

		if (newSize < MIN_FONT) {
			newSize = MIN_FONT;
		}

		if (newSize > MAX_FONT) {
			newSize = MAX_FONT;
		}

		this.size = newSize;
	}

	/**
	 * The argument is cast directly, so it must be a TextFont; color, gaps, shadow and
	 * anti-flicker are not compared.
	 */
	public boolean equals(Object o) {
		TextFont src = (TextFont) o;
		return size == src.size && (name == null ? src.name == null : name.equals(src.name)) && isItalic == src.isItalic && renderQuality == src.renderQuality && isBold == src.isBold
				&& isUnderLine == src.isUnderLine;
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
}
