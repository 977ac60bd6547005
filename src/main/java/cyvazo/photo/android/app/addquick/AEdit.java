/*
 * Runs a photo editor screen that shows one image in a GraffitiView and saves the edited result as
 * a JPEG. onCreate reads a stored image URI and starts LoadTask, which builds the view and a
 * filter thumbnail off the UI thread and attaches them when it finishes. With no stored URI, a
 * picker is opened instead, and onActivityResult loads the picked image on the UI thread. onClick
 * switches between the filter, blur, eraser and photo submenus and passes button and slider values
 * to graffitiView, which stays null until an image has loaded. Saving runs SaveTask, which then
 * opens the rating prompt, an interstitial ad or the ASave screen.
 */
package cyvazo.photo.android.app.addquick;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AEdit extends Activity implements OnClickListener {

	/**
	 * onKeyDown only shows the finish dialog while backAction equals this value, and nothing in
	 * this class assigns backAction another value.
	 */
	private final int defaultBackAction = 12;
	private int backAction = defaultBackAction;

	/**
	 * Ids passed to showConfirmDialog; only dialogFinish and dialogEraserClear have a case there,
	 * and any other id reaches the default branch with no message or buttons set.
	 */
	private final int dialogFinish = 22;
	private final int dialogReserved = 23;
	private final int dialogEraserClear = 24;

	/**
	 * Request codes given to startActivityForResult; onActivityResult handles requestPick and
	 * requestGetContent in one shared branch.
	 */
	private final int requestPick = 111;
	private final int requestGetContent = 112;

	private final int requestSave = 222;

	private final boolean uiLock = true;
	private final boolean uiUnlock = false;

	/**
	 * Set from preferences in onCreate; LoadTask.doInBackground builds the view from this field,
	 * not from the URI passed to execute.
	 */
	private Uri sourceUri;

	private AdView bannerAd;
	private InterstitialAd interstitialAd;

	private boolean showAdAfterSave = true;

	/**
	 * Set from the cropper's intent extra in onCreate and cleared by pickImage;
	 * loadFilterThumbnail uses it to choose between the cropped and the plain thumbnail loader.
	 */
	public boolean fromCropper = false;

	/**
	 * Read from preferences in onCreate and again whenever ASave returns without RESULT_OK;
	 * SaveTask shows the rating prompt when it is 3, 7, 11 and so on (nonzero and 3 modulo 4).
	 */
	private int savedCount;

	/**
	 * Cleared only by onImageLoadFailed; LoadTask.onPostExecute reads it to choose between
	 * attaching the view and handleImageLoadError.
	 */
	boolean loadSucceeded = true;

	/**
	 * True from LoadTask.onPreExecute until its onPostExecute; while it is true, onImageLoadFailed
	 * only records the failure and leaves the reaction to LoadTask.
	 */
	boolean loading = false;
	int loadFailures = 0;


	/**
	 * Id of the submenu that is showing; starts as sub_filter_menu, and each menu button hides
	 * this one before showing its own.
	 */
	private int currentMenuId;

	/**
	 * Null until an image has loaded and after release; most handlers check for null before
	 * touching it.
	 */
	private GraffitiView graffitiView;



	/**
	 * Filled in SaveTask.onPreExecute, compressed in the background, and recycled before the next
	 * save and in onDestroy.
	 */
	private Bitmap saveBitmap;
	/**
	 * One small bitmap shown by all eleven filter thumbnails, each with its own color filter;
	 * recycled in onDestroy.
	 */
	private Bitmap filterThumb;

	/**
	 * Last effect strength; written by the effect slider, by setFilterType and by
	 * resetEffectValue, and written back to the slider by selectFilter and resetSeekBar(4).
	 */
	private int filterEffectProgress;
	/**
	 * Whether the effect slider panel is open; tapping the already selected filter toggles it, and
	 * choosing another filter or another main menu closes it.
	 */
	private boolean filterEffectShown = false;
	/**
	 * Resource id of the highlighted filter thumbnail; selectFilter compares the tapped id against
	 * it to tell a new choice from a repeat tap.
	 */
	private int selectedFilterId = 0;
	/**
	 * Together with selectedTextId, the main menu button pair drawn as selected;
	 * highlightMenuButtons repaints this pair first, so both must hold valid ids before its first
	 * call.
	 */
	private int selectedButtonId;
	private int selectedTextId;

	/**
	 * URI string of the last saved file, handed to ASave as SEND_IMAGE_URI.
	 */
	private String sharedImagePath;
	/**
	 * Cleared in onPause and set in onResume; SaveTask only moves on to another screen while it is
	 * true.
	 */
	private boolean activityResumed = true;
	/**
	 * Whether the rating prompt may appear after a save; onCreate turns it off, and stores that,
	 * for any locale other than Japan.
	 */
	private boolean askRatings = true;

	private Uri imageUri;

	private RelativeLayout editLayout;

	/**
	 * Picks the _a drawable for an enabled button and the plain one for a disabled one; ids other
	 * than the undo and redo buttons are ignored.
	 */
	private void updateUndoRedoIcon(int buttonId, boolean enabled) {
		if (enabled) {
			if (buttonId == R.id.blur_eraser_undo) {
				((ImageView) findViewById(buttonId))
						.setImageDrawable(ContextCompat
								.getDrawable(
										this,
										R.drawable.btn_undo_a));
			}
			if (buttonId == R.id.blur_eraser_redo) {
				((ImageView) findViewById(buttonId))
						.setImageDrawable(ContextCompat
								.getDrawable(
										this,
										R.drawable.btn_redo_a));
			}
		} else {
			if (buttonId == R.id.blur_eraser_undo) {
				((ImageView) findViewById(buttonId))
						.setImageDrawable(ContextCompat
								.getDrawable(
										this,
										R.drawable.btn_undo));
			}
			if (buttonId == R.id.blur_eraser_redo) {
				((ImageView) findViewById(buttonId))
						.setImageDrawable(ContextCompat
								.getDrawable(
										this,
										R.drawable.btn_redo));
			}
		}
	}

	/**
	 * Skips null and already recycled bitmaps, so calling it twice on one bitmap only repeats the
	 * garbage collection request.
	 */
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		System.gc();
	}

	private void setImageUri(Uri uri) {
		imageUri = uri;
	}

	/**
	 * setLayoutParams is called again after the width change so the view is laid out anew with the
	 * new width.
	 */
	private void setViewsWidth(ArrayList<Integer> viewList, int width)
	{
		for (int viewId : viewList) {
			ViewGroup.LayoutParams params =  findViewById(viewId).getLayoutParams();
			params.width = width;
			findViewById(viewId).setLayoutParams(params);
		}
	}

	/**
	 * Animates only real transitions: VISIBLE only from GONE and GONE only from VISIBLE, so a
	 * repeat call does nothing and an INVISIBLE view is left as it is.
	 */
	private void animateViewVisibility(int viewId, int visibility) {
		View view = findViewById(viewId);
		if (visibility == View.VISIBLE) {
			if (view.getVisibility() == View.GONE) {
				view.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.y_in_animation));
				view.setVisibility(View.VISIBLE);
			}
		} else if (visibility == View.GONE) {
			if (view.getVisibility() == View.VISIBLE) {
				view.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.y_out_animation));
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * UI-thread load used after the picker returns; the thumbnail must exist before
	 * updateFilterThumbnails, and the preview is resized to the view's computed width and height
	 * once it is attached.
	 */
	private void loadImageFromUri(Uri uri) {

		if (uri == null) {
			return;
		}
		graffitiView = new GraffitiView(AEdit.this, uri);
		loadFilterThumbnail();
		editLayout.addView(graffitiView);
		graffitiView.invalidate();
		updateFilterThumbnails();

		setPreviewSize((int) graffitiView.getViewW(),
				(int) graffitiView.getViewH());
	}

	/**
	 * ASave's answer comes back to onActivityResult under requestSave.
	 */
	private void openSaveScreen(boolean showAskRatings) {
		Intent intent = new Intent(AEdit.this,
				ASave.class);
		intent.putExtra("SEND_IMAGE_URI", sharedImagePath);
		intent.putExtra("SEND_AKE_RATING", showAskRatings);
		startActivityForResult(intent, requestSave);
		overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
	}

	/**
	 * Must run after setContentView, since every lookup here needs the inflated layout.
	 */
	private void bindViews() {
		editLayout = findViewById(R.id.layout_edit);

		findViewById(R.id.m_img_blur).setOnClickListener(this);
		findViewById(R.id.m_img_filter).setOnClickListener(this);
		findViewById(R.id.m_img_eraser).setOnClickListener(this);
		findViewById(R.id.m_img_photo).setOnClickListener(this);
		findViewById(R.id.m_img_save).setOnClickListener(this);

		findViewById(R.id.move_btn_flip_h).setOnClickListener(this);
		findViewById(R.id.move_btn_flip_v).setOnClickListener(this);
		findViewById(R.id.move_btn_zoom_in).setOnClickListener(this);
		findViewById(R.id.move_btn_zoom_out).setOnClickListener(this);
		findViewById(R.id.move_btn_center_up).setOnClickListener(this);
		findViewById(R.id.move_btn_angle).setOnClickListener(this);
		findViewById(R.id.move_txt_flip_h).setOnClickListener(this);
		findViewById(R.id.move_txt_flip_v).setOnClickListener(this);
		findViewById(R.id.move_txt_zoom_in).setOnClickListener(this);
		findViewById(R.id.move_txt_zoom_out).setOnClickListener(this);
		findViewById(R.id.move_txt_angle).setOnClickListener(this);
		findViewById(R.id.move_txt_center_up).setOnClickListener(this);

		findViewById(R.id.filter_00).setOnClickListener(this);
		findViewById(R.id.filter_01).setOnClickListener(this);
		findViewById(R.id.filter_02).setOnClickListener(this);
		findViewById(R.id.filter_03).setOnClickListener(this);
		findViewById(R.id.filter_04).setOnClickListener(this);
		findViewById(R.id.filter_05).setOnClickListener(this);
		findViewById(R.id.filter_06).setOnClickListener(this);
		findViewById(R.id.filter_07).setOnClickListener(this);
		findViewById(R.id.filter_08).setOnClickListener(this);
		findViewById(R.id.filter_09).setOnClickListener(this);
		findViewById(R.id.filter_10).setOnClickListener(this);

		findViewById(R.id.blur_eraser_redo).setOnClickListener(this);
		findViewById(R.id.blur_eraser_undo).setOnClickListener(this);
		findViewById(R.id.blur_eraser_clear).setOnClickListener(this);
		findViewById(R.id.blur_eraser_comp).setOnClickListener(this);

		findViewById(R.id.img_cancel_eraser_size).setOnClickListener(this);
		findViewById(R.id.img_cancel_eraser_alpha).setOnClickListener(this);



		((ImageView) findViewById(R.id.blur_eraser_comp))
				.setOnTouchListener(new OnTouchListener() {

					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Pressing the compare button turns the original-image display on and
						// lifting the finger turns it off; returning true keeps the gesture on
						// this listener.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (graffitiView != null) {
								graffitiView.setCompOriginal(true);
							}
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							if (graffitiView != null) {
								graffitiView.setCompOriginal(false);
							}
						}
						return true;
					}
				});

		// Because filter_01 counts as selected from the start, the first tap on it is treated as a
		// repeat and toggles the effect slider instead of changing filter.
		selectedFilterId = R.id.filter_01;

		findViewById(R.id.img_cancel_blur).setOnClickListener(this);
		findViewById(R.id.img_cancel_bright).setOnClickListener(this);
		findViewById(R.id.img_cancel_warmth).setOnClickListener(this);
		findViewById(R.id.img_cancel_filter_eff).setOnClickListener(this);
		((SeekBar) findViewById(R.id.seekbar_blur_alpha))
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (graffitiView != null) {
							graffitiView.setPaintAlpha(progress);
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		((SeekBar) findViewById(R.id.seekbar_bright))
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (graffitiView != null) {
							graffitiView.setBrightPaint(progress);
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		SeekBar filterSeekBar = findViewById(R.id.seekbar_filter_eff);
		filterSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (graffitiView != null) {
					graffitiView.setEffect(progress);
					filterEffectProgress = progress;
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Seeds the saved strength from the slider's starting position so resetSeekBar(4) has a
		// value before any filter is chosen.
		filterEffectProgress = filterSeekBar.getProgress();

		((SeekBar) findViewById(R.id.seekbar_warmth))
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (graffitiView != null) {
							graffitiView.setWarmth(progress);
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
		((SeekBar) findViewById(R.id.seekbar_eraser_size))
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (graffitiView != null) {
							// The view gets the slider value plus 10, so progress 0 gives a size
							// of 10 and the reset value of 40 gives 50.
							graffitiView.setBlurEraserSize(progress + 10);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						if (graffitiView != null) {
							// The cursor stays visible only while the thumb is being dragged, so
							// the size or alpha change can be seen on the image.
							graffitiView.setCursorVisible(true, true);
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (graffitiView != null) {
							graffitiView.setCursorVisible(false, false);
						}
					}
				});
		((SeekBar) findViewById(R.id.seekbar_eraser_alpha))
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (graffitiView != null) {
							graffitiView
									.setBlurEraserAlpha(progress);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						if (graffitiView != null) {
							graffitiView.setCursorVisible(true, true);
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (graffitiView != null) {
							graffitiView.setCursorVisible(false, false);
						}
					}
				});

	}

	/**
	 * Brightness and warmth sliders are shown only with the blur menu; every other menu hides
	 * them.
	 */
	private void setSeekBarsVisibility(int visibility) {
		findViewById(R.id.seekbar_bright).setVisibility(visibility);
		findViewById(R.id.seekbar_warmth).setVisibility(visibility);
	}

	@SuppressWarnings("deprecation")
	private void highlightMenuButtons(int buttonId, int textId) {
		findViewById(selectedButtonId)
				.setBackgroundColor(
						ContextCompat.getColor(this, R.color.btn_base_color));
		findViewById(selectedTextId)
				.setBackgroundColor(
						ContextCompat.getColor(this, R.color.btn_base_color));
		((ImageView) findViewById(selectedButtonId)).clearColorFilter();
		((TextView) findViewById(selectedTextId)).setTextColor(ContextCompat.getColor(
				this, R.color.btncolor));

		selectedButtonId = buttonId;
		selectedTextId = textId;

		findViewById(selectedButtonId)
				.setBackgroundColor(
						ContextCompat.getColor(this,
								R.color.btn_selected_color));
		findViewById(selectedTextId)
				.setBackgroundColor(
						ContextCompat.getColor(this,
								R.color.btn_selected_color));
		((ImageView) findViewById(selectedButtonId)).setColorFilter(ContextCompat
				.getColor(this, R.color.btn_save_color));
		((TextView) findViewById(selectedTextId)).setTextColor(ContextCompat.getColor(
				this, R.color.btn_save_color));
	}

	/**
	 * Walks the view tree depth first, dropping images, backgrounds and listeners so the views no
	 * longer hold bitmaps or references back to the activity.
	 */
	public final static void cleanupView(View view) {
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			imageView.setImageDrawable(null);
			imageView.setContentDescription(null);
		}
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			int childCount = viewGroup.getChildCount();
			for (int childIndex = 0; childIndex < childCount; ++childIndex) {
				cleanupView(viewGroup.getChildAt(childIndex));
			}
		}
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
		view.setOnKeyListener(null);
	}

	/**
	 * Gives each button a fifth of the stored display width, which defaults to 200; a stored width
	 * of 1080 gives 216 per button, and if reading the preference throws the width stays 0.
	 */
	private void applyButtonWidths() {
		Resources resources = getResources();
		int dispWidth = 0;
		try {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(AEdit.this);
			dispWidth = pref.getInt(resources
					.getString(R.string.set_disp_width),
					200);
		} catch (Exception e) {
		}

		int width = dispWidth / 5;
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(R.id.m_img_blur);
		list.add(R.id.m_img_filter);
		list.add(R.id.m_img_eraser);
		list.add(R.id.m_img_photo);
		list.add(R.id.m_img_save);

		list.add(R.id.m_txt_blur);
		list.add(R.id.m_txt_filter);
		list.add(R.id.m_txt_eraser);
		list.add(R.id.m_txt_photo);
		list.add(R.id.m_txt_save);
		setViewsWidth(list, width);

		// The same list is reused for the move row; the angle button and its label are not in it
		// and keep their layout width.
		list.clear();
		list.add(R.id.move_btn_flip_h);
		list.add(R.id.move_btn_flip_v);
		list.add(R.id.move_btn_zoom_in);
		list.add(R.id.move_btn_zoom_out);
		list.add(R.id.move_btn_center_up);
		list.add(R.id.move_txt_flip_h);
		list.add(R.id.move_txt_flip_v);
		list.add(R.id.move_txt_zoom_in);
		list.add(R.id.move_txt_zoom_out);
		list.add(R.id.move_txt_center_up);
		setViewsWidth(list, width);
	}

	/**
	 * Uses the device default dialog theme on API 14 and up; a null negative listener just
	 * dismisses the dialog.
	 */
	private void showConfirmDialog(int dialogId) {
		AlertDialog.Builder dialogBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(
					this, android.R.style.Theme_DeviceDefault_Dialog));
		} else {
			dialogBuilder = new AlertDialog.Builder(this);
		}

		switch (dialogId) {
		case dialogFinish:
			dialogBuilder.setMessage(getString(R.string.really_tfinish));
			dialogBuilder.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							goToTopScreen();
						}
					});
			dialogBuilder.setNegativeButton(getString(R.string.no), null);
			break;
		case dialogEraserClear:
			dialogBuilder.setMessage(getString(R.string.really_eraser_clear));
			dialogBuilder.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (graffitiView != null) {
								graffitiView.clearAll();
							}
						}
					});
			dialogBuilder.setNegativeButton(getString(R.string.no), null);
			break;
		default:
			break;
		}
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Looks up filter_00..filter_10 by resource name; indexes below 10 are zero-padded, for
	 * example 3 gives "filter_03" and 10 gives "filter_10". Every thumbnail shows the same bitmap
	 * with a per-index color filter. resetEffectValue is called without a null check, so callers must
	 * have created graffitiView first.
	 */
	private void updateFilterThumbnails() {
		String viewPrefix = "filter_";
		final int radix = 10;
		for (int i = 0; i < radix + 1; i++) {
			String viewName = viewPrefix
					+ ((i < radix) ? ("0" + i) : String.valueOf(i));
			ImageView thumb = findViewById(getResources()
					.getIdentifier(viewName, "id", getPackageName()));
			thumb.setImageBitmap(filterThumb);
			if (graffitiView != null) {
				thumb.setColorFilter(graffitiView.getColorFilter(i));
			}
		}
		// The value returned here is not kept in filterEffectProgress, unlike the
		// img_cancel_filter_eff case in onClick.
		graffitiView.resetEffectValue();
	}

	/**
	 * Example: with filter 1 selected, tapping filter 3 applies it, colors its thumbnail, whitens
	 * filter 1 and closes the slider; tapping 3 again opens the slider at filterEffectProgress.
	 * Filter 0 is drawn black and always closes the slider.
	 */
	private void selectFilter(int index) {
		String viewPrefix = "filter_";
		final int radix = 10;
		String viewName = viewPrefix
				+ ((index < radix) ? ("0" + index) : String.valueOf(index));
		int viewId = getResources().getIdentifier(viewName, "id",
				getPackageName());
		if (selectedFilterId != viewId) {
			if (graffitiView != null) {
				// setFilterType returns the effect strength for the new filter, so the slider can be
				// restored to it.
				filterEffectProgress = graffitiView.setFilterType(index);
			}
			findViewById(viewId).setBackgroundColor(
					ContextCompat.getColor(this, index == 0 ? R.color.black
							: R.color.btn_save_color));
			findViewById(selectedFilterId).setBackgroundColor(
					ContextCompat.getColor(this, R.color.white));
			selectedFilterId = viewId;
			if (index != 0) {
				filterEffectShown = false;
			}
		} else if (index != 0) {
			filterEffectShown = !filterEffectShown;
		}

		if (index != 0) {
			if (filterEffectShown) {
				((SeekBar) findViewById(R.id.seekbar_filter_eff))
						.setProgress(filterEffectProgress);
				findViewById(R.id.menu_seek_filter_effect).setVisibility(
						View.VISIBLE);
			} else {
				findViewById(R.id.menu_seek_filter_effect).setVisibility(
						View.GONE);
			}
		}
		if (index == 0) {
			findViewById(R.id.menu_seek_filter_effect).setVisibility(
					View.GONE);
		}
	}

	/**
	 * Runs in onDestroy after filterThumb is recycled, for each of the eleven thumbnails.
	 */
	private void refreshFilterViews() {
		String viewPrefix = "filter_";
		final int radix = 10;
		for (int i = 0; i < radix + 1; i++) {
			String viewName = viewPrefix
					+ ((i < radix) ? ("0" + i) : String.valueOf(i));
			ImageView thumb = findViewById(getResources()
					.getIdentifier(viewName, "id", getPackageName()));
			thumb.refreshDrawableState();
			thumb.clearFocus();
		}
	}

	/**
	 * Maps the code returned by graffitiView.undo or redo to icon states; a code without a case
	 * leaves both icons unchanged.
	 */
	private void updateUndoRedoButtons(int status) {
		switch (status) {
		case 20:
			updateUndoRedoIcon(R.id.blur_eraser_undo, false);
			break;
		case 30:
			updateUndoRedoIcon(R.id.blur_eraser_undo, true);
			break;
		case 10:
			updateUndoRedoIcon(R.id.blur_eraser_redo, true);
			break;
		case 40:
			updateUndoRedoIcon(R.id.blur_eraser_redo, false);
			updateUndoRedoIcon(R.id.blur_eraser_undo, true);
			break;
		case 21:
			updateUndoRedoIcon(R.id.blur_eraser_redo, true);
			updateUndoRedoIcon(R.id.blur_eraser_undo, false);
			break;
		}
	}

	/**
	 * The previous save bitmap is recycled before SaveTask fetches a new one; an exception while
	 * starting the task is swallowed and no message is shown.
	 */
	private void saveImage() {

		try {
			recycleBitmap(saveBitmap);
			new SaveTask(AEdit.this).execute(0);

			} catch (Exception e) {
		}
	}



	/**
	 * Inner task, so it reaches the activity's fields directly: the UI thread shows a spinner and
	 * fetches the bitmap, the worker writes the file, and the UI thread picks the next screen.
	 */
	public class SaveTask extends AsyncTask<Integer, Integer, Long> {

		ProgressDialog dialog;
		boolean success;
		final String TAG = "MyAsyncTask";
		int sleep = 0;

		Context context;

		public SaveTask(Context context) {
			this.context = context;
		}

		@SuppressLint("InlinedApi")
		protected void onPreExecute() {

			dialog = new ProgressDialog(context,
					ProgressDialog.THEME_HOLO_LIGHT);
			dialog.setCancelable(false);
			dialog.setMessage(getString(R.string.wait));

			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.show();

			// Taken on the UI thread before the worker starts; onClick only starts a save when
			// graffitiView is non-null.
			saveBitmap = graffitiView.getSaveImg();

		}

		protected Long doInBackground(Integer... params) {
			// The outcome is kept in a field because the Long result is always null.
			success = saveBitmapToFile();

			return null;
		}

		protected void onProgressUpdate(Integer... values) {
		}

		protected void onPostExecute(Long result) {
			dialog.dismiss();
			if (success) {

				// The blur submenu is hidden before leaving; showBlurMenu restores it when ASave
				// returns without RESULT_OK.
				if (currentMenuId == R.id.sub_blur_menu) {
					findViewById(R.id.sub_blur_menu).setVisibility(View.GONE);
				}

				if (activityResumed) {
					// Order of choice: rating prompt first, then a loaded interstitial, whose
					// close handler opens ASave, and otherwise ASave directly.
					if (askRatings && savedCount != 0 && savedCount % 4 == 3) {
						openSaveScreen(true);
						ToastUtil.show(getApplicationContext(),
								getString(R.string.saved));
					} else if (showAdAfterSave && interstitialAd != null
							&& interstitialAd.isLoaded()) {
						interstitialAd.show();
					} else {
						openSaveScreen(false);
						ToastUtil.show(getApplicationContext(),
								getString(R.string.saved));
					}
				} else {
					// While paused, no new screen is opened; the blur submenu is only restored.
					showBlurMenu();
				}

			} else {
				ToastUtil.show(getApplicationContext(),
						getString(R.string.error_saved));
			}
		}
	}

	/**
	 * Binds the banner view and requests an ad unless the consent level is -10.
	 */
	private void loadBannerAd(int viewId) {
		bannerAd = findViewById(viewId);

		// -10: no ads, 10: personalized ads, anything else: non-personalized ads
		int adLevel = AppConfig.getAdConsentLevel(getApplicationContext());

		if (adLevel != -10) {
			AdRequest adRequest;
			if (adLevel == 10) {
				adRequest = new AdRequest.Builder().build();
			} else {
				Bundle extras = new Bundle();
				extras.putString("npa", "1");

				adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
			}
			// With consent level -10 no request is made, so the banner stays empty.
			bannerAd.loadAd(adRequest);
		}

	}

	/**
	 * Compresses the whole image into memory as JPEG at quality 100 before writing; the written
	 * file is handed to the media scanner so other apps can find it.
	 */
	private boolean saveBitmapToFile() {

		boolean success = true;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		String outFilePath = buildSavePath();
		setImageUri(Uri.parse(outFilePath));
		try (FileOutputStream fo = new FileOutputStream(outFilePath)) {
			fo.write(baos.toByteArray());
			scanSavedFile(outFilePath);
		} catch (Exception e) {
			success = false;
			e.getMessage();
		}
		// From API 24 a FileProvider content URI under the package name plus ".provider" is
		// shared, since file URIs can't be passed to other apps there; earlier versions use a file
		// URI. The path is built whether or not the write succeeded.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			sharedImagePath = FileProvider.getUriForFile(
					AEdit.this,
					getApplicationContext().getPackageName() + ".provider",
					new File(outFilePath)).toString();
		} else {
			sharedImagePath = "file://" + Uri.parse(outFilePath);
		}
		return success;
	}

	private void pickImage() {
		fromCropper = false;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent imageIntent = new Intent(Intent.ACTION_PICK);
			imageIntent.setType("image/*");
			startActivityForResult(imageIntent, requestPick);
		} else {
			Intent imageIntent = new Intent();
			imageIntent.setAction(Intent.ACTION_GET_CONTENT);
			imageIntent.setType("image/*");
			startActivityForResult(imageIntent, requestGetContent);
		}
	}

	/**
	 * Drops the failed view, tells the user, and reopens the picker, whose result arrives in
	 * onActivityResult.
	 */
	private void handleImageLoadError() {
		if (graffitiView != null) {
			graffitiView.release();
		}
		graffitiView = null;
		ToastUtil.show(
				getApplicationContext(),
				getString(R.string.error_load_img_for_select));
		pickImage();
	}

	/**
	 * Called on the LoadTask worker thread as well as the UI thread. A null thumbnail or any
	 * exception falls back to a copy of the bundled filter_00 drawable's bitmap: onDestroy recycles
	 * filterThumb, and the drawable's own bitmap is shared with every other use of it.
	 */
	private void loadFilterThumbnail() {

		try {
			
			if (fromCropper) {
				filterThumb = BitmapLoader.loadCroppedThumbnail(this, 80.0F);
			} else {
				filterThumb = BitmapLoader.loadThumbnail(this, 80.0F);
			}
			
			Log.e("test", "setFilterBlurBitmap Image size w : " + filterThumb.getWidth() + " h : " + filterThumb.getHeight());

			if (filterThumb == null) {
				filterThumb = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.filter_00))
						.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
			}
		} catch (Exception e) {
			filterThumb = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.filter_00))
					.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
			e.printStackTrace();
		}
	}

	/**
	 * Yes and cancelling with back both reopen the picker; only the cancel button leaves for the
	 * top screen.
	 */
	private void showPickErrorDialog() {
		AlertDialog.Builder alertDialogBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(
					this, android.R.style.Theme_DeviceDefault_Dialog));
		} else {
			alertDialogBuilder = new AlertDialog.Builder(this);
		}
		alertDialogBuilder
				.setMessage(getString(
						R.string.error_load_img_for_select));
		alertDialogBuilder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						pickImage();
					}
				});
		alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						goToTopScreen();
					}
				});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pickImage();
			}
		});
		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}

	/**
	 * finish follows startActivity so back from ATop does not return to this editor.
	 */
	private void goToTopScreen() {
		Intent i = new Intent(AEdit.this,
				ATop.class);
		i.putExtra("CALL_TOP", true);
		startActivity(i);
		finish();
	}

	/**
	 * Restores the blur submenu only when blur is the current menu.
	 */
	private void showBlurMenu() {
		if (currentMenuId == R.id.sub_blur_menu) {
			findViewById(R.id.sub_blur_menu).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Closing the ad preloads the next one and then opens ASave, which continues the save flow
	 * after an interstitial.
	 */
	private void initInterstitialAd() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.ad_edit_inter_id));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				loadInterstitialAd();
				openSaveScreen(false);
			}
		});
		loadInterstitialAd();
	}

	private void loadInterstitialAd() {
		// -10: no ads, 10: personalized ads, anything else: non-personalized ads
		int adLevel = AppConfig.getAdConsentLevel(getApplicationContext());
		if (adLevel != -10) {
			AdRequest adRequest;
			if (adLevel == 10) {
				adRequest = new AdRequest.Builder().build();
			} else {
				Bundle extras = new Bundle();
				extras.putString("npa", "1");

				adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
			}
			// When no request is made, isLoaded stays false and SaveTask always goes straight to
			// ASave.
			interstitialAd.loadAd(adRequest);
		}
	}

	/**
	 * Names the file after the app plus a timestamp to the second, for example
	 * app_name_yyyyMMdd_HHmmss.jpg in a Japanese locale and a US month abbreviation first
	 * elsewhere; two saves in the same second get the same path and the second overwrites the
	 * first.
	 */
	public String buildSavePath() {
		long imageTaken = System.currentTimeMillis();
		String dirPath, filename, filePath;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(imageTaken);
		SimpleDateFormat simpledateformat;
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			simpledateformat = new SimpleDateFormat("yyyyMMdd_HHmmss",
					Locale.JAPAN);
		} else {
			simpledateformat = new SimpleDateFormat("MMMddyyyy_HHmmss",
					Locale.US);
		}
		dirPath = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name_folder);
		filename = getString(R.string.app_name) + "_"
				+ simpledateformat.format(calendar.getTime()) + ".jpg";
		filePath = dirPath + "/" + filename;
		File file = new File(dirPath);
		if (!file.exists()) {
			// mkdir creates only the last directory, so the external storage root must already
			// exist.
			file.mkdir();
		}
		return filePath;
	}

	/**
	 * Cases 1 to 3 put the slider at half its max, for example 100 of 200; case 4 restores
	 * filterEffectProgress, case 5 sets 40 and case 6 sets 200. setProgress calls the slider's
	 * listener when the value changes, which passes the value on to graffitiView.
	 */
	public void resetSeekBar(int seekView) {
		switch (seekView) {
		case 1:
			((SeekBar) findViewById(R.id.seekbar_blur_alpha))
					.setProgress(((SeekBar) findViewById(R.id.seekbar_blur_alpha))
							.getMax() / 2);
			break;
		case 2:
			((SeekBar) findViewById(R.id.seekbar_bright))
					.setProgress(((SeekBar) findViewById(R.id.seekbar_bright))
							.getMax() / 2);
			break;
		case 3:
			((SeekBar) findViewById(R.id.seekbar_warmth))
					.setProgress(((SeekBar) findViewById(R.id.seekbar_warmth))
							.getMax() / 2);
			break;
		case 4:
			((SeekBar) findViewById(R.id.seekbar_filter_eff))
					.setProgress(filterEffectProgress);
			break;
		case 5:
			((SeekBar) findViewById(R.id.seekbar_eraser_size))
					.setProgress(40);
			break;
		case 6:
			((SeekBar) findViewById(R.id.seekbar_eraser_alpha))
					.setProgress(200);
			break;
		}
	}

	/**
	 * Sizes the editing container to the image view's computed size.
	 */
	public void setPreviewSize(int width, int height) {
		ViewGroup.LayoutParams params = editLayout.getLayoutParams();
		params.width = width;
		params.height = height;
		editLayout.setLayoutParams(params);
	}

	public void scanSavedFile(String filePath) {
		MediaScannerConnection.scanFile(AEdit.this,
				new String[] { filePath }, new String[] { "image/jpeg" },
				null);
	}

	/**
	 * true disables both undo and redo; false enables undo and disables redo.
	 */
	public void setEraserHistoryButtons(boolean clear) {
		if (clear) {
			updateUndoRedoIcon(R.id.blur_eraser_undo, false);
			updateUndoRedoIcon(R.id.blur_eraser_redo, false);
		} else {
			updateUndoRedoIcon(R.id.blur_eraser_undo, true);
			updateUndoRedoIcon(R.id.blur_eraser_redo, false);
		}
	}

	/**
	 * Outside a LoadTask run this leaves for the top screen at once; during one,
	 * LoadTask.onPostExecute sees loadSucceeded false and calls handleImageLoadError.
	 */
	public void onImageLoadFailed() {
		loadFailures++;
		loadSucceeded = false;

		if (!loading) {
			ToastUtil.show(getApplicationContext(),
					getString(R.string.error_load_img_for_top));
			goToTopScreen();
		}
	}

	/**
	 * Static and holding only a WeakReference, so the task does not keep the activity alive; each
	 * phase does nothing if the activity is gone or finishing.
	 */
	public static class LoadTask extends AsyncTask<Uri, Integer, Long> {

		WeakReference<AEdit> ref;
		ProgressDialog dialog;
		int sleep = 0;

		LoadTask(AEdit activity) {
			ref = new WeakReference<AEdit>(activity);
		}

		@SuppressLint("InlinedApi")
		protected void onPreExecute() {
			AEdit ac = ref.get();
			if (ac != null && !ac.isFinishing()) {
				try {
					dialog = new ProgressDialog(ac,
							ProgressDialog.THEME_HOLO_LIGHT);

					dialog.setCancelable(false);
					dialog.setMessage(ac.getString(R.string.loading));
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					try {
						// Show failures are caught so a failed spinner does not stop the load.
						if (dialog != null && !dialog.isShowing()) {
							dialog.show();
						}
					} catch (Exception e) {
						e.getMessage();
					}
				} catch (Exception e) {
					e.getMessage();
				}
				// Set only when the activity is alive, so onImageLoadFailed defers to this task
				// during the load.
				ac.loading = true;
			}
		}

		protected void onProgressUpdate(Integer... values) {
		}

		protected Long doInBackground(Uri... params) {
			AEdit ac = ref.get();
			if (ac != null && !ac.isFinishing()) {
				// The view and thumbnail are built on the worker thread; attaching the view waits
				// for onPostExecute on the UI thread.
				ac.graffitiView = new GraffitiView(ac, ac.sourceUri);
				ac.loadFilterThumbnail();
			}

			return null;
		}

		protected void onPostExecute(Long result) {
			AEdit ac = ref.get();
			if (ac != null && !ac.isFinishing()) {

				if (!ac.loadSucceeded) {
					ac.handleImageLoadError();
				} else {
					ac.editLayout.addView(ac.graffitiView);
					ac.setPreviewSize((int) ac.graffitiView.getViewW(), (int) ac.graffitiView.getViewH());
					ac.graffitiView.invalidate();
					ac.updateFilterThumbnails();
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Drops the activity reference and clears loading after the spinner is dismissed.
				ref = null;
				ac.loading = false;
			}
		}
	}

	public void setEraserMenuVisibility(int visibility) {
		findViewById(R.id.sub_eraser_menu).setVisibility(visibility);
	}

	/****************************************************************/
	/************************* onActivityResult *************************/
	/****************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {

		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {

		case requestGetContent:
		case requestPick:
			if (resultCode == RESULT_OK && imageReturnedIntent != null) {
				Uri uri = null;
				if (imageReturnedIntent.getData() != null) {
					uri = imageReturnedIntent.getData();
				} else {
					// Falls back to a "pictureUri" entry in this activity's own preferences when
					// the result has no data URI.
					SharedPreferences storedImage = getPreferences(0);
					uri = Uri.parse(storedImage.getString("pictureUri", ""));
				}
				// A null or Uri.EMPTY result shows the pick error dialog instead of loading.
				if (uri == null || uri.equals(Uri.EMPTY)) {
					showPickErrorDialog();
				} else {
					// Stores the URI so onCreate reloads the same image when the activity is
					// created again; commit writes synchronously.
					PreferenceManager.getDefaultSharedPreferences(AEdit.this).edit()
							.putString(getString(R.string.set_img_uri), uri.toString()).commit();
					loadImageFromUri(uri);
					// After a load the filter submenu is made current, with its buttons
					// highlighted.
					if (currentMenuId != R.id.sub_filter_menu) {
						animateViewVisibility(currentMenuId, View.GONE);
						currentMenuId = R.id.sub_filter_menu;
						animateViewVisibility(currentMenuId, View.VISIBLE);
						highlightMenuButtons(R.id.m_img_filter,
								R.id.m_txt_filter);
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				// Cancelling with no image loaded leaves for the top screen; with an image the
				// editor stays open.
				if (graffitiView == null) {
					goToTopScreen();
				}
			}
			break;



			case requestSave:
				// RESULT_OK from ASave returns to the top screen; any other result reloads the
				// save count and rating flag and goes back to editing.
				if (resultCode == RESULT_OK) {
					goToTopScreen();
				} else {
					SharedPreferences pref = PreferenceManager
							.getDefaultSharedPreferences(AEdit.this);
					try {
						savedCount = pref.getInt(
								getString(R.string.set_saved_count), 0);
						askRatings = pref.getBoolean(
								getString(R.string.set_ask_ratings), true);
					} catch (Exception e) {
					}
					showBlurMenu();
				}
				break;

		}
	}

	/****************************************************************/
	/*************************** onClick ****************************/
	/****************************************************************/
	@Override
	public void onClick(View v) {

		int id = v.getId();

		// Switching to any main menu other than filter closes the effect slider panel.
		if (id == R.id.m_img_photo || id == R.id.m_img_blur
				|| id == R.id.m_img_eraser || id == R.id.m_img_save) {
			filterEffectShown = false;
			findViewById(R.id.menu_seek_filter_effect).setVisibility(
					View.GONE);
		}

		switch (v.getId()) {
		case R.id.img_cancel_blur:
			if (graffitiView != null) {
				graffitiView.resetPaintAlpha();
			}
			resetSeekBar(1);
			break;

		case R.id.img_cancel_bright:
			if (graffitiView != null) {
				graffitiView.resetBrightness();
			}
			resetSeekBar(2);
			break;

		case R.id.img_cancel_warmth:
			if (graffitiView != null) {
				graffitiView.resetWarmth();
			}
			resetSeekBar(3);
			break;

		case R.id.img_cancel_filter_eff:
			if (graffitiView != null) {
				filterEffectProgress = graffitiView.resetEffectValue();
			}
			resetSeekBar(4);
			break;

		case R.id.img_cancel_eraser_size:
			resetSeekBar(5);
			break;

		case R.id.img_cancel_eraser_alpha:
			resetSeekBar(6);
			break;

		case R.id.move_txt_flip_h:
		case R.id.move_btn_flip_h:
			if (graffitiView != null) {
				graffitiView
						.setFlip(1);
			}
			break;

		case R.id.move_txt_flip_v:
		case R.id.move_btn_flip_v:
			if (graffitiView != null) {
				graffitiView.setFlip(2);
			}
			break;

		case R.id.move_txt_zoom_in:
		case R.id.move_btn_zoom_in:
			if (graffitiView != null) {
				// Each tap scales by 1.2 or 0.8; these are not inverse, since one zoom in and one
				// zoom out give 1.2 × 0.8 = 0.96.
				graffitiView
						.setMoveZoom(1.2F);
			}
			break;

		case R.id.move_txt_zoom_out:
		case R.id.move_btn_zoom_out:
			if (graffitiView != null) {
				graffitiView
						.setMoveZoom(0.8F);
			}
			break;

		case R.id.move_txt_center_up:
		case R.id.move_btn_center_up:
			if (graffitiView != null) {
				graffitiView.resetToBase();
			}
			break;

		case R.id.move_txt_angle:
		case R.id.move_btn_angle:
			if (graffitiView != null) {
				graffitiView.rotateLayout();
			}
			break;

		case R.id.m_img_filter:
			if (currentMenuId != R.id.sub_filter_menu) {
				animateViewVisibility(currentMenuId, View.GONE);
				currentMenuId = R.id.sub_filter_menu;
				animateViewVisibility(currentMenuId, View.VISIBLE);
				highlightMenuButtons(R.id.m_img_filter, R.id.m_txt_filter);
				setSeekBarsVisibility(View.GONE);
				if (graffitiView != null) {
					// Each main menu sets its own touch mode, so touches on the image act
					// differently per menu.
					graffitiView.swapTouchMode(graffitiView.MODE_NONE);
				}
			}
			break;

		case R.id.filter_00:
			selectFilter(0);
			break;

		case R.id.filter_01:
			selectFilter(1);
			break;

		case R.id.filter_02:
			selectFilter(2);
			break;

		case R.id.filter_03:
			selectFilter(3);
			break;

		case R.id.filter_04:
			selectFilter(4);
			break;

		case R.id.filter_05:
			selectFilter(5);
			break;

		case R.id.filter_06:
			selectFilter(6);
			break;

		case R.id.filter_07:
			selectFilter(7);
			break;

		case R.id.filter_08:
			selectFilter(8);
			break;

		case R.id.filter_09:
			selectFilter(9);
			break;

		case R.id.filter_10:
			selectFilter(10);
			break;

		case R.id.m_img_blur:
			if (currentMenuId != R.id.sub_blur_menu) {
				animateViewVisibility(currentMenuId, View.GONE);
				currentMenuId = R.id.sub_blur_menu;
				animateViewVisibility(currentMenuId, View.VISIBLE);
				highlightMenuButtons(R.id.m_img_blur, R.id.m_txt_blur);
				setSeekBarsVisibility(View.VISIBLE);
				if (graffitiView != null) {
					graffitiView.swapTouchMode(graffitiView.MODE_BLUR);
				}
			}
			break;

		case R.id.m_img_photo:
			if (currentMenuId != R.id.sub_photo_menu) {
				animateViewVisibility(currentMenuId, View.GONE);
				currentMenuId = R.id.sub_photo_menu;
				animateViewVisibility(currentMenuId, View.VISIBLE);
				highlightMenuButtons(R.id.m_img_photo, R.id.m_txt_photo);
				setSeekBarsVisibility(View.GONE);
				if (graffitiView != null) {
					graffitiView.swapTouchMode(graffitiView.MODE_PHOTO);
				}
			}
			break;

		case R.id.m_img_eraser:
			if (currentMenuId != R.id.sub_eraser_menu) {
				animateViewVisibility(currentMenuId, View.GONE);
				currentMenuId = R.id.sub_eraser_menu;
				animateViewVisibility(currentMenuId, View.VISIBLE);
				highlightMenuButtons(R.id.m_img_eraser, R.id.m_txt_eraser);
				setSeekBarsVisibility(View.GONE);
				if (graffitiView != null) {
					graffitiView.swapTouchMode(graffitiView.MODE_DRAW);
				}
			}
			break;

		case R.id.blur_eraser_undo:
			if (graffitiView != null) {
				// The undo and redo calls return a status code that sets the undo and redo icons.
				updateUndoRedoButtons(graffitiView.undo());
			}
			break;

		case R.id.blur_eraser_redo:
			if (graffitiView != null) {
				updateUndoRedoButtons(graffitiView.redo());
			}
			break;

		case R.id.blur_eraser_clear:
			if (graffitiView != null) {
				showConfirmDialog(dialogEraserClear);
			}
			break;

		case R.id.blur_eraser_comp:
			if (graffitiView != null) {
				graffitiView.setEraserType(1);
			}
			break;

		case R.id.m_img_save:
			if (graffitiView != null) {
				// setSaveTime must run before saveImage, whose task reads getSaveImg.
				graffitiView.setSaveTime(true);
				saveImage();
			}
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is set before super.onCreate and setContentView so the window is
		// created without the status bar.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_aedit);

		sourceUri = null;
		Intent intent;
		try {
			intent = getIntent();
			fromCropper = intent.getBooleanExtra(
					"From_ACropActivity_Cropped", false);
		} catch (Exception e) {
		}

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(AEdit.this);
		try {
			sourceUri = Uri.parse(pref.getString(
					getString(R.string.set_img_uri),
					getString(R.string.setvalue_no_uri)));
		} catch (Exception e) {

		}
		try {
			savedCount = pref.getInt(getString(R.string.set_saved_count), 0);
			askRatings = pref.getBoolean(getString(R.string.set_ask_ratings),
					true);
		} catch (Exception e) {
		}

		// Outside a Japanese locale the rating prompt is turned off and stored as off, so it stays
		// off on later starts.
		if (askRatings) {
			if (!Locale.getDefault().equals(Locale.JAPAN)) {
				askRatings = false;
				try {
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean(getString(R.string.set_ask_ratings),
							askRatings);
					editor.apply();
				} catch (Exception e) {
				}
			}
		}

		// bindViews must come before highlightMenuButtons and applyButtonWidths, and the selected
		// pair is set first because highlightMenuButtons repaints it before painting the new one.
		loadBannerAd(R.id.edit_adView_banner);
		initInterstitialAd();
		bindViews();
		currentMenuId = R.id.sub_filter_menu;
		selectedButtonId = R.id.m_img_filter;
		selectedTextId = R.id.m_txt_filter;
		highlightMenuButtons(selectedButtonId, selectedTextId);
		applyButtonWidths();

		// The setvalue_no_uri string marks that no image is stored; only a real URI starts
		// LoadTask.
		if (sourceUri != null
				&& !sourceUri.toString().equals(
						getString(R.string.setvalue_no_uri))) {
			new LoadTask(this).execute(sourceUri);
		} else if (graffitiView == null) {
			// With no stored image the user is told and sent to the picker.
			ToastUtil.show(
					getApplicationContext(),
					getString(R.string.error_load_img_for_select));
			pickImage();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// The save bitmap and image view are released before the container is emptied and the
		// thumbnail is recycled.
		recycleBitmap(saveBitmap);
		saveBitmap = null;

		if (graffitiView != null) {
			graffitiView.release();
			graffitiView = null;
		}
		editLayout.removeAllViews();
		editLayout = null;

		recycleBitmap(filterThumb);
		filterThumb = null;
		refreshFilterViews();
		if (bannerAd != null) {
			bannerAd.destroy();
		}
		System.gc();
		// Errors while clearing the view tree are swallowed so teardown finishes.
		try {
			cleanupView(findViewById(R.id.activity_aedit));
		} catch (Exception e) {
		}
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean onKeyEvent = false;

		// Back is always consumed, and with the default action a confirm dialog asks before
		// leaving.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (backAction) {
				case defaultBackAction:
					showConfirmDialog(dialogFinish);
					break;
			}
			onKeyEvent = true;
		}
		return onKeyEvent;
	}

	@Override
	protected void onPause() {
		if (bannerAd != null) {
			bannerAd.pause();
		}
		// Cleared before super.onPause so a SaveTask finishing during the pause sees it.
		activityResumed = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bannerAd != null) {
			bannerAd.resume();
		}
		// Set after the banner resumes, so save flows finishing later may open ASave again.
		activityResumed = true;
	}

}
