/*
 * Lets the user pick an image and opens the editor on it. A tap starts the system content picker;
 * a successful result stores the chosen uri under set_img_uri, refreshes the stored display sizes
 * and replaces this screen with the editor.
 */
package cyvazo.photo.android.app.addquick;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * The top screen: choose a photo, then edit it.
 */
public class ATop extends Activity implements View.OnClickListener {

    /**
     * Request code that ties the picker's result back to the request made in onClick.
     */
    private final int requestGetContent = 301;

    /**
     * Stores the sizes the editor lays out with: the display width, and the picture area, which is
     * the display less the editor's menus and the banner's space.
     */
    static void storeDisplaySizes(Activity activity) {
        Resources resources = activity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Banner space is stored in dp, so it is multiplied by density. Example: a 1920 px high
        // display with a 300 px menu and a 60 dp banner space at density 3 gives 1920 - 300 - 180
        // = 1440 px; with no banner space stored that term is 0.
        int viewHeight = metrics.heightPixels
                - resources.getDimensionPixelSize(R.dimen.edit_menu_height)
                - Math.round(AdSettings.getBannerSpace(activity) * metrics.density);
        // The view width is the full display width. commit, not apply, so the values are written
        // before the next screen reads them.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt(activity.getString(R.string.set_disp_width), metrics.widthPixels)
                .putInt(activity.getString(R.string.set_view_width), metrics.widthPixels)
                .putInt(activity.getString(R.string.set_view_height), viewHeight)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atop);
        findViewById(R.id.top_select_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, requestGetContent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled choice stays here.
        if (requestCode != requestGetContent || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(getString(R.string.set_img_uri), data.getData().toString())
                .commit();
        storeDisplaySizes(this);
        startActivity(new Intent(this, AEdit.class));
        finish();
    }
}
