package com.raltelio.christmassongsoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and styles read from the current theme and from the Toolbar's theme. */
public class ThemeUtils {

    /** The colour a theme attribute (e.g. R.attr.colorPrimary) names, 0 when unset. */
    public static int getThemeColor(Context context, int attrResId) {
        return getColor(context, attrResId, 0);
    }

    /** The style resource a theme attribute (e.g. R.attr.toolbar_theme) names, 0 when unset. */
    public static int getThemeResId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrResId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context as the Toolbar sees it: the theme overlay style applied over the context's theme. */
    public static Context resolveToolbarTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The Toolbar theme's accent (colorAccent), for the controls shown on the Toolbar's colour. */
    public static int getToolbarColor(Context toolbarContext) {
        return getColor(toolbarContext, R.attr.colorAccent, 0);
    }

    /** The Toolbar theme's colour for icons at rest (colorControlNormal), else fallbackColor. */
    public static int getToolbarIconColor(Context toolbarContext, int fallbackColor) {
        return getColor(toolbarContext, R.attr.colorControlNormal, fallbackColor);
    }

    private static int getColor(Context context, int attrResId, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attrResId});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
