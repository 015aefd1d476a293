package com.raltelio.christmassongsoffline;

import android.content.Context;

/** The app's name, for texts that name the app (e.g. "Listening to <app>"). */
public class AppInfo {

    /** The string resource id of the app's label, 0 when the label is plain text. */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with that id; for 0, the app's label. */
    public static String getName(Context context, int id) {
        if (id != 0) {
            return context.getString(id);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
