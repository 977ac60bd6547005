/*
 * Robolectric tests for the start screen APrepare: the storage permission prompt and its deny
 * panels, the Back key, images handed in by share or view intents, the consent form and its effect
 * on AppConfig's ad level, and remote config defaults reaching AdSettings. Helpers launch the
 * screen and run the main looper past the delayed start task, answer the last permission request,
 * and read which screen was started next.
 */
package cyvazo.photo.android.app.addquick;

import static cyvazo.photo.android.app.addquick.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class APrepareTest {

    /**
     * The permission each answer expects as the first one requested.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private static APrepare launch(Intent intent) {
        ActivityController<APrepare> controller = Robolectric.buildActivity(APrepare.class, intent).setup();
        // Five seconds of main-looper time let the 4 s delayed start task run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return controller.get();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static void answer(APrepare activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        if (granted) {
            // Granting in the shadow application makes later permission checks pass, not just this
            // result callback.
            shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private static String nextScreen(Activity activity) {
        // Drains the started intents, skipping those without a component, and returns the first
        // explicit screen's short name, such as ".ATop"; null when none was started.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                return next.getComponent().getShortClassName();
            }
        }
        return null;
    }

    @Test
    public void launchedAloneItAsksForStorageAndOpensTheTopScreenWhenGranted() {
        APrepare activity = launch(launcher());
        answer(activity, true);
        assertEquals(".ATop", nextScreen(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedWithRationaleShowsTheDenyPanelWhoseBackAsksAgainAndFinishEnds() {
        APrepare activity = launch(launcher());
        // With a rationale due, a denial shows the deny panel rather than the ever-deny panel.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        answer(activity, false);
        View panel = activity.findViewById(R.id.permission_deny_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Discards one started intent so the check after Finish sees only what follows it.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.permission_back_btn).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        answer(activity, false);
        assertEquals(View.VISIBLE, panel.getVisibility());

        activity.findViewById(R.id.permission_finish_btn).performClick();
        assertTrue(activity.isFinishing());
        assertNull(nextScreen(activity));
    }

    @Test
    public void deniedForGoodOpensSettingsAndTheReturnChecksAgain() {
        APrepare activity = launch(launcher());
        // No rationale is set here, so the denial counts as permanent and the ever-deny panel
        // shows.
        answer(activity, false);
        View panel = activity.findViewById(R.id.permission_ever_deny_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());

        activity.findViewById(R.id.permission_setting_btn).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getData().toString());

        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Even a cancelled result from the settings screen makes APrepare check again; the
        // permission granted above lets it move on.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(".ATop", nextScreen(activity));
    }

    @Test
    public void theBackKeyFinishesAndTheDelayedTaskThenMovesNowhere() {
        // No idling before Back, so the delayed task first runs after the activity is finishing
        // and must start nothing.
        APrepare activity = Robolectric.buildActivity(APrepare.class, launcher()).setup().get();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(nextScreen(activity));
    }

    @Test
    public void aSharedOrViewedImageIsStoredAndOpensTheCropScreen() {
        // Granted up front so no permission prompt holds the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Uri shared = Uri.parse("content://media/external/images/media/7");
        APrepare sent = launch(new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, shared));
        assertEquals(".ACrop", nextScreen(sent));
        assertEquals(shared.toString(), prefs().getString(sent.getString(R.string.set_img_uri), null));

        Uri viewed = Uri.parse("content://media/external/images/media/8");
        APrepare opened = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(viewed, "image/*"));
        assertEquals(".ACrop", nextScreen(opened));
        assertEquals(viewed.toString(), prefs().getString(opened.getString(R.string.set_img_uri), null));
    }

    @Test
    public void inTheEeaTheConsentFormHoldsTheStartAndItsAnswerDecidesTheAdLevel() {
        // The test expects a German default locale to bring up the consent form.
        Locale.setDefault(Locale.GERMANY);
        APrepare activity = launch(launcher());
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // The form is a dialog with three choices; item 0 gives PERSONALIZED and so level 10.
        assertEquals(3, form.getListView().getAdapter().getCount());
        // No permission is requested while the form is open.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(form).clickOnItem(0);
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
        assertEquals(10, AppConfig.getAdConsentLevel(activity));
        answer(activity, true);
        assertEquals(".ATop", nextScreen(activity));
    }

    @Test
    public void consentBranches() {
        // Outside the EEA no form shows and no answer is stored: non-personalized.
        APrepare activity = launch(launcher());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, AppConfig.getAdConsentLevel(activity));

        // A status given earlier is kept, in the EEA too.
        Locale.setDefault(Locale.FRANCE);
        // ConsentInformation and the default preferences are shared across instances, so the first
        // activity can still read the level after the later launches.
        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        launch(launcher());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, AppConfig.getAdConsentLevel(activity));

        // Preferring "ad free" is no purchase.
        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.UNKNOWN);
        launch(launcher());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertFalse(AdSettings.isAdFree(activity));
        assertEquals(0, AppConfig.getAdConsentLevel(activity));

        // Only a stored ad-free state turns ads off.
        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
        // Writes AdSettings' ad_free key directly; ad free then wins over a personalized answer.
        prefs().edit().putBoolean("ad_free", true).commit();
        assertEquals(-10, AppConfig.getAdConsentLevel(activity));
    }

    @Test
    public void aFailedConsentUpdateResolvesConsentAndStartsTheFlow() {
        // create() alone, without idling, so the listener call below is what resolves consent.
        APrepare activity = Robolectric.buildActivity(APrepare.class, launcher()).create().get();
        new PrepareConsentInfoListener(activity).onFailedToUpdateConsentInfo("offline");
        assertTrue(activity.consentResolved);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void remoteConfigDefaultsReachAdSettingsAfterTheFailedFetch() {
        launch(launcher());
        // The test takes the fetch to fail here; these are the values it expects under AdSettings'
        // keys.
        assertTrue(prefs().getBoolean("ad_amazon_supported_area", false));
        assertEquals(3600, prefs().getLong("ad_admob_outlier_interval_time", 0));
        assertEquals(600, prefs().getLong("ad_admob_judgment_interval_time", 0));
    }
}
