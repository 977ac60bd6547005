/*
 * Robolectric tests for the editor AEdit and its GraffitiView, driven through the editor's layout.
 * A 200 x 100 image is stored before each test and the editor started on it; the tests then click
 * menu buttons, move seek bars and send touch events, and compare rendered pictures pixel by
 * pixel. They cover loading and the picker fallback, filter thumbnails and strength, the blur
 * sliders, eraser strokes with undo and redo, the photo menu's transforms and the Back dialog.
 */
package cyvazo.photo.android.app.addquick;

import static cyvazo.photo.android.app.addquick.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private AEdit editor;
    private GraffitiView view;

    @Before
    public void openStoredImage() throws Exception {
        // A 2:1 image, which the layout and thumbnail checks below rely on.
        storeImage(writeImage("photo.png", 200, 100));
        // The display width the top screen stores for the editor's button rows.
        prefs().edit().putInt(context().getString(R.string.set_disp_width),
                context().getResources().getDisplayMetrics().widthPixels).commit();
        editor = startEditor(new Intent());
        view = graffiti(editor);
    }

    @Test
    public void loadsTheStoredImageIntoTheEditLayout() {
        assertNotNull(view);
        // The view keeps the image's 2:1 ratio within 0.02, and the edit layout takes the view's
        // size.
        assertEquals(2f, view.getViewW() / view.getViewH(), 0.02f);
        ViewGroup.LayoutParams params = editor.findViewById(R.id.layout_edit).getLayoutParams();
        assertEquals((int) view.getViewW(), params.width);
        assertEquals((int) view.getViewH(), params.height);
    }

    @Test
    public void withoutAStoredImageThePickerOpensAndThePickedImageLoads() throws Exception {
        // Clearing the preferences removes set_img_uri, so the editor shows a toast and opens the
        // picker.
        prefs().edit().clear().commit();
        AEdit empty = startEditor(new Intent());
        assertEquals(empty.getString(R.string.error_load_img_for_select), ShadowToast.getTextOfLatestToast());
        Intent picker = shadowOf(empty).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        shadowOf(empty).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().setData(writeImage("picked.png", 100, 300)));
        assertEquals(1f / 3, graffiti(empty).getViewW() / graffiti(empty).getViewH(), 0.02f);
        // Thumbnails fit an 80 px box: 100 x 300 scales to 80 / 300 * 100 = 26.7, rounded to 27 x
        // 80.
        assertThumbnails(empty, 27, 80);
    }

    @Test
    public void anUnreadableImageReopensThePickerAndThePickedImageLoads() throws Exception {
        storeImage(Uri.fromFile(new File("/no/such/image.png")));
        AEdit broken = startEditor(new Intent());
        // A missing file gives no GraffitiView until a usable image is picked.
        assertNull(graffiti(broken));
        assertEquals(broken.getString(R.string.error_load_img_for_select), ShadowToast.getTextOfLatestToast());
        Intent picker = shadowOf(broken).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        shadowOf(broken).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().setData(writeImage("picked.png", 300, 100)));
        assertNotNull(graffiti(broken));
        // 300 x 100 fits the same 80 px box as 80 x 27.
        assertThumbnails(broken, 80, 27);
    }

    @Test
    public void thePlaceholderThumbnailOutlivesTheEditorThatShowedIt() {
        // Any view that shows the bundled placeholder shares its bitmap with the editor's thumbnails.
        BitmapDrawable shown = (BitmapDrawable) ContextCompat.getDrawable(context(), R.drawable.filter_00);
        storeImage(Uri.fromFile(new File("/no/such/image.png")));
        runTasksInPlace();
        // Destroying the editor must leave the placeholder bitmap, shared with the drawable
        // fetched above, unrecycled.
        Robolectric.buildActivity(AEdit.class).setup().destroy();
        assertFalse(shown.getBitmap().isRecycled());
    }

    @Test
    public void nativeBlurMixesAcrossEdgesAndEachPyramidLevelWidensIt() {
        // Black on x 0 to 19, white on x 20 to 39.
        Bitmap in = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        in.eraseColor(Color.BLACK);
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 10; y++) {
                in.setPixel(x, y, Color.WHITE);
            }
        }
        Bitmap out = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        // With a last argument of 0 the mix reaches x = 19 beside the edge but not x = 16; with 1
        // it reaches x = 16 while x = 35 stays white.
        view.nativeBlur(in, out, 2, 0);
        assertEquals(Color.BLACK, out.getPixel(5, 5));
        assertEquals(Color.BLACK, out.getPixel(16, 5));
        int grey = Color.red(out.getPixel(19, 5));
        assertTrue(grey > 0 && grey < 255);

        view.nativeBlur(in, out, 2, 1);
        assertTrue(Color.red(out.getPixel(16, 5)) > 0);
        assertEquals(Color.WHITE, out.getPixel(35, 5));
    }

    @Test
    public void filtersShowThumbnailsApplyAndTakeTheirStrength() {
        assertThumbnails(editor, 80, 40);
        Bitmap plain = render(view);
        // A first click applies the filter without showing its strength bar; clicking the selected
        // filter again opens the bar at 56.
        click(editor, R.id.filter_05);
        Bitmap filtered = render(view);
        assertTrue(maxDiff(plain, filtered) > 10);
        assertEquals(View.GONE, editor.findViewById(R.id.menu_seek_filter_effect).getVisibility());

        click(editor, R.id.filter_05);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.menu_seek_filter_effect).getVisibility());
        SeekBar strength = editor.findViewById(R.id.seekbar_filter_eff);
        assertEquals(56, strength.getProgress());
        strength.setProgress(255);
        assertTrue(maxDiff(filtered, render(view)) > 10);
        // The reset returns the bar to 56 and the picture to within 1 of the filtered one.
        click(editor, R.id.img_cancel_filter_eff);
        assertEquals(56, strength.getProgress());
        assertTrue(maxDiff(filtered, render(view)) <= 1);

        click(editor, R.id.filter_10);
        click(editor, R.id.filter_10);
        strength.setProgress(200);
        click(editor, R.id.img_cancel_filter_eff);
        // After a reset the bar stays open, while choosing filter_00 closes it.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.menu_seek_filter_effect).getVisibility());

        click(editor, R.id.filter_00);
        assertEquals(View.GONE, editor.findViewById(R.id.menu_seek_filter_effect).getVisibility());
    }

    @Test
    public void blurMenuSlidersChangeThePictureAndResetsRestoreIt() {
        click(editor, R.id.m_img_blur);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.sub_blur_menu).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.sub_filter_menu).getVisibility());
        Bitmap base = render(view);
        // Each row: slider, its reset button, and the value set on the slider.
        int[][] sliders = {{R.id.seekbar_blur_alpha, R.id.img_cancel_blur, 255},
                {R.id.seekbar_bright, R.id.img_cancel_bright, 255}, {R.id.seekbar_warmth, R.id.img_cancel_warmth, 0}};
        for (int[] slider : sliders) {
            ((SeekBar) editor.findViewById(slider[0])).setProgress(slider[2]);
            assertTrue(maxDiff(base, render(view)) > 10);
            click(editor, slider[1]);
            // Each reset brings the picture back to within 2 of the starting one.
            assertTrue(maxDiff(base, render(view)) <= 2);
        }
        // Warmer means more red and less blue.
        ((SeekBar) editor.findViewById(R.id.seekbar_warmth)).setProgress(254);
        int warm = render(view).getPixel(30, 8), cold = base.getPixel(30, 8);
        assertTrue(Color.red(warm) > Color.red(cold) && Color.blue(warm) < Color.blue(cold));
    }

    @Test
    public void eraserStrokesEraseTheBlurWithUndoRedoClearAndCompare() {
        click(editor, R.id.m_img_eraser);
        ((SeekBar) editor.findViewById(R.id.seekbar_eraser_size)).setProgress(0);
        Bitmap blurred = render(view);
        stroke(40, 75, 260, 75);
        Bitmap erased = render(view);
        assertTrue(pixelDiff(blurred, erased, 100, 75) > 10);
        assertEquals(0, pixelDiff(blurred, erased, 100, 130));
        // An icon ending in _a marks the action as available: undo after a stroke, redo after an
        // undo.
        assertIcon(R.id.blur_eraser_undo, R.drawable.btn_undo_a);
        assertIcon(R.id.blur_eraser_redo, R.drawable.btn_redo);

        click(editor, R.id.blur_eraser_undo);
        assertEquals(0, maxDiff(blurred, render(view)));
        assertIcon(R.id.blur_eraser_undo, R.drawable.btn_undo);
        assertIcon(R.id.blur_eraser_redo, R.drawable.btn_redo_a);
        click(editor, R.id.blur_eraser_redo);
        // Redo brings the stroke back within 2 per channel, where undo restored exactly.
        assertTrue(maxDiff(erased, render(view)) <= 2);
        assertIcon(R.id.blur_eraser_undo, R.drawable.btn_undo_a);
        assertIcon(R.id.blur_eraser_redo, R.drawable.btn_redo);

        Bitmap shown = render(view);
        View compare = editor.findViewById(R.id.blur_eraser_comp);
        compare.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5));
        // While compare is held the stroke pixel lies closer to the blurred picture; release
        // restores the shown one exactly.
        assertTrue(pixelDiff(blurred, render(view), 100, 75) < pixelDiff(blurred, erased, 100, 75));
        compare.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 5, 5));
        assertEquals(0, maxDiff(shown, render(view)));

        // The size reset widens the next stroke.
        click(editor, R.id.img_cancel_eraser_size);
        assertEquals(40, ((SeekBar) editor.findViewById(R.id.seekbar_eraser_size)).getProgress());
        stroke(40, 75, 260, 75);
        // At size 40 the stroke now changes the pixel 55 px off its line.
        assertTrue(pixelDiff(blurred, render(view), 100, 130) > 0);

        click(editor, R.id.blur_eraser_clear);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.really_eraser_clear), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After idling, the clear has restored the blurred picture and undo shows as unavailable.
        idle();
        assertEquals(0, maxDiff(blurred, render(view)));
        assertIcon(R.id.blur_eraser_undo, R.drawable.btn_undo);
    }

    @Test
    public void eraserSizeAndStrengthSlidersChangeTheNextStroke() {
        click(editor, R.id.m_img_eraser);
        Bitmap blurred = render(view);
        ((SeekBar) editor.findViewById(R.id.seekbar_eraser_size)).setProgress(0);
        ((SeekBar) editor.findViewById(R.id.seekbar_eraser_alpha)).setProgress(255);
        stroke(40, 75, 260, 75);
        // At strength 255 the narrowest stroke leaves the stroke pixel unchanged.
        assertEquals(0, pixelDiff(blurred, render(view), 100, 75));

        click(editor, R.id.img_cancel_eraser_alpha);
        // The strength reset gives 200, at which the same stroke does change it.
        assertEquals(200, ((SeekBar) editor.findViewById(R.id.seekbar_eraser_alpha)).getProgress());
        stroke(40, 75, 260, 75);
        assertTrue(pixelDiff(blurred, render(view), 100, 75) > 10);
    }

    @Test
    public void photoMenuFlipsZoomsCentresRotatesAndPinches() {
        click(editor, R.id.m_img_photo);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.sub_photo_menu).getVisibility());
        for (int id : new int[] {R.id.move_btn_angle, R.id.move_txt_angle}) {
            View rotate = editor.findViewById(id);
            // Both rotate controls must be laid out with a width and be visible.
            assertTrue(rotate.getWidth() > 0 && rotate.isShown());
        }
        Bitmap base = render(view);
        assertTrue(redness(base, 30, 110) > 0);

        click(editor, R.id.move_btn_flip_h);
        // A horizontal flip swaps sides, so the sign of red minus blue at (30, 110) turns.
        assertTrue(redness(render(view), 30, 110) < 0);
        click(editor, R.id.move_txt_flip_h);
        // The text button flips back, giving the starting picture exactly.
        assertEquals(0, maxDiff(base, render(view)));

        click(editor, R.id.move_btn_flip_v);
        assertTrue(Color.green(render(view).getPixel(30, 8)) < Color.green(base.getPixel(30, 8)) - 50);
        click(editor, R.id.move_btn_flip_v);

        click(editor, R.id.move_btn_zoom_out);
        // Zoomed out, the corner (2, 2) shows no picture and is transparent; centring then
        // restores the starting picture.
        assertEquals(0, Color.alpha(render(view).getPixel(2, 2)));
        click(editor, R.id.move_btn_center_up);
        assertEquals(0, maxDiff(base, render(view)));
        click(editor, R.id.move_btn_zoom_in);
        assertTrue(maxDiff(base, render(view)) > 10);
        click(editor, R.id.move_btn_center_up);

        click(editor, R.id.move_btn_angle);
        ViewGroup.LayoutParams params = editor.findViewById(R.id.layout_edit).getLayoutParams();
        // After the angle button the 2:1 picture lays out as 1:2, width / height = 0.5, and the
        // view takes the new width.
        assertEquals(0.5f, params.width / (float) params.height, 0.02f);
        assertEquals(params.width, (int) view.getViewW());
        click(editor, R.id.move_txt_angle);

        // Fingers 20 px apart spread to 180 px; the zoom changes the picture and fills the corner.
        pinch(140, 160, 60, 240);
        assertTrue(maxDiff(base, render(view)) > 10);
        assertEquals(255, Color.alpha(render(view).getPixel(2, 2)));
    }

    @Test
    public void backAsksToFinishAndYesOpensTheTopScreen() {
        // Back opens a confirmation; its positive button opens ATop with CALL_TOP set and finishes
        // the editor.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.really_tfinish), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent top = shadowOf(editor).getNextStartedActivity();
        assertEquals(ATop.class.getName(), top.getComponent().getClassName());
        assertTrue(top.getBooleanExtra("CALL_TOP", false));
        assertTrue(editor.isFinishing());
    }

    /** Each of the eleven filter thumbnails shows the image at the given size, with its filter. */
    private static void assertThumbnails(AEdit editor, int width, int height) {
        for (int i = 0; i <= 10; i++) {
            // Ids are looked up by name, filter_00 to filter_10.
            ImageView thumb = editor.findViewById(editor.getResources().getIdentifier(
                    String.format("filter_%02d", i), "id", editor.getPackageName()));
            assertEquals(width, thumb.getDrawable().getIntrinsicWidth());
            assertEquals(height, thumb.getDrawable().getIntrinsicHeight());
            assertNotNull(thumb.getColorFilter());
        }
    }

    private void assertIcon(int viewId, int drawableId) {
        ImageView icon = editor.findViewById(viewId);
        // Compares the resource id the shown drawable was created from, through its Robolectric
        // shadow.
        assertEquals(drawableId, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private static int pixelDiff(Bitmap a, Bitmap b, int x, int y) {
        // One-pixel crops at (x, y) narrow maxDiff to that pixel.
        return maxDiff(Bitmap.createBitmap(a, x, y, 1, 1), Bitmap.createBitmap(b, x, y, 1, 1));
    }

    private static int redness(Bitmap bitmap, int x, int y) {
        // Positive for a pixel with more red than blue, negative for the reverse.
        return Color.red(bitmap.getPixel(x, y)) - Color.blue(bitmap.getPixel(x, y));
    }

    private static MotionEvent event(int action, float x, float y) {
        // Single-pointer event with down time and event time both now, meta state 0.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    private void stroke(float fromX, float y, float toX, float toY) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, fromX, y));
        for (int step = 1; step <= 10; step++) {
            // Ten moves in equal steps, here 22 px each from x = 40 to 260.
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, y + (toY - y) * step / 10));
        }
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, toX, toY));
    }

    /** Two fingers on the picture's middle row move apart from the given x positions to the others. */
    private void pinch(float left, float right, float toLeft, float toRight) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, left, 75));
        // The second finger's pointer index goes into the action's index bits.
        view.dispatchTouchEvent(twoFingers(props, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), left, right));
        view.dispatchTouchEvent(twoFingers(props, MotionEvent.ACTION_MOVE, toLeft, toRight));
        view.dispatchTouchEvent(twoFingers(props, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), toLeft, toRight));
    }

    private static MotionEvent twoFingers(MotionEvent.PointerProperties[] props, int action, float x0, float x1) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[1].x = x1;
        coords[0].y = coords[1].y = 75;
        long now = SystemClock.uptimeMillis();
        // Two pointers, no meta or button state, precision 1 on both axes, and device, edge flags,
        // source and flags all 0.
        return MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
