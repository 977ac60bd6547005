package cyvazo.photo.android.app.addquick;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

/**
 * Shows the loaded form and resolves consent when it closes. The form stores the answer itself;
 * preferring "ad free" there is no purchase and changes no ad state.
 */
final class PrepareConsentFormListener extends ConsentFormListener {

    private final APrepare activity;

    PrepareConsentFormListener(APrepare activity) {
        this.activity = activity;
    }

    @Override
    public void onConsentFormLoaded() {
        if (activity.consentForm != null && !activity.isFinishing()) {
            activity.consentForm.show();
        }
    }

    @Override
    public void onConsentFormOpened() {
        activity.consentFormShown = true;
    }

    @Override
    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
        activity.markConsentResolved();
    }
}
