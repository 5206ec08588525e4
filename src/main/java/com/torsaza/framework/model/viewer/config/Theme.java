/*
 * Gathers a complete reading theme: font, background, link and selection styles, screen
 * brightness, padding and an id. Templates 1..8 fill it from parallel tables, with 1..4 applied
 * through setPicTheme using image padding and 5..8 through setColorTheme. Template themes get id =
 * -themeNo, and only positive ids count as user themes. initDefThemePadding scales the shared
 * default paddings by screen density, and templates copy those paddings when applied, so themes
 * built earlier keep their old values. clone copies every nested object.
 */
package com.torsaza.framework.model.viewer.config;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.Rect;

/** 皮肤类，用于记录和设定最外面的设定。 */
public final class Theme implements Cloneable {
	public static final int THEME_DAYTIME_MODE = 0;
	public static final int THEME_NEIGHT_MODE = 1;
	public static final int THEME_BEGIN = 1;
	public static final int THEME_NEIGHT = 3;
	public static final int THEME_DEF = 4;
	public static final int THEME_PIC_BEGIN = 5;
	public static final int THEME_END = 8;

	/**
	 * Both tables are indexed by themeNo - THEME_BEGIN, so theme 1 uses index 0 and theme 8 uses
	 * index 7.
	 */
	private static final int[] THEME_FONT_C = { 0xFF3C3934, 0xFF525949, 0xFF453F38, 0xFF3B3833, 0xFF000000, 0xFF9C9A9C, 0xFF2B2727, 0xFF2C1B1B };
	private static final int[] THEME_BKG_C = { 1, 2, 3, 4, 0xFFF4F4F4, 0xFF313031, 0xFFDAD1BF, 0xFFFEE2D7 };
	public static final int[] BKG_IMG = { R.drawable.theme_1, R.drawable.theme_2, R.drawable.theme_3, R.drawable.theme_4 };

	/**
	 * The image and color paddings start as copies of this base and are rebuilt from it by
	 * initDefThemePadding.
	 */
	public static final Rect DEF_THEME_PADDING = new Rect(14, 6, 14, 0);
	public static final Rect DEF_IMG_THEME_PADDING = new Rect(DEF_THEME_PADDING);
	public static final Rect DEF_COLOR_THEME_PADDING = new Rect(DEF_THEME_PADDING);

	/* 字体设定 */
	public TextFont font;
	/* 背景设定 */
	public TextBackground bkg;
	/* 超级连接相关设定 */
	public HyperLinkTheme linkTheme;
	/* 选择相关样式 */
	public SelectionTheme selTheme;

	/* 屏幕亮度， -1: system def */
	public int screenLight;

	/* padding */
	public Rect padding;
	/* 用来判定主题是不是用户保存的 */
	public long id;

	/**
	 * setTextDefault applies the THEME_DEF template, so a new theme starts with id -4, not the 0
	 * set just above.
	 */
	public Theme() {
		font = new TextFont();
		bkg = new TextBackground();
		linkTheme = new HyperLinkTheme();
		selTheme = new SelectionTheme();

		screenLight = -1;
		padding = new Rect(1, 1, 1, 1);

		id = 0;

		setTextDefault();
	}

	public void setTextDefault() {
		font.setDefault();
		bkg.setTextDefault();
		linkTheme.setDefault();
		selTheme.setDefault();
		setThemeTemplate(THEME_DEF);
	}

	/**
	 * Unlike setTextDefault, this leaves padding and id untouched.
	 */
	public void setPicDefault() {
		font.setDefault();
		bkg.setPicDefault();
		linkTheme.setDefault();
		selTheme.setDefault();
	}

	/**
	 * Returns null for numbers outside 1..8 instead of a default theme.
	 */
	public static Theme getThemeTemplate(int themeNo) {
		Theme theme;

		if (themeNo >= THEME_BEGIN && themeNo <= THEME_END) {
			theme = new Theme();
			theme.setThemeTemplate(themeNo);
		}
		else {
			theme = null;
		}

		return theme;
	}

	/**
	 * Both paddings are reset from the base before scaling, so each call applies the density to
	 * the base values, not to an earlier result.
	 */
	public static void initDefThemePadding(float density) {
		DEF_IMG_THEME_PADDING.init(DEF_THEME_PADDING);
		DEF_COLOR_THEME_PADDING.init(DEF_THEME_PADDING);
		DEF_IMG_THEME_PADDING.multiply(density);
		DEF_COLOR_THEME_PADDING.multiply(density);
	}

	public void setPicTheme(int bkgImgResId, int fontColor) {
		font.color = fontColor;
		font.withShadow = false;
		bkg.setBkImageRes(bkgImgResId);
		padding.init(DEF_COLOR_THEME_PADDING);
	}

	public void setColorTheme(int bkgColor, int fontColor) {
		font.color = fontColor;
		bkg.setBkColor(bkgColor);
		padding.init(DEF_COLOR_THEME_PADDING);
	}

	/**
	 * For 1..4 the color padding set by setPicTheme is replaced by the image padding. An
	 * out-of-range number changes no style but still sets the id, e.g. 0 gives id 0 and 6 gives id
	 * -6.
	 */
	public void setThemeTemplate(int themeNo) {
		if (themeNo >= THEME_BEGIN && themeNo <= THEME_END) {
			if (themeNo >= THEME_BEGIN && themeNo < THEME_PIC_BEGIN) {
				setPicTheme(THEME_BKG_C[themeNo - THEME_BEGIN], THEME_FONT_C[themeNo - THEME_BEGIN]);
				padding.init(DEF_IMG_THEME_PADDING);
			}
			else {
				setColorTheme(THEME_BKG_C[themeNo - THEME_BEGIN], THEME_FONT_C[themeNo - THEME_BEGIN]);
			}
		}

		id = -themeNo;
	}

	/**
	 * Template ids are -themeNo and the default is 0, so only ids above zero count as user themes.
	 */
	public boolean isUserTheme() {
		return id > 0;
	}

	/**
	 * Nested styles and padding are cloned so the copy can be edited alone; returns null if any
	 * clone throws CloneNotSupportedException.
	 */
	public Object clone() {
		Theme theme;

		do {
			try {
				theme = (Theme) super.clone();
				theme.font = (TextFont) font.clone();
				theme.bkg = (TextBackground) bkg.clone();
				theme.linkTheme = (HyperLinkTheme) linkTheme.clone();
				theme.selTheme = (SelectionTheme) selTheme.clone();
				theme.padding = (Rect) padding.clone();
				theme.id = id;
			}
			catch (CloneNotSupportedException e) {
				theme = null;
				break;
			}
		} while (false);

		return theme;
	}
}
