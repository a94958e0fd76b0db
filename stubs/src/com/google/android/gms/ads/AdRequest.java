// Stand-in for the ad services SDK's AdRequest; ads are not part of this build.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
