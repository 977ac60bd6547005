/*
 * Shared helpers for the Robolectric tests of the app's screens: they draw a striped PNG into the
 * cache folder, store its URI in the default preferences, start the editor, find and render its
 * drawing view, and compare bitmaps. The order matters: runTasksInPlace must come before an
 * activity is built, so that AsyncTasks started during creation run inline, and idle must follow,
 * so that their results posted to the main looper arrive before a test asserts. The preferences
 * and the cache folder are the state shared between a test and the activities it starts.
 */
package cyvazo.photo.android.app.addquick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/** Test images, preferences and the editor as the app starts it. */
final class Fixtures {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Red stripes on the left, blue stripes on the right, a green band across the top quarter. */
    static Uri writeImage(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Columns alternate in ten-pixel bands between colour and white: x = 25 is band 2,
                // which is even, so it is red when left of width / 2 and blue otherwise; x = 15 is
                // band 1, which is odd, so it is white.
                int stripe = (x / 10) % 2 == 0 ? (x < width / 2 ? Color.RED : Color.BLUE) : Color.WHITE;
                // With height 100, rows 0 to 24 are green, and the stripes appear below them.
                bitmap.setPixel(x, y, y < height / 4 ? Color.GREEN : stripe);
            }
        }
        File file = new File(context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoded pixels match the pattern exactly; the quality
            // argument has no effect for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static void storeImage(Uri uri) {
        // commit writes synchronously, so the URI is already stored when an activity reads it
        // during setup.
        prefs().edit().putString(context().getString(R.string.set_img_uri), uri.toString()).commit();
    }

    /**
     * Runs the app's AsyncTasks in place; their results arrive when the main looper idles. Each
     * test has its own storage folders, so FileProvider's cached roots of an earlier test go.
     */
    static void runTasksInPlace() {
        // With an executor that runs each task on the calling thread, background work finishes
        // during the call that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // Turns a missing or inaccessible field into a test failure rather than letting the
            // test run with stale roots.
            throw new AssertionError(e);
        }
    }

    static AEdit startEditor(Intent intent) {
        runTasksInPlace();
        // setup drives the activity through create, start, resume and visible, so its layout
        // exists when the caller looks for views.
        AEdit editor = Robolectric.buildActivity(AEdit.class, intent).setup().get();
        // Delivers the task results that the inline executor posted to the main looper.
        idle();
        return editor;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static GraffitiView graffiti(Activity editor) {
        RelativeLayout layout = editor.findViewById(R.id.layout_edit);
        // Returns null when nothing was added to the layout, for example when the image could not
        // be loaded.
        return layout.getChildCount() == 0 ? null : (GraffitiView) layout.getChildAt(0);
    }

    static Bitmap render(View view) {
        // The bitmap takes the view's own picture size, rounded, rather than its laid-out size, so
        // the tests can compare it with image ratios.
        Bitmap bitmap = Bitmap.createBitmap(Math.round(((GraffitiView) view).getViewW()),
                Math.round(((GraffitiView) view).getViewH()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work that the click posted before the caller checks its effects.
        idle();
    }

    /** The largest difference of one colour channel between two pictures of one size. */
    static int maxDiff(Bitmap a, Bitmap b) {
        int max = 0;
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                // The shifts 0, 8, 16 and 24 cover blue, green, red and alpha in turn; 0xFF0000FF
                // against 0xFF0000F0 gives 15.
                for (int shift = 0; shift < 32; shift += 8) {
                    max = Math.max(max, Math.abs(((p >>> shift) & 0xFF) - ((q >>> shift) & 0xFF)));
                }
            }
        }
        return max;
    }
}
