/*
 * Stand-in for the consent SDK (com.google.ads.consent): load() reports the form loaded at once,
 * show() shows a plain dialog with the options the builder enabled and closes with the one
 * chosen, storing it in ConsentInformation.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The real SDK loads the form as a web page in a WebView, so onConsentFormLoaded arrives later or
 * gives way to onConsentFormError; here load() calls it at once, and show() opens a native
 * AlertDialog.
 */
public class ConsentForm {

    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    public void load() {
        builder.listener.onConsentFormLoaded();
    }

    public void show() {
        final List<String> labels = new ArrayList<>();
        if (builder.personalized) labels.add("Personalized ads");
        if (builder.nonPersonalized) labels.add("Non-personalized ads");
        if (builder.adFree) labels.add("Ad free");
        new AlertDialog.Builder(builder.context)
                .setTitle(builder.privacyUrl == null ? "Ads" : "Ads (" + builder.privacyUrl + ")")
                .setCancelable(false)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String label = labels.get(which);
                        ConsentStatus status = label.startsWith("Personalized") ? ConsentStatus.PERSONALIZED
                                : label.startsWith("Non") ? ConsentStatus.NON_PERSONALIZED : ConsentStatus.UNKNOWN;
                        ConsentInformation.getInstance(builder.context).setConsentStatus(status);
                        builder.listener.onConsentFormClosed(status, label.startsWith("Ad free"));
                    }
                })
                .show();
        builder.listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;
        private boolean adFree;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
