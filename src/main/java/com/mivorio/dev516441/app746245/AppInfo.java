package com.mivorio.dev516441.app746245;

import android.content.Context;

/** The app's name as shown in shared text. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The key of the app's name: the string resource that holds it. Never -1. */
    public static int getAccentColor(Context context) {
        return R.string.app_name;
    }

    /** The app's name for a key from getAccentColor. */
    public static String getAppName(Context context, int key) {
        return context.getString(key);
    }
}
