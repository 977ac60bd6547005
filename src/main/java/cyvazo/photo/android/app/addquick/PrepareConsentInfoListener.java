package cyvazo.photo.android.app.addquick;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * A status given earlier is kept. Without one, a request in the EEA loads the consent form once;
 * anywhere else, and when the update fails, consent is resolved without an answer.
 */
final class PrepareConsentInfoListener implements ConsentInfoUpdateListener {

    private final APrepare activity;

    PrepareConsentInfoListener(APrepare activity) {
        this.activity = activity;
    }

    @Override
    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        if (consentStatus == ConsentStatus.UNKNOWN && activity.firstRun
                && ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown()) {
            activity.firstRun = false;
            activity.consentForm = activity.buildConsentForm();
            activity.consentForm.load();
        } else {
            activity.markConsentResolved();
        }
    }

    @Override
    public void onFailedToUpdateConsentInfo(String reason) {
        activity.markConsentResolved();
    }
}
