/*
 * Stand-in for Google Mobile Ads: there is no ad server, so loadAd marks the ad loaded and show()
 * closes it at once through the listener's onAdClosed.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private AdRequest request;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    public boolean isLoaded() {
        return request != null;
    }

    public void show() {
        request = null;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
