/*
 * Reads and writes the app's ad state as keys in the default shared preferences, through static
 * methods that need only a Context. Writes use apply, so they reach memory at once and storage
 * later; a missing key reads as its default.
 */
package cyvazo.photo.android.app.addquick;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;

/**
 * The stored ad state, kept in the default shared preferences. Ad free is set only by a purchase,
 * which this app does not hold.
 */
public final class AdSettings {

    /**
     * Preference keys; code that writes these names directly, such as the tests, must match them.
     */
    private static final String AD_FREE = "ad_free";
    private static final String AD_FORCED = "ad_forced";
    private static final String AD_SHOWN = "ad_shown";
    private static final String BANNER_SPACE = "ad_banner_space";
    private static final String BANNER_HEIGHT = "ad_banner_height";
    private static final String FLUCT_REQUEST = "ad_fluct_request";
    private static final String AMAZON_AREA = "ad_amazon_supported_area";
    private static final String OUTLIER_INTERVAL = "ad_admob_outlier_interval_time";
    private static final String JUDGMENT_INTERVAL = "ad_admob_judgment_interval_time";

    private AdSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isAdFree(Context context) {
        return prefs(context).getBoolean(AD_FREE, false);
    }

    public static void clearAdFree(Context context) {
        // Removing the key returns isAdFree to its default, false.
        prefs(context).edit().remove(AD_FREE).apply();
    }

    public static boolean isAdForced(Context context) {
        return prefs(context).getBoolean(AD_FORCED, false);
    }

    public static boolean isAdShown(Context context) {
        // Defaults to true: ads count as shown until setAdShown(false) is stored.
        return prefs(context).getBoolean(AD_SHOWN, true);
    }

    public static void setAdShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(AD_SHOWN, shown).apply();
    }

    /** The space the banner takes (its height and a margin) and its bare height, both in dp. */
    public static void setBannerHeights(Context context, float space, float height) {
        prefs(context).edit().putFloat(BANNER_SPACE, space).putFloat(BANNER_HEIGHT, height).apply();
    }

    public static float getBannerSpace(Context context) {
        // 0 when no heights were stored, so no space is reserved for a banner.
        return prefs(context).getFloat(BANNER_SPACE, 0f);
    }

    /**
     * Stores the four ad options in one edit, so they are applied together.
     */
    public static void setAdConfig(Context context, boolean fluctRequest, boolean amazonSupportedArea,
                                   long outlierIntervalTime, long judgmentIntervalTime) {
        prefs(context).edit()
                .putBoolean(FLUCT_REQUEST, fluctRequest)
                .putBoolean(AMAZON_AREA, amazonSupportedArea)
                .putLong(OUTLIER_INTERVAL, outlierIntervalTime)
                .putLong(JUDGMENT_INTERVAL, judgmentIntervalTime)
                .apply();
    }

    /** Starts the ad service before a screen that shows ads. */
    public static void prepareAds(Activity activity) {
        MobileAds.initialize(activity);
    }
}
