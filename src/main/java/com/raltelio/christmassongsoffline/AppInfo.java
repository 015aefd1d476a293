package com.raltelio.christmassongsoffline;

import android.content.Context;

/** The app's name, for texts that name the app (e.g. "Listening to <app>"). */
public class AppInfo {

    /** The string resource id of the app's label. */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with that id. */
    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
