/*
 * Decodes images through the content resolver in two passes, first for the size and then for the
 * pixels, choosing a power-of-two sample size and then scaling the rest down to maxSide. The other
 * loaders only pick the uri: the crop file or the stored set_img_uri.
 */
package cyvazo.photo.android.app.addquick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;

/**
 * Loads the images the app works on, with the longer side at most the given size: the image
 * stored under set_img_uri, any uri, and the crop screen's result. Returns null when the image
 * can't be read.
 */
public final class BitmapLoader {

    private BitmapLoader() {
    }

    /** Where the crop screen writes the part that was kept. */
    static File cropFile(Context context) {
        return new File(context.getFilesDir(), "cropped.png");
    }

    public static Bitmap loadBitmap(Context context, Uri uri, float maxSide) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int longer = Math.max(options.outWidth, options.outHeight);
            // A stream that can't be decoded leaves the sizes non-positive, which ends here with
            // null.
            if (longer <= 0) {
                return null;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size while the halved image would still be at least maxSide.
            // Example: 5000 px with maxSide 2048 stops at 2, since 5000 / 4 = 1250 is below 2048.
            while (longer / (options.inSampleSize * 2) >= maxSide) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            // Sampling can leave up to about twice maxSide; the rest is scaled off here, e.g. 2500
            // px at ratio 0.8192 becomes 2048. Math.max keeps each side at least 1 px.
            float ratio = maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (ratio < 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                        Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
            }
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap loadCroppedBitmap(Context context, float maxSide) {
        return loadBitmap(context, Uri.fromFile(cropFile(context)), maxSide);
    }

    public static Bitmap loadThumbnail(Context context, float size) {
        String uri = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.set_img_uri), null);
        return uri == null ? null : loadBitmap(context, Uri.parse(uri), size);
    }

    public static Bitmap loadCroppedThumbnail(Context context, float size) {
        return loadCroppedBitmap(context, size);
    }
}
