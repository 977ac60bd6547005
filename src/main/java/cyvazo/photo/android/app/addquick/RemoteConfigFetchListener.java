package cyvazo.photo.android.app.addquick;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Whatever the fetch's outcome, the active values (the fetched ones, or the defaults) go to
 * AdSettings.
 */
final class RemoteConfigFetchListener implements OnCompleteListener<Boolean> {

    private final APrepare activity;

    RemoteConfigFetchListener(APrepare activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(@NonNull Task<Boolean> task) {
        activity.applyRemoteConfig();
    }
}
