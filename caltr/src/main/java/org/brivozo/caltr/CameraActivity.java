/*
 * Shows the photo saved for one day and lets the user take a new one with the camera app. onCreate
 * turns the DAY_ID extra into a yyyy-MM-dd string held in date, and both setPhoto and
 * cameraClicked pass that string to getPhotoPath, so the camera writes to the same file the viewer
 * reads. onResume reloads the photo each time the activity comes back to the foreground. setPhoto
 * reads the image bounds first, picks a sample size from calculateInSampleSize, then decodes the
 * image and rotates it by its EXIF orientation.
 */
package org.brivozo.caltr;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.brivozo.caltr.models.Day;
import org.brivozo.caltr.util.Etc;

public class CameraActivity extends SherlockActivity {
	/**
	 * Request code that tags the camera launch in cameraClicked.
	 */
	public final int CAMERA_REQUEST = 213595;
	private ActionBar aBar;
	private ImageView photoView;
	private View photoNotFoundText;
	/**
	 * Day's date as yyyy-MM-dd, used as the photo file name; it must be set in onCreate before
	 * onResume calls setPhoto.
	 */
	private String date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Etc.initTheme(this);
		setContentView(R.layout.ac_camera_layout);

		// Falls back to -1 when the extra is absent, and that value is passed on to Day.getDate
		// unchanged.
		long dayId = getIntent().getLongExtra("DAY_ID", -1);
		Date di = Day.getDate((CaltrApp) getApplication(), dayId);
		date = DateFormat.format("yyyy-MM-dd", di).toString();

		photoView = (ImageView) findViewById(R.id.c_photo);
		photoNotFoundText = findViewById(R.id.c_photo_text);

		// Setup the action bar
		aBar = getSupportActionBar();
		aBar.setTitle(R.string.camera_title);
		aBar.setHomeButtonEnabled(true);
		aBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lock to portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Reloading on every resume lets a photo just taken with the camera app show up on return.
		setPhoto();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.camera, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean rtnval = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			rtnval = true;
			break;

		case R.id.m_photo:
			cameraClicked();
			// falls through to the default handling

		default:
			// For the photo item this also runs, so its return value comes from the superclass
			// rather than being true.
			rtnval = super.onOptionsItemSelected(item);
			break;
		}

		return rtnval;
	}

	/**
	 * Sets the bitmap in the image view
	 * 
	 * @return true if a photo exists
	 */
	private boolean setPhoto() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the dimensions are read into outWidth and outHeight, with no pixels allocated, so
		// the sample size can be chosen before the real decode.
		options.inJustDecodeBounds = true;

		String photoPath = CameraActivity.getPhotoPath(date);
		File file = new File(photoPath);
		// A missing file returns early without touching either view, so the layout's default
		// visibility stays.
		if (!file.exists()) {
			return false;
		}

		BitmapFactory.decodeFile(photoPath, options);

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.error_cannot_find_sdcard,
					Toast.LENGTH_LONG).show();
			return false;
		}

		Matrix matrix = new Matrix();
		try {
			ExifInterface exif = new ExifInterface(photoPath);
			int orientInt = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only these three EXIF values rotate the image; any other value leaves the identity
			// matrix.
			if (orientInt == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			} else if (orientInt == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			} else if (orientInt == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			}
		} catch (IOException e) {
			// On failure the photo is still shown, just without rotation.
			Log.e("SANDWICH",
					"Exception when trying to get photo meta! Err message: "
							+ e.getMessage());
		}

		Display display = getWindowManager().getDefaultDisplay();
		Point screensize = new Point();
		display.getSize(screensize);
		options.inSampleSize = calculateInSampleSize(options,
				screensize.x, screensize.y);
		options.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(photoPath, options);
		if (bmp != null) {
			// Applies the EXIF rotation to the decoded bitmap; true turns on filtering while
			// transforming.
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
					matrix, true);
		}
		// A decode failure shows the not-found text, yet the method still returns true.
		if (bmp == null) {
			photoView.setVisibility(View.GONE);
			photoNotFoundText.setVisibility(View.VISIBLE);

			return true;
		} else {
			photoView.setImageBitmap(bmp);
			photoView.setVisibility(View.VISIBLE);
			photoNotFoundText.setVisibility(View.GONE);

			return true;
		}
	}

	/**
	 * Get the file name where a photo would be saved
	 * 
	 * @param date
	 *            The date of the photo, formatted as yyyy-MM-dd
	 * @return The file path to the photo
	 */
	public static String getPhotoPath(String date) {
		// One fixed path per date under the external storage root, so each day maps to a single
		// photo file.
		return Environment.getExternalStorageDirectory() + File.separator
				+ "Sandwich/photos" + File.separator + date + ".jpg";
	}

	/**
	 * Click handler for camera button
	 */
	public void cameraClicked() {
		Intent cameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		// File path generation
		File imgDir = new File(Environment.getExternalStorageDirectory(),
				"Sandwich/photos");
		// The directory is created first so the camera app has somewhere to write the file.
		if (!imgDir.exists()) {
			imgDir.mkdirs();
		}

		// Start the activity
		cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(getPhotoPath(date))));
		startActivityForResult(cameraIntent, CAMERA_REQUEST);
	}

	/**
	 * Takes the smaller rounded ratio so neither side is shrunk much below the request, e.g.
	 * 4000x3000 against 1080x1920: heightRatio round(1.56)=2, widthRatio round(3.70)=4, result 2;
	 * images within both limits keep 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}
}
