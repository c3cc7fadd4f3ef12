/*
 * Shows a captured or picked image with either accept and retake controls or an image-quality
 * rejection message. initialize reads the path, camera facing, feedback, IQC flag and rotation
 * from the intent, then showPreview loads a bitmap sized to the screen and mirrored by facing
 * through BitmapLoader. uploadImage hands a BTBPCaptureResult to
 * BTBP.openCameraCallbacks.onSuccess and finishes; Retake opens AutoCaptureActivity, while the
 * back key and display failures are reported as errors through the same callback.
 */
package org.elrilin.btbplibrary.Activities;

import Utilities.Utils;
import Utilities.UiStrings;
import Utilities.BitmapLoader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.elrilin.btbplibrary.BTBP;
import org.elrilin.btbplibrary.BTBPCaptureResult;
import org.elrilin.btbplibrary.R;

public class PhotoPreivewActivity extends Activity
{
	Bitmap previewBitmap;
	String imagePath;
	private ViewGroup retakeButton;
	private ViewGroup uploadButton;
	private int cameraFacing = 0;
	Utils utils;
	/**
	 * Null when the launching intent has no InstantIQCFeedBack extra, which leads showPreview to
	 * show the accept controls.
	 */
	private String iqcFeedback = "";
	private boolean iqcNeeded = true;
	private int rotationAngle = 0;
	private boolean uploading = false;
	private BitmapLoader processor;
	private BTBP.OpenCameraCallback callback;

	private void initialize()
	{
		utils = new Utils(this);
		processor = new BitmapLoader();
		Intent intent = getIntent();
		callback = BTBP.openCameraCallbacks;
		imagePath = intent.getStringExtra("ImagePath");
		cameraFacing = intent.getIntExtra("CameraFacing", 0);
		iqcFeedback = intent.getStringExtra("InstantIQCFeedBack");
		iqcNeeded = intent.getBooleanExtra("IsAndroidIQCNeeded", true);
		rotationAngle = intent.getIntExtra("RotationAngle", 0);
		retakeButton = (ViewGroup) findViewById(R.id.retake_btn);
		uploadButton = (ViewGroup) findViewById(R.id.upload_btn);
		// Without an ImagePath extra nothing is loaded and the view stays empty.
		if (imagePath != null)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			showPreview(imagePath, width, height);
		}
	}

	private void reportError(int error)
	{
		callback.onError(error);
		finish();
	}

	/**
	 * Both buttons are disabled so a second tap cannot start another action before this screen
	 * closes.
	 */
	public void Retake(View view)
	{
		uploadButton.setEnabled(false);
		view.setEnabled(false);
		Intent intent = new Intent(PhotoPreivewActivity.this, AutoCaptureActivity.class);
		intent.putExtra("isBack", true);
		intent.putExtra("Mode", 0);
		startActivity(intent);
		this.finish();
		System.gc();
	}

	public void showPreview(final String filePath, int width, int height)
	{
		Bitmap bitmap = null;
		try
		{
			bitmap = processor.loadMirroredBitmap(filePath, width, height, cameraFacing);
			previewBitmap = bitmap;
			TextView okTextView = (TextView) findViewById(R.id.tv_ok);
			TextView retakeTextView = (TextView) findViewById(R.id.retake_txt);
			okTextView.setText(Utils.getAppStringByKey(UiStrings.okLabel));
			retakeTextView.setText(Utils.getAppStringByKey(UiStrings.retakeLabel));
			LinearLayout acceptLayout = ((LinearLayout) findViewById(R.id.accept_layout));
			RelativeLayout rejectionDescription = ((RelativeLayout) findViewById(R.id.rejection_des));
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rejectionDescription.getLayoutParams();
			// The rejection panel is 90% of the bitmap width, for example 900 px for a 1000 px
			// bitmap.
			params.width = (int) (bitmap.getWidth() * 0.9);
			rejectionDescription.setLayoutParams(params);
			acceptLayout.setVisibility(View.VISIBLE);
			rejectionDescription.setVisibility(View.GONE);
			if (iqcFeedback != null && iqcFeedback.length() > 0)
			{
				acceptLayout.setVisibility(View.GONE);
				rejectionDescription.setVisibility(View.VISIBLE);
				TextView descriptionTextView;
				TextView titleTextView;
				String title;
				String description;
				// The feedback is read as title, newline, description, and any further lines are
				// ignored; for example "Too dark\nMove to light" gives the title "Too dark". A
				// single line falls back to the default texts.
				String[] feedback = iqcFeedback.split("\n");
				if (feedback.length > 1)
				{
					description = feedback[1];
					title = feedback[0];
				} else
				{
					title = "Face Not Detected";
					description = "You may come to Close or too away from the camera";
				}
				descriptionTextView = (TextView) findViewById(R.id.err_des);
				titleTextView = (TextView) findViewById(R.id.err_title);
				descriptionTextView.setText(description);
				titleTextView.setText(title);
				((ImageView) findViewById(R.id.preview_image)).setImageBitmap(previewBitmap);
			} else
			{
				acceptLayout.setVisibility(View.VISIBLE);
				rejectionDescription.setVisibility(View.GONE);
				ImageView preview = (ImageView) findViewById(R.id.preview_image);
				preview.setImageBitmap(bitmap);
			}
		} catch (Exception e)
		{
			// Any failure, including a bitmap that could not be loaded, reports
			// ERROR_IMAGE_DISPLAY and finishes.
			reportError(BTBP.OpenCameraCallback.ERROR_IMAGE_DISPLAY);
			e.printStackTrace();
		}
		System.gc();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_preview);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		initialize();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The bitmap is recycled only once, even if recycling was already done elsewhere.
		if (previewBitmap != null)
		{
			if (!previewBitmap.isRecycled())
			{
				previewBitmap.recycle();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean success = false;
		switch (keyCode)
		{
			// Back is reported as an error that finishes the screen, and false is returned for it.
			case KeyEvent.KEYCODE_BACK:
				reportError(BTBP.ERROR_BACK_BUTTON_PRESSED);
				break;
			default:
				success = super.onKeyDown(keyCode, event);
				break;

		}
		return success;

	}

	public void uploadImage(View view)
	{
		retakeButton.setEnabled(false);
		view.setEnabled(false);
		// The name is the text after the last '/', for example "SkinCoach.jpg" from a path ending
		// in /cache/SkinCoach.jpg.
		String imageName = imagePath.substring(imagePath.lastIndexOf('/') + 1, imagePath.length());
		int rotation = rotationAngle;
		int facing = cameraFacing;
		BTBPCaptureResult botResult = new BTBPCaptureResult(imagePath, imageName, rotation, facing, iqcNeeded);
		callback.onSuccess(botResult);
		finish();

	}
}
