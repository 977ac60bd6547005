/*
 * Shows a saved image, counts saves and offers sharing, rating and two ways out. onCreate parses
 * the uri passed in the intent, shows a preview at most 1024 px on its longer side, adds one to
 * the stored save count and, when the caller asks for it, shows a rating prompt; onClick sends the
 * image to other apps or finishes with a result that tells the caller where to go.
 */
package cyvazo.photo.android.app.addquick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

/**
 * The save screen: the saved image (SEND_IMAGE_URI), sharing it, and the way back. RESULT_OK sends
 * the editor to the top screen; any other result (the edit button, the Back key) goes back to
 * editing.
 */
public class ASave extends Activity implements View.OnClickListener {

    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asave);
        // The caller must pass SEND_IMAGE_URI; the same uri is used again for sharing.
        imageUri = Uri.parse(getIntent().getStringExtra("SEND_IMAGE_URI"));
        ((ImageView) findViewById(R.id.save_image)).setImageBitmap(BitmapLoader.loadBitmap(this, imageUri, 1024f));
        findViewById(R.id.save_share_btn).setOnClickListener(this);
        findViewById(R.id.save_edit_btn).setOnClickListener(this);
        findViewById(R.id.save_top_btn).setOnClickListener(this);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Adds one each time onCreate runs; commit writes before the call returns.
        pref.edit().putInt(getString(R.string.set_saved_count),
                pref.getInt(getString(R.string.set_saved_count), 0) + 1).commit();

        if (getIntent().getBooleanExtra("SEND_AKE_RATING", false)) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.ask_rating))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes stores false under set_ask_ratings, then opens the store page
                            // for this package; without an app for market uris the exception is
                            // swallowed and nothing opens.
                            pref.edit().putBoolean(getString(R.string.set_ask_ratings), false).commit();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + getPackageName())));
                            } catch (ActivityNotFoundException ignored) {
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_share_btn:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                // The receiving app gets read access to the content uri through this flag on the
                // intent.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(share);
                break;
            case R.id.save_top_btn:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.save_edit_btn:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }
}
