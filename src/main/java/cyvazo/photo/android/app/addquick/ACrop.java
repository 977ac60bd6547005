/*
 * Shows one image for cropping and hands the kept part to the editor. onCreate reads the image uri
 * from the default shared preferences and loads it; onTouch rebuilds the marked rectangle on every
 * touch event, in the image view's coordinates, and mirrors it in the selection view; onClick maps
 * that rectangle into bitmap pixels, writes the kept bitmap as PNG to the crop file, stores the
 * display sizes and starts the editor. A failure to load or to write sends the user back to the
 * top screen, as the Back key does.
 */
package cyvazo.photo.android.app.addquick;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.FileOutputStream;

/**
 * The crop screen: the image stored under set_img_uri, fitted to the screen. Dragging over it
 * marks the part to keep; the confirm button writes that part (the whole image when nothing is
 * marked) to BitmapLoader.cropFile and opens the editor on it.
 */
public class ACrop extends Activity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Longest side, in pixels, the loaded bitmap may have; larger images are sampled and scaled
     * down to it.
     */
    private static final float MAX_SIDE = 2048f;

    private Bitmap bitmap;
    private ImageView imageView;
    private View selection;
    /**
     * The dragged rectangle in the image view's touch coordinates; empty means nothing is marked.
     */
    private final RectF marked = new RectF();
    /**
     * Where the current drag started, kept between events so each later event is measured from it.
     */
    private float downX;
    private float downY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acrop);
        String uri = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.set_img_uri), null);
        bitmap = uri == null ? null : BitmapLoader.loadBitmap(this, Uri.parse(uri), MAX_SIDE);
        if (bitmap == null) {
            ToastUtil.show(getApplicationContext(), getString(R.string.error_load_img_for_top));
            goToTopScreen();
            return;
        }
        imageView = findViewById(R.id.crop_image);
        imageView.setImageBitmap(bitmap);
        imageView.setOnTouchListener(this);
        selection = findViewById(R.id.crop_selection);
        findViewById(R.id.crop_ok_btn).setOnClickListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        // Min and max order the corners, so a drag up or to the left gives the same rectangle as
        // one down and to the right. A tap without movement leaves the rectangle empty.
        marked.set(Math.min(downX, event.getX()), Math.min(downY, event.getY()),
                Math.max(downX, event.getX()), Math.max(downY, event.getY()));
        // The cast needs the selection view to sit in a FrameLayout; its margins then place it
        // over the marked rectangle.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) selection.getLayoutParams();
        params.leftMargin = Math.round(marked.left);
        params.topMargin = Math.round(marked.top);
        params.width = Math.round(marked.width());
        params.height = Math.round(marked.height());
        selection.setLayoutParams(params);
        selection.setVisibility(marked.isEmpty() ? View.GONE : View.VISIBLE);
        return true;
    }

    @Override
    public void onClick(View v) {
        Bitmap kept = bitmap;
        if (!marked.isEmpty()) {
            // From the view's coordinates to the bitmap's, through the fit-center image matrix.
            Matrix toBitmap = new Matrix();
            imageView.getImageMatrix().invert(toBitmap);
            RectF part = new RectF(marked);
            // Padding comes off first because the image matrix maps bitmap pixels into the area
            // inside the padding. Example: with a matrix that scales by 0.5 and shifts down by
            // 250, the view rectangle (100,300)-(300,500) becomes (200,100)-(600,500) in the
            // bitmap.
            part.offset(-imageView.getPaddingLeft(), -imageView.getPaddingTop());
            toBitmap.mapRect(part);
            // Clipping to the bitmap drops any part marked outside the picture; with no overlap at
            // all the whole image is kept.
            if (part.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
                int left = Math.round(part.left), top = Math.round(part.top);
                // Width and height come from the rounded edges, so left plus width never passes
                // the bitmap's right edge after the clip; a sliver that rounds to zero keeps the
                // whole image.
                int width = Math.round(part.right) - left, height = Math.round(part.bottom) - top;
                if (width > 0 && height > 0) {
                    kept = Bitmap.createBitmap(bitmap, left, top, width, height);
                }
            }
        }
        try (FileOutputStream out = new FileOutputStream(BitmapLoader.cropFile(this))) {
            kept.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            ToastUtil.show(getApplicationContext(), getString(R.string.error_load_img_for_top));
            goToTopScreen();
            return;
        }
        // The editor lays out with these stored sizes, so they are refreshed before it starts.
        ATop.storeDisplaySizes(this);
        Intent intent = new Intent(this, AEdit.class);
        intent.putExtra("From_ACropActivity_Cropped", true);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goToTopScreen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goToTopScreen() {
        startActivity(new Intent(this, ATop.class));
        finish();
    }
}
