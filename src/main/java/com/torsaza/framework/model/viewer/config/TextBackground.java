/*
 * Describes the reading background as either an ARGB color with an optional gradient fill mode or
 * an image reference. The image name holds either a file path or a resource id written as '@'
 * followed by digits, and the two getters decode only their own form. useImage decides which half
 * is active: the color and image setters switch it, and isChanged compares only the fields of the
 * active half.
 */
package com.torsaza.framework.model.viewer.config;

import com.torsaza.framework.model.file.FileSystem;

/** 背景设定类，用于记录和设定背景参数。 */
public final class TextBackground implements Cloneable {
	/**
	 * Gradient direction codes; within this class only NONE versus any other value makes a
	 * difference.
	 */
	public static final int GRADIENT_FILL_NONE = 0;
	public static final int GRADIENT_FILL_BL_TR = 1;
	public static final int GRADIENT_FILL_BR_TL = 2;
	public static final int GRADIENT_FILL_TL_BR = 3;
	public static final int GRADIENT_FILL_TR_BL = 4;
	public static final int GRADIENT_FILL_BOTTOM_TOP = 5;
	public static final int GRADIENT_FILL_TOP_BOTTOM = 6;
	public static final int GRADIENT_FILL_LEFT_RIGHT = 7;
	public static final int GRADIENT_FILL_RIGHT_LEFT = 8;

	public static final int GRADIENT_FILL_DEFAULT = GRADIENT_FILL_NONE;

	/* 是否用图片填充背景 */
	public boolean useImage;
	
	/* 背景颜色 */
	public int bkColor;
	/* 背景图片名称,如果为null表示没有背景图片 */
	public String imgName;
	/* 渐变填充模式 */
	public int bkcFillMode;

	/**
	 * Applies the text defaults; imgName is left null until an image is set.
	 */
	public TextBackground() {
		setTextDefault();
	}

	public void init(TextBackground bkg) {
		this.useImage = bkg.useImage;
		this.bkColor = bkg.bkColor;
		this.imgName = bkg.imgName;
		this.bkcFillMode = bkg.bkcFillMode;
	}

	/**
	 * Leaves imgName as it was, but clearing useImage makes the getters ignore it.
	 */
	public void setTextDefault() {
		useImage = false;
		bkColor = 0xFFC0C0C0;
		bkcFillMode = GRADIENT_FILL_NONE;
	}

	public void setPicDefault() {
		useImage = false;
		bkColor = 0xFF202420;
		bkcFillMode = GRADIENT_FILL_NONE;
	}

	/**
	 * Choosing a color turns image mode off without clearing the stored image name.
	 */
	public void setBkColor(int c) {
		bkColor = c;
		useImage = false;
	}

	public int getBkColor() {
		return bkColor;
	}

	public void setBkImage(String img) {
		imgName = img;
		useImage = true;
	}
	
	public void setBkImageRes(int resId) {
		imgName = "@" + Integer.toString(resId);
		useImage = true;
	}
	
	/**
	 * Returns -1 unless image mode is on and the name is in the '@' resource form.
	 */
	public int getBkImageRes() {
		return (useImage && imgName != null && imgName.charAt(0) == '@') ? Integer.parseInt(imgName.substring(1)) : -1;
	}

	/**
	 * Returns the path only in image mode, for names not in '@' form, and only when
	 * FileSystem.fileIsExist reports the file; otherwise null.
	 */
	public String getBkImage() {
		return (useImage && imgName != null && imgName.charAt(0) != '@' && FileSystem.fileIsExist(imgName)) ? imgName : null;
	}

	/**
	 * Second gradient stop: each RGB channel is raised by 48 and capped at 255 while alpha is
	 * kept, e.g. 0xFF102030 gives 0xFF405060, and a channel of 240 becomes 255. With no fill mode
	 * it is just bkColor.
	 */
	public int getGradientColor2() {
		int color;

		if (bkcFillMode != GRADIENT_FILL_NONE) {
			int r = (bkColor >> 16) & 0xFF;
			int g = (bkColor >> 8) & 0xFF;
			int b = bkColor & 0xFF;
			int a = bkColor & 0xFF000000;

			final int DELTA = 48;
			r += DELTA;
			g += DELTA;
			b += DELTA;

			if (r > 255)
				r = 255;
			if (g > 255)
				g = 255;
			if (b > 255)
				b = 255;

			color = a + (r << 16) + (g << 8) + b;
		}
		else {
			color = bkColor;
		}

		return color;
	}

	/**
	 * Returns true when the two differ; the do-while(false) block is exited with break on the
	 * first difference. In image mode only the names are compared, case-insensitively; in color
	 * mode only the color and fill mode are compared.
	 */
	public boolean isChanged(TextBackground src) {
		boolean ok = true;

		do {
			if (useImage != src.useImage) {
				break;
			}

			if (useImage) {
				if (imgName.compareToIgnoreCase(src.imgName) != 0) {
					break;
				}
			}
			else {
				if (bkColor != src.bkColor || bkcFillMode != src.bkcFillMode) {
					break;
				}
			}

			ok = false;
		} while (false);

		return ok;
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
