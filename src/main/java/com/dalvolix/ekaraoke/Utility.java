/*
 * Provides small static helpers for building HTTP Basic credentials, reading the app and device
 * version, and storing one boolean setting. A credential joins the email and password with a
 * colon, encodes them in Base64 without line breaks, and prefixes "Basic ". The background-video
 * flag lives in the private preferences file "app"; it is written with commit and read back with a
 * default of false.
 */
package com.dalvolix.ekaraoke;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Utility {
    /**
     * Uses the default email and password from Const, encoded the same way as createCredential.
     */
    public static String getDefaultCredential() {
        String auth = Const.DEF_EMAIL + ":" + Const.DEF_PWD;
        // getBytes uses the platform default charset, so any non-ASCII characters are encoded as
        // that charset dictates.
        return "Basic " + new String(
                Base64.encode(auth.getBytes(), Base64.NO_WRAP));
    }

    public static String createCredential(String email, String password) {
        String auth = email + ":" + password;
        return "Basic " + new String(
                Base64.encode(auth.getBytes(), Base64.NO_WRAP));
    }

    /**
     * Returns versionCode as a string at index 0 and versionName at index 1, or null if the
     * package lookup fails.
     */
    public static String[] getAppVersion(Context context) {
        try {
            PackageInfo pInfo =
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0);
            return new String[]{String.valueOf(pInfo.versionCode),
                    pInfo.versionName};
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Uses reflection to scan the public constants of Build.VERSION_CODES for one whose value
     * equals the running SDK level. If several match, the last one found wins; if none matches,
     * the name in parentheses is empty.
     */
    public static String getDeviceOsInfo() {
        Field[] fields = Build.VERSION_CODES.class.getFields();
        // the name of the version code whose value is this SDK level
        String osName = "";
        for (Field field : fields) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == Build.VERSION.SDK_INT)
                    osName = field.getName();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // The result is the release string, the matched code name in parentheses, then " - SDK: "
        // and the numeric level.
        return Build.VERSION.RELEASE + "(" + osName + ") - SDK: " + Build.VERSION.SDK_INT;
    }

    public static boolean setUseBackgroundVideoConfig(Context context, boolean isUse) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("use-bg-video", isUse);
        // commit writes synchronously and reports whether the write succeeded.
        return editor.commit();
    }

    public static Boolean getUseBackgroundVideoConfig(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean("use-bg-video", false);
    }
}
