package cyvazo.photo.android.app.addquick;

import android.content.Context;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public final class AppConfig {

    private AppConfig() {
    }

    /**
     * -10 when the stored ad state has ads off, 10 for personalized ads, 0 for non-personalized
     * ads (the answer was non-personalized or no answer was given).
     */
    public static int getAdConsentLevel(Context context) {
        if (AdSettings.isAdFree(context) || !AdSettings.isAdShown(context)) {
            return -10;
        }
        return ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.PERSONALIZED ? 10 : 0;
    }
}
