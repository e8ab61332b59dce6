package com.mivorio.dev516441.app746245;

import android.content.Context;

/** The app's name as shown in shared text. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The id of the string resource that holds the app's name. Never -1. */
    public static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    /** The app's name for an id from getAppNameId. */
    public static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
