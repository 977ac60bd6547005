/*
 * Tests the top and crop screens that lead into the editor. ATop sends a GET_CONTENT request for
 * images, stores the chosen URI, the display width and a view height in preferences, starts AEdit
 * and finishes; the editor then sizes its drawing view from those values. ACrop loads the stored
 * image, crops it to a dragged square or keeps it whole, and returns to ATop on an unreadable
 * image or on the back key.
 */
package cyvazo.photo.android.app.addquick;

import static cyvazo.photo.android.app.addquick.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TopCropTest {

    @Test
    public void aPhotoChosenOnTheTopScreenOpensInTheEditor() throws Exception {
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        click(top, R.id.top_select_btn);
        Intent picker = shadowOf(top).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        // A 120 by 240 portrait image should give a view ratio of 0.5.
        Uri photo = writeImage("chosen.png", 120, 240);
        shadowOf(top).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo.toString(), prefs().getString(top.getString(R.string.set_img_uri), null));
        int width = top.getResources().getDisplayMetrics().widthPixels;
        // The stored width is the full display width, and the stored height is positive but below
        // the screen height.
        assertEquals(width, prefs().getInt(top.getString(R.string.set_disp_width), 0));
        int height = prefs().getInt(top.getString(R.string.set_view_height), 0);
        assertTrue(height > 0 && height < top.getResources().getDisplayMetrics().heightPixels);
        assertTrue(top.isFinishing());

        Intent edit = shadowOf(top).getNextStartedActivity();
        assertEquals(AEdit.class.getName(), edit.getComponent().getClassName());
        // Starting the editor with the intent that ATop sent checks the whole path from the choice
        // to the view.
        GraffitiView view = graffiti(startEditor(edit));
        // 120 / 240 = 0.5, allowing 2%; the view height equals the height ATop stored.
        assertEquals(0.5f, view.getViewW() / view.getViewH(), 0.02f);
        assertEquals(height, Math.round(view.getViewH()));
    }

    @Test
    public void aCancelledChoiceStaysOnTheTopScreen() {
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        click(top, R.id.top_select_btn);
        // Cancelling the picker starts nothing further and leaves ATop open.
        shadowOf(top).receiveResult(shadowOf(top).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(top).getNextStartedActivity());
        assertFalse(top.isFinishing());
    }

    @Test
    public void aMarkedPartIsCroppedAndTheEditorOpensOnIt() throws Exception {
        // A 400 by 100 image has a ratio of 4, which the uncropped test expects back.
        storeImage(writeImage("wide.png", 400, 100));
        ACrop crop = Robolectric.buildActivity(ACrop.class).setup().get();
        View image = crop.findViewById(R.id.crop_image);
        // The image is fitted to the width, so a square in the view is a square of the image.
        float middle = image.getHeight() / 2f, side = image.getWidth() / 4f;
        long now = SystemClock.uptimeMillis();
        // The drag runs from (10, middle - side / 2) to (10 + side, middle + side / 2), a square
        // of side pixels centred vertically; in a 400-pixel-wide view the side is 100.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, middle - side / 2, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10 + side, middle + side / 2, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10 + side, middle + side / 2, 0));
        // The selection overlay becomes visible once the drag ends.
        assertEquals(View.VISIBLE, crop.findViewById(R.id.crop_selection).getVisibility());

        click(crop, R.id.crop_ok_btn);
        Intent edit = shadowOf(crop).getNextStartedActivity();
        assertTrue(edit.getBooleanExtra("From_ACropActivity_Cropped", false));
        GraffitiView view = graffiti(startEditor(edit));
        // The marked square gives a ratio of 1 within 3%.
        assertEquals(1f, view.getViewW() / view.getViewH(), 0.03f);
    }

    @Test
    public void withNothingMarkedTheWholeImageIsKept() throws Exception {
        storeImage(writeImage("wide.png", 400, 100));
        ACrop crop = Robolectric.buildActivity(ACrop.class).setup().get();
        click(crop, R.id.crop_ok_btn);
        GraffitiView view = graffiti(startEditor(shadowOf(crop).getNextStartedActivity()));
        // Without a selection the full 400 by 100 image gives a ratio of 4 within 5%.
        assertEquals(4f, view.getViewW() / view.getViewH(), 0.05f);
    }

    @Test
    public void anUnreadableImageGoesToTheTopScreenAndSoDoesBack() throws Exception {
        // A file URI that points to no file makes loading fail when ACrop starts.
        storeImage(Uri.fromFile(new File("/no/such/image.png")));
        ACrop broken = Robolectric.buildActivity(ACrop.class).setup().get();
        // The failure shows a toast, starts ATop and finishes the crop screen.
        assertEquals(broken.getString(R.string.error_load_img_for_top), ShadowToast.getTextOfLatestToast());
        assertEquals(ATop.class.getName(), shadowOf(broken).getNextStartedActivity().getComponent().getClassName());
        assertTrue(broken.isFinishing());

        storeImage(writeImage("wide.png", 400, 100));
        ACrop crop = Robolectric.buildActivity(ACrop.class).setup().get();
        // Back is sent straight to onKeyDown and likewise leads to ATop.
        crop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ATop.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
    }
}
