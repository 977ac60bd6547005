/*
 * Tests saving from the editor and the screen that follows. The editor writes a JPEG into the
 * AddQuick folder on external storage, has it scanned, and opens ASave for a result with a
 * FileProvider URI and a SEND_AKE_RATING flag; a failure shows a toast instead. ASave shows and
 * shares the picture, raises set_saved_count, may ask for a rating, and returns a result that
 * makes the editor either go on editing or go to ATop. The tests steer these paths through
 * set_saved_count, set_ask_ratings and the default locale.
 */
package cyvazo.photo.android.app.addquick;

import static cyvazo.photo.android.app.addquick.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    /**
     * URIs built here with this authority are compared with the ones the app puts into its extras.
     */
    private static final String AUTHORITY = "cyvazo.photo.android.app.addquick.provider";

    /**
     * The 200 by 100 picture gives a 2:1 ratio that the saved size keeps.
     */
    private static AEdit editPhoto() throws Exception {
        storeImage(writeImage("photo.png", 200, 100));
        return startEditor(new Intent());
    }

    private static Intent save(AEdit editor) {
        click(editor, R.id.m_img_save);
        // If the save opens no screen, the lookup returns null and dereferencing it fails the
        // test.
        return shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "AddQuick");
    }

    @Test
    public void aSaveWritesTheEditedPictureAsJpegAndTheSaveScreenOpensAfterTheInterstitial() throws Exception {
        AEdit editor = editPhoto();
        // Chooses the photo tool and flips it horizontally, so the blue right half of the picture
        // moves to the left.
        click(editor, R.id.m_img_photo);
        click(editor, R.id.move_btn_flip_h);
        Intent saved = save(editor);

        File[] files = folder().listFiles();
        assertEquals(1, files.length);
        // The name is AddQuick_ followed by a capital and two lower-case letters, six digits, an
        // underscore, six more digits and .jpg.
        assertTrue(files[0].getName().matches("AddQuick_[A-Z][a-z]{2}\\d{6}_\\d{6}\\.jpg"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
        Bitmap jpeg = BitmapFactory.decodeFile(files[0].getPath());
        // 728 by 364 keeps the 2:1 ratio of the 200 by 100 source.
        assertEquals(728, jpeg.getWidth());
        assertEquals(364, jpeg.getHeight());
        // Column 60 of 728 lies near source column 16; mirrored, that is about column 183, an even
        // band in the right half, so it is blue. Row 250 lies below the green top quarter, which
        // ends at row 91.
        int left = jpeg.getPixel(60, 250);
        assertTrue(Color.blue(left) > Color.red(left) + 50);

        assertEquals(ASave.class.getName(), saved.getComponent().getClassName());
        assertEquals(FileProvider.getUriForFile(editor, AUTHORITY, files[0]).toString(),
                saved.getStringExtra("SEND_IMAGE_URI"));
        // The default is true, so a missing extra also fails this check.
        assertFalse(saved.getBooleanExtra("SEND_AKE_RATING", true));
    }

    @Test
    public void aFailedSaveSaysSo() throws Exception {
        // A plain file in place of the folder keeps the folder from being created, so writing the
        // picture fails.
        folder().getParentFile().mkdirs();
        new FileOutputStream(folder()).close();
        AEdit editor = editPhoto();
        click(editor, R.id.m_img_save);
        assertEquals(editor.getString(R.string.error_saved), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
    }

    @Test
    public void theFourthSaveAsksForARatingInJapaneseOnly() throws Exception {
        // A stored count of 3 makes this save the fourth.
        Locale.setDefault(Locale.JAPAN);
        prefs().edit().putInt("set_saved_count", 3).commit();
        Intent saved = save(editPhoto());
        assertTrue(saved.getBooleanExtra("SEND_AKE_RATING", false));

        Locale.setDefault(Locale.US);
        // Under US English the question is not asked even with asking switched on, and
        // set_ask_ratings is cleared.
        prefs().edit().putInt("set_saved_count", 3).putBoolean("set_ask_ratings", true).commit();
        assertFalse(save(editPhoto()).getBooleanExtra("SEND_AKE_RATING", true));
        assertFalse(prefs().getBoolean("set_ask_ratings", true));
    }

    @Test
    public void comingBackFromTheSaveScreenEditsOnOrGoesToTheTop() throws Exception {
        AEdit editor = editPhoto();
        // Opens the blur submenu; saving hides it, and a cancelled return shows it again.
        click(editor, R.id.m_img_blur);
        Intent saved = save(editor);
        assertEquals(View.GONE, editor.findViewById(R.id.sub_blur_menu).getVisibility());

        // These preferences are read on the next save, which asks for a rating.
        prefs().edit().putInt("set_saved_count", 7).putBoolean("set_ask_ratings", true).commit();
        shadowOf(editor).receiveResult(saved, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.sub_blur_menu).getVisibility());
        Intent again = save(editor);
        assertTrue(again.getBooleanExtra("SEND_AKE_RATING", false));

        // RESULT_OK ends editing: ATop starts and the editor finishes.
        shadowOf(editor).receiveResult(again, Activity.RESULT_OK, null);
        assertEquals(ATop.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }

    /**
     * Opens ASave directly on a 60 by 30 JPEG in the save folder. runTasksInPlace comes first so
     * that the provider's roots are rebuilt for this test's storage and the screen's tasks run
     * inline.
     */
    private static ASave openSaveScreen(boolean askRating) throws Exception {
        runTasksInPlace();
        folder().mkdirs();
        File file = new File(folder(), "saved.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = FileProvider.getUriForFile(context(), AUTHORITY, file);
        Intent intent = new Intent(context(), ASave.class)
                .putExtra("SEND_IMAGE_URI", uri.toString()).putExtra("SEND_AKE_RATING", askRating);
        return Robolectric.buildActivity(ASave.class, intent).setup().get();
    }

    @Test
    public void theSaveScreenShowsSharesCountsAndLeadsBack() throws Exception {
        ASave screen = openSaveScreen(false);
        // The intrinsic width of 60 shows that the file behind the content URI was decoded.
        assertEquals(60, ((ImageView) screen.findViewById(R.id.save_image)).getDrawable().getIntrinsicWidth());
        // Opening the screen raised the count from 0 to 1; with askRating false no dialog appears.
        assertEquals(1, prefs().getInt("set_saved_count", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(screen, R.id.save_share_btn);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(screen.getIntent().getStringExtra("SEND_IMAGE_URI"), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The read grant lets the receiving app open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        click(screen, R.id.save_edit_btn);
        // The edit button ends the screen with RESULT_CANCELED, which the editor takes as a signal
        // to go on editing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        ASave second = openSaveScreen(false);
        // The count is kept in preferences, so a second opening reaches 2.
        assertEquals(2, prefs().getInt("set_saved_count", 0));
        click(second, R.id.save_top_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
    }

    @Test
    public void theRatingQuestionOpensTheStoreOnYesAndAsksAgainLaterOnNo() throws Exception {
        ASave declined = openSaveScreen(true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // No leaves set_ask_ratings true and starts nothing, so the question can come again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("set_ask_ratings", true));
        assertNull(shadowOf(declined).getNextStartedActivity());

        ASave accepted = openSaveScreen(true);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs().getBoolean("set_ask_ratings", true));
        // Yes clears the flag and opens the market details link for this package.
        assertEquals("market://details?id=" + accepted.getPackageName(),
                shadowOf(accepted).getNextStartedActivity().getData().toString());
    }
}
