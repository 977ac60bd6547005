/* Stand-in for Google Mobile Ads: what an ad reports. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
