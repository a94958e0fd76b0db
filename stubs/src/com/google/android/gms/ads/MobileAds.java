// Stand-in for the ad services SDK's MobileAds; ads are not part of this build.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
