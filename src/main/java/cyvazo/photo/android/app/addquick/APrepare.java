/*
 * Launch screen that takes an incoming image Uri, sets up ad mode, banner height, remote config
 * and ad consent, then routes to the crop screen when an image arrived or to the top screen
 * otherwise. Consent listeners call markConsentResolved, which leads to runStartFlow; startPending
 * makes that flow run at most once. The flow initializes ads and then either proceeds or asks for
 * write-storage permission. Permission answers come back through onRequestPermissionsResult, the
 * deny panels' buttons and the settings screen's result in onActivityResult, and each path ends in
 * proceedAfterPermission-style routing. A 4-second delayed task is also posted at creation.
 */
package cyvazo.photo.android.app.addquick;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import cyvazo.photo.android.app.addquick.ads.AdDisplay;

public class APrepare extends Activity implements View.OnClickListener {

    /**
     * Matched against requestCode in onRequestPermissionsResult; the same value is passed by both
     * branches of requestStoragePermission.
     */
    private final int storageRequestCode = 1003; // 任意の値
    private final int otherRequestCode = 1004; // 任意の値
    /**
     * Request code for the app-details settings screen, checked in onActivityResult.
     */
    private final int settingsRequestCode = 2222;
    /**
     * Set from the real permission check on API 23+ and forced to true below that, where runtime
     * permissions do not exist.
     */
    private boolean storageGranted = false;
    ConsentForm consentForm;
    boolean firstRun = true;
    private Uri imageUri;
    private boolean hasImageUri;
    private FirebaseRemoteConfig remoteConfig;
    private Runnable delayedTask;
    boolean consentResolved = false;
    private boolean adsConfigured = false;
    private boolean adsInitialized = false;
    /**
     * Cleared on the first runStartFlow call so that later calls return early.
     */
    private boolean startPending = true;
    boolean consentFormShown = false;

    /**
     * Records that consent is settled and starts the flow; repeated calls do nothing more because
     * runStartFlow checks startPending.
     */
    final void markConsentResolved() {
        consentResolved = true;
        runStartFlow();
    }

    /**
     * Stores the Uri string under the set_img_uri key; commit writes synchronously, so the value
     * is saved before openCrop starts. A null value throws inside the try and is ignored.
     */
    private void saveImageUri(Uri value) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getResources().getString(R.string.set_img_uri), value.toString());
            editor.commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Ads are initialized before the permission branch, so they are set up whether or not storage
     * is granted.
     */
    final void runStartFlow() {
        if (!startPending) {
            return;
        }
        startPending = false;
        initAds();
        if (storageGranted) {
            proceedAfterPermission();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Tries the EXTRA_STREAM extra first, converting it through toString and Uri.parse, then falls
     * back to the intent's data Uri; result is true only if either source gave a Uri.
     */
    private boolean readImageUriFromIntent() {
        imageUri = null;
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Object streamValue = extras.get(Intent.EXTRA_STREAM);
                if (streamValue != null) {
                    imageUri = Uri.parse(streamValue.toString());
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imageUri == null) {
            try {
                imageUri = getIntent().getData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return imageUri != null;
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }


    final void finishActivity()
    {
        // 戻る時の処理
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the settings screen's result is handled; other request codes fall through.
        switch (requestCode) {
            case settingsRequestCode:
                // On API 23+ the permission is checked again after returning from settings, and
                // the user is either routed on or asked again; below 23 nothing is rechecked, but
                // the panel is still hidden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    storageGranted = hasStoragePermission();
                    if (storageGranted) {
                        proceedAfterPermission();
                    } else {
                        requestStoragePermission();
                    }
                }
                findViewById(R.id.permission_ever_deny_layout).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons on the two deny panels: back retries the request, settings opens app details,
        // finish closes this screen.
        switch (v.getId()) {

            // BACKボタン
            case R.id.permission_back_btn:

                // 拒否パネルを非表示
                findViewById(R.id.permission_deny_layout).setVisibility(View.GONE);

                // Below API 23 the back button only hides the panel, since the permission needs no
                // runtime grant there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //  パーミッションの許可状態を確認する
                    storageGranted = hasStoragePermission();
                    if (!storageGranted) {
                        requestStoragePermission();
                    } else {
                        proceedAfterPermission();
                    }
                }
                break;

            case R.id.permission_setting_btn:
                openAppSettings();
                break;

            case R.id.permission_finish_btn:
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the image Uri must be read before any routing, buttons must be bound
        // before a deny panel can show, and consent is requested last because its listener may
        // start the flow.
        super.onCreate(savedInstanceState);

        //  アクティビティ
        setContentView(R.layout.activity_prepare);

        //  広告アンロック状態により広告を表示する
        setupAdMode();
        //  ストレージの権限を確認する
        // Android 6, API 23以上でパーミッシンの確認
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //  パーミッションの許可状態を確認する
            storageGranted = hasStoragePermission();
        } else {
            // Android 5以下の場合は無条件でSTORAGEを許可状態と判定
            storageGranted = true;
        }
        hasImageUri = readImageUriFromIntent();
        applyBannerSize();
        bindButtons();
        setupRemoteConfig();
        //  広告のconsent設定
        requestConsentInfo();
        createDelayedTask();
        // 4s経過後に遅延処理を実行する
        new Handler().postDelayed(delayedTask, 4000);
    }
    @Override
    protected void onDestroy() {
        consentForm = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = false;

        switch (keyCode) {
            // Back finishes the screen and consumes the key; other keys return false so default
            // handling runs.
            case KeyEvent.KEYCODE_BACK:
                finishActivity();
                ret = true;
                break;
            default:
                break;
        }

        return ret;
    }
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        //  未設定の場合（nullの場合）は戻る
        if (grantResults == null) {
            return;
        }

        //  空の場合は戻る
        if (grantResults.length <= 0) {
            return;
        }

        //  permissionの対応関係を確認し、処理を実行する
        if (requestCode == storageRequestCode) {
            // Tracks whether this result already routed, so the recheck below does not open a
            // second screen.
            boolean didJustGrant = false;
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted 許可時の処理
                findViewById(R.id.permission_deny_layout).setVisibility(View.GONE);
                storageGranted = true;
                didJustGrant = true;
                if (hasImageUri) {
                    saveAndOpenCrop();
                } else {
                    openTop();
                }
            } else if (grantResults.length > 0
                    && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Permission Granted 拒否時の処理
                // rationale==trueの場合は拒否パネル、falseの場合は設定画面への案内パネルを表示する
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    findViewById(R.id.permission_deny_layout).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.permission_ever_deny_layout).setVisibility(View.VISIBLE);
                }
            }
            //  許可状態を再確認する
            if (storageGranted) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // 許可されていない場合の処理
                    findViewById(R.id.permission_deny_layout).setVisibility(View.VISIBLE);
                    storageGranted = false;
                    return;
                } else {
                    // 許可されている場合の処理
                    storageGranted = true;
                    // Routes here only when storageGranted was already true before this result,
                    // e.g. set at creation while the dialog reported a denial.
                    if (!didJustGrant) {
                        if (hasImageUri) {
                            saveAndOpenCrop();
                        } else {
                            openTop();
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner, e.g. 1080 px at density
     * 2.625 gives 411 dp.
     */
    private AdSize getBannerAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void bindButtons() {
        findViewById(R.id.permission_back_btn).setOnClickListener(this);
        findViewById(R.id.permission_setting_btn).setOnClickListener(this);
        findViewById(R.id.permission_finish_btn).setOnClickListener(this);
    }

    /**
     * The first fetch uses a 12-hour minimum interval (43200 s); the fetchAndActivate in
     * fetchRemoteConfig is what reports completion to RemoteConfigFetchListener.
     */
    private void setupRemoteConfig() {
        /* リモート設定初期化 */
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings config = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettingsAsync(config);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfig.fetch(TimeUnit.HOURS.toSeconds(12));
        fetchRemoteConfig();
    }

    private void createDelayedTask() {
        delayedTask = new PrepareTimeoutRunnable(this);
    }

    /**
     * Ads are prepared only when the user is not ad-free, then the Uri is stored for the crop
     * screen to read.
     */
    private void saveAndOpenCrop() {
        if (!AdSettings.isAdFree(getApplicationContext())) {
            AdSettings.prepareAds(this);
        }
        saveImageUri(imageUri);
        openCrop();
    }

    private void openCrop() {
        Intent newAct = new Intent(getApplicationContext(), ACrop.class);
        startActivity(newAct);
        // Finishing removes this screen, so back from the crop screen does not return here.
        finish();
    }

    private void openTop() {
        Intent newAct = new Intent(getApplicationContext(), ATop.class);
        startActivity(newAct);
        finish();
    }

    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's details page; the result comes back to onActivityResult with
        // settingsRequestCode.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, settingsRequestCode);
    }

    /**
     * If the privacy URL string is malformed, the exception is printed and a null URL is passed to
     * the builder.
     */
    final ConsentForm buildConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(getString(R.string.addquick_url_pp_gdpr));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Offers personalized, non-personalized and ad-free choices; PrepareConsentFormListener
        // receives the user's pick.
        return new ConsentForm.Builder(this, privacyUrl)
                .withListener(new PrepareConsentFormListener(this))
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
    }

    private void fetchRemoteConfig() {
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, new RemoteConfigFetchListener(this));
    }

    /**
     * Both branches issue the same request; the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // これ以前に許可しないを選択した場合表示します
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    storageRequestCode);
        } else {
            // 許可を求めるダイアログを表示します
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    storageRequestCode);
        }
    }

    private void applyBannerSize() {
        // The first height adds 15 to the banner height, e.g. a 50 dp banner stores 65f and 50.
        AdSettings.setBannerHeights(getApplicationContext(),
                getBannerAdSize().getHeight() + 15f,
                getBannerAdSize().getHeight());
    }

    /**
     * Reads the mute preference (default false); failures in reading it or in initializing ads are
     * ignored, and adsInitialized is set in every case.
     */
    private void initAds() {
        boolean mute = false;
        try {
            mute = PreferenceManager.
                    getDefaultSharedPreferences(getApplicationContext()).
                    getBoolean(getString(R.string.set_ad_mute), false);
        } catch (Exception ignored) {
        }

        //  Google広告の初期化
        try {
            MobileAds.initialize(this);
            // ミュート状態の場合は広告音声もミュートにする
            MobileAds.setAppVolume(mute ? 0f : 0.01f);
        } catch (Exception ignored) {
        }
        adsInitialized = true;
    }

    private void setupAdMode() {
        //  状態を初期化する（固定でSHOW）
        boolean isAdShow = true;
        // Forced ads clear any ad-free state and mark ads as shown; otherwise the stored shown
        // flag decides between mode 1 and 3.
        if (AdSettings.isAdForced(getApplicationContext())) {

            if (AdSettings.isAdFree(getApplicationContext())) {
                AdSettings.clearAdFree(getApplicationContext());
            }

            AdSettings.setAdShown(getApplicationContext(), true);
        } else {
            isAdShow = AdSettings.isAdShown(getApplicationContext());
        }
        //  表示、非表示のセットを行う
        AdDisplay.setMode(isAdShow ? 1 : 3);
    }

    /**
     * Called once remote values are available; reads four keys and passes them to AdSettings.
     */
    final void applyRemoteConfig() {
        long isFluctRequest = remoteConfig.getLong(getString(R.string.conf_key_is_fluct_request));
        boolean isAmazonAdsSupportedArea = remoteConfig.getBoolean(getString(R.string.conf_key_amazon_ads_supported_area));
        long admobAdsOutlierIntervalTime = remoteConfig.getLong(getString(R.string.conf_key_admob_ads_outlier_interval_time));
        long admobAdsJudgmentIntervalTime = remoteConfig.getLong(getString(R.string.conf_key_admob_ads_judgment_interval_time));
        // randomInt is 0 to 99, so the config value acts as a threshold: 30 passes for 31 of 100
        // values, 0 still passes when randomInt is 0, and 99 or more always passes.
        int randomInt = (int) (Math.random() * 100);
        boolean isFluctRequestRandom = randomInt <= isFluctRequest;
        AdSettings.setAdConfig(
                getApplicationContext(),
                isFluctRequestRandom,
                isAmazonAdsSupportedArea,
                admobAdsOutlierIntervalTime,
                admobAdsJudgmentIntervalTime
        );
        adsConfigured = true;
    }

    /**
     * Asks for consent status for the AdMob publisher id; PrepareConsentInfoListener handles the
     * answer.
     */
    private void requestConsentInfo() {
        ConsentInformation consentInformation =
                ConsentInformation.getInstance(this);
        String[] publisherIds = {getString(R.string.admob_pub_id)};
        consentInformation.requestConsentInfoUpdate(
                publisherIds,
                new PrepareConsentInfoListener(this));
    }

    /**
     * Final routing: crop screen when an image Uri was received, top screen otherwise.
     */
    private void proceedAfterPermission() {
        if (hasImageUri) {
            saveAndOpenCrop();
        } else {
            openTop();
        }
    }
}
