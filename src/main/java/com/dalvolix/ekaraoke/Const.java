/*
 * Gathers app-wide constants: the server base and API address, default login values that Utility
 * turns into a Basic credential, ad unit identifiers, broadcast action names, the log tag and a
 * video file name.
 */
package com.dalvolix.ekaraoke;

public class Const {
    // The song server; the system property ekaraoke.server points the app at another one
    public static final String SVR_URL = System.getProperty("ekaraoke.server", "http://203.0.113.10:8080");
    /**
     * Built once at class load from SVR_URL, so the system property must be set before Const is
     * first used for it to affect both addresses.
     */
    public static final String API_URL = SVR_URL + "/api";

    public static final String DEF_EMAIL = "app@mail.example";
    public static final String DEF_PWD = "YOUR_PASSWORD";

    public static final long DEF_UID = 1;

    public static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    public static final String FULL_AD_UNIT_ID = "YOUR_FULL_AD_UNIT_ID";

    /**
     * Actions that MainActivity's receiver listens for. The favourite action leads to onFavorite
     * calls and the download action to onDownload calls.
     */
    public static final String INTENT_FILTER_FAV = "com.dalvolix.ekaraoke.INTENT_FILTER_FAV";
    public static final String INTENT_FILTER_DWN = "com.dalvolix.ekaraoke.INTENT_FILTER_DWN";

    public static final String TAG = "eKaraoke";
    public static final String BG_VIDEO_NAME = "bg_video.mp4";
}
