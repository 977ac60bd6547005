package cyvazo.photo.android.app.addquick;

/**
 * APrepare's delayed task: after 4 s the start goes on without a consent answer, unless a consent
 * form is open, whose answer then starts it.
 */
final class PrepareTimeoutRunnable implements Runnable {

    private final APrepare activity;

    PrepareTimeoutRunnable(APrepare activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || (activity.consentFormShown && !activity.consentResolved)) {
            return;
        }
        activity.runStartFlow();
    }
}
