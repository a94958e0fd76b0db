// Stand-in for the ad services SDK's AdSize; ads are not part of this build.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
