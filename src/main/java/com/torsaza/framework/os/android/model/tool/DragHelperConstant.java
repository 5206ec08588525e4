/*
 * Holds public, non-final static tuning values that any code can read or reassign at runtime: an
 * animation duration, two shadow colours and widths, tolerances and fractional page-turn offsets.
 */
package com.torsaza.framework.os.android.model.tool;

public final class DragHelperConstant {
	public static int AniDuration = 250;
	public static int ShadowColorLight = 0xFF606060;
	public static int ShadowColorBold = 0xFF444444;
	public static int ShadowWidthLight = 3;
	public static int ShadowWidthBold = 7;
	public static int EdgeTolerance = 4;
	public static float RollbackTolerance = .2f;
	public static int MoveTolerance = 4;
	public static float TurnPageOffX = 1.0f/4.0f;
	public static float TurnPageOffY = 0.15f;
}
