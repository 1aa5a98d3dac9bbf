/*
 * Shows the stored photo for one day and lets the user take a new one with the system camera.
 * onCreate turns the DAY_ID extra into a yyyy-MM-dd string. getPhotoPath turns that string into a
 * single JPEG path, which setPhoto reads and cameraClicked hands to the camera as its output.
 * setPhoto runs in onResume, so the picture is reloaded whenever the activity returns to the
 * front, including after the camera closes.
 */
package org.brivozo.caltr_lite;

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
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.brivozo.caltr_lite.models.Day;
import org.brivozo.caltr_lite.util.Etc;

public class CameraActivity extends SherlockActivity {
  public final int CAMERA_REQUEST = 213595;

  private ActionBar aBar;
  private ImageView photoView;
  private View photoNotFoundText;
  /**
   * Day in yyyy-MM-dd form, which names the photo file, so each day maps to exactly one photo
   * path.
   */
  private String date;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The theme is applied before the layout is inflated so the inflated views pick it up.
    Etc.initTheme(this);
    setContentView(R.layout.ac_camera_layout);
    // -1 is the fallback when the extra is missing, and it is passed to Day.getDate unchanged.
    long dayId = getIntent().getLongExtra("DAY_ID", -1);

    Date d = Day.getDate((CaltrApp)getApplication(), dayId);

    date = DateFormat.format("yyyy-MM-dd", d).toString();

    photoView = (ImageView)findViewById(R.id.c_photo);
    photoNotFoundText = findViewById(R.id.c_photo_text);

    aBar = getSupportActionBar();
    aBar.setTitle(R.string.camera_title);
    aBar.setHomeButtonEnabled(true);
    aBar.setDisplayHomeAsUpEnabled(true);

  }

  @Override
  protected void onResume() {
    super.onResume();

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // Reloading here rather than only in onCreate shows a photo the camera has just written once
    // this activity is back in front.
    setPhoto();
  }

  @Override
  public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    getSupportMenuInflater().inflate(R.menu.camera, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    boolean ok;
    switch(item.getItemId()) {
    case android.R.id.home:
      finish();
      ok = true;
      break;
    case R.id.m_photo:
      cameraClicked();
    default:
      ok = super.onOptionsItemSelected(item);
      break;
    }

    return ok;
  }

  /**
   * Returns false when the file is absent or external storage is not mounted. Otherwise it returns
   * true, even when decoding fails and the not-found text is shown in place of the image.
   */
  private boolean setPhoto() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // The first pass fills only options.outWidth and outHeight, which calculateInSampleSize needs,
    // without decoding pixels.
    options.inJustDecodeBounds = true;

    String photoPath = getPhotoPath(date);
    File photoFile = new File(photoPath);

    if(!photoFile.exists()) {
      return false;
    }


    Bitmap bm = BitmapFactory.decodeFile(photoPath, options);

    if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      Toast.makeText(this, R.string.error_cannot_find_sdcard, Toast.LENGTH_LONG).show();
      return false;
    }

    // The matrix stays identity unless EXIF reports a 90, 180 or 270 degree turn, so an unreadable
    // EXIF block leaves the image unrotated.
    Matrix matrix = new Matrix();
    try {
      ExifInterface exif = new ExifInterface(photoPath);
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
        matrix.postRotate(90);
      } else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
        matrix.postRotate(180);
      } else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
        matrix.postRotate(270);
      }
    } catch (IOException e) {
      Log.e("SANDWICH", "Exception when trying to get photo meta! Err message: " + e.getMessage());
    }

    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    options.inSampleSize = calculateInSampleSize(options, size.x, size.y);
    options.inJustDecodeBounds = false;

    // The second pass decodes real pixels at the reduced sample size.
    bm = BitmapFactory.decodeFile(photoPath, options);
    if(bm != null) {
      bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    if(bm == null) {
      photoView.setVisibility(View.GONE);
      photoNotFoundText.setVisibility(View.VISIBLE);
      return true;
    }

    photoView.setImageBitmap(bm);
    photoView.setVisibility(View.VISIBLE);
    photoNotFoundText.setVisibility(View.GONE);

    return true;
  }

  /**
   * For example, the date yyyy-MM-dd gives <external storage>/Sandwich/photos/yyyy-MM-dd.jpg.
   */
  public static String getPhotoPath(String date) {
    return Environment.getExternalStorageDirectory() + File.separator + "Sandwich/photos" + File.separator + date + ".jpg";
  }

  /**
   * Creates the photos folder first so the camera app has somewhere to write, then passes the same
   * path that setPhoto reads.
   */
  public void cameraClicked() {
    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    File filePath = new File(Environment.getExternalStorageDirectory(), "Sandwich/photos");
    if(!filePath.exists()) {
      filePath.mkdirs();
    }
    File file = new File(getPhotoPath(date));
    Uri outputFileUri = Uri.fromFile(file);
    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
    startActivityForResult(cameraIntent, CAMERA_REQUEST); 
  }

  /**
   * If either side exceeds the request, it rounds each side's ratio and takes the smaller one. For
   * example, a 3264x2448 image on a 720x1280 screen gives a width ratio of round(4.53)=5 and a
   * height ratio of round(1.91)=2, so the result is 2.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    int inSampleSize = 1;
    final int height = options.outHeight;
    final int width = options.outWidth;

    if (height > reqHeight || width > reqWidth) {

      // Calculate ratios of height and width to requested height and width
      final int heightRatio = Math.round((float) height / (float) reqHeight);
      final int widthRatio = Math.round((float) width / (float) reqWidth);

      // Choose the smallest ratio as inSampleSize value
      inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
    }

    return inSampleSize;
  }
}
