/* Stand-in for Google Mobile Ads: there is no ad service here, so nothing is started. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }

    public static void setAppVolume(float volume) {
    }
}
