/*
 * Drives the app's start without assertions and reports on standard output what opens along the
 * way. The image system property is the only outside input; an empty value selects the launcher
 * intent.
 */
package cyvazo.photo.android.app.addquick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric, its host here (README: `mvn test -Dtest=StartApp`). It
 * launches APrepare as the launcher does, or as a share of -Dimage=FILE, lets the delayed task
 * run, grants the storage permission when asked, prints each screen and dialog that opens, and
 * writes the screen it ends on to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String image = System.getProperty("image", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!image.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND).setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image).getAbsoluteFile()));
        }
        APrepare activity = Robolectric.buildActivity(APrepare.class, intent).setup().get();
        System.out.println("screen: APrepare (" + intent.getAction() + ")");
        // Advancing the clock by five seconds runs every message posted with a delay up to that
        // point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        printDialog();

        // Null when no permission was requested, in which case this step is skipped.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("permission asked: " + String.join(", ", request.requestedPermissions));
            // The grant is recorded in the shadow application and then the callback is called by
            // hand, as a user's grant would; idle runs whatever the callback posts.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Drains every started intent in order; implicit intents without a component are not
        // printed.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                System.out.println("screen: " + next.getComponent().getShortClassName());
            }
        }

        View screen = activity.getWindow().getDecorView();
        // The size is the decor view's laid-out size, which setup made available.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory; if the target folder is missing, opening
        // the stream throws and the test fails.
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("picture: " + out.getAbsolutePath());
    }

    private static void printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is reported, and only while it is still showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + dialog.getClass().getSimpleName());
        }
    }
}
