package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Colors and styles read from the current theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * @return the color a theme attribute such as R.attr.colorPrimary holds, 0 if unset
	 */
	public static int getThemeColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * @return the style resource a theme attribute such as R.attr.toolbar_theme points to, 0 if unset
	 */
	public static int resolveToolbarTheme(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	/**
	 * @return the context with the given style applied as its theme
	 */
	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * @return the default color of the theme's textColorPrimary
	 */
	public static int getPrimaryTextColor(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}

	/**
	 * @return the default color of the theme's textColorSecondary, or activeColor when the theme has none
	 */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
		int color = a.getColor(0, activeColor);
		a.recycle();
		return color;
	}
}
