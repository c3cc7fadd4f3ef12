/*
 * Runs the camera-capture screen. init reads the language and mode from the launching intent,
 * fetches or reuses image-quality parameters kept in shared preferences, and asks for camera and
 * storage permissions. onResume opens the camera picked by the static cameraId, sizes the picture
 * and preview, attaches a FaceCameraPreview surface and, where supported, starts face detection;
 * onPause releases the camera again. A photo taken by takePicture or an image picked from the
 * gallery becomes imagePath, which openPreviewActivity hands to PhotoPreivewActivity before
 * finishing. Failures go to BTBP.openCameraCallbacks through reportError, which also closes the
 * screen.
 */
package org.elrilin.btbplibrary.Activities;

import Utilities.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.elrilin.btbplibrary.BTBP;
import org.elrilin.btbplibrary.R;
import org.elrilin.btbplibrary.FaceCameraPreview;
import org.elrilin.btbplibrary.ApiClient;
import org.elrilin.btbplibrary.ServiceResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class CameraActivity extends Activity
{

	FaceCameraPreview cameraPreview;
	/**
	 * Static, so it holds the Utils built by the most recent init and is shared by every instance.
	 */
	private static Utils utils;
	private ViewGroup controlsLayout;
	private RelativeLayout previewLayout;
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private SoundPool soundPool;
	private int clickSoundId;
	/**
	 * Static, like faceBox, so it points at the view of whichever instance ran init last.
	 */
	public static ImageButton captureButton;
	int screenWidth = 0;
	int screenHeight = 0;
	/**
	 * Static, so the chosen camera outlives this activity; openCamera opens it, toggleCamera flips
	 * it, and configureCamera and supportsFaceDetection compare it with the facing constants.
	 */
	public static int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
	/**
	 * Cleared by openPreviewActivity so that onPause leaves the preview surface in the layout
	 * while the activity is finishing.
	 */
	private boolean keepPreview = true;
	String fldLibraryPath = null;
	public static ImageView faceBox;
	private ImageView faceOutline;
	private HashMap<String, HashMap<String, String>> rejectionMessages;
	/**
	 * Written by openCamera from the open camera's parameters; it stays 0 until a camera has been
	 * opened, and supportsFaceDetection requires it to be nonzero.
	 */
	private static int maxFaces = 0;
	private SharedPreferences preferences;
	/**
	 * A value of 1 makes init open the gallery picker at once instead of waiting for a capture.
	 */
	private int mode = 0;
	/**
	 * Set when startPreview builds a fresh surface and cleared in onPause, so Retake can tell
	 * whether a new surface is needed or the camera only has to be reopened.
	 */
	private boolean cameraStarted = false;
	BTBP.OpenCameraCallback callback;
	private String imagePath;
	private String langCode;
	/**
	 * Language stored before this launch; loadIqcParams fetches the parameters again when it
	 * differs from langCode.
	 */
	private String savedLangCode;

	/**
	 * Only the error code reaches the callback; the message is not passed on, and the activity
	 * then finishes.
	 */
	private void reportError(int error, String message)
	{
		callback.onError(error);
		finish();
	}

	private boolean hasPermission(String permission)
	{
		// Below API 23 permissions are granted at install time, so every check passes.
		if (!needsRuntimePermissions()) { return true; }

		return PermissionChecker.checkSelfPermission(this, permission) == PermissionChecker.PERMISSION_GRANTED;
	}

	public static boolean supportsFaceDetection()
	{
		// Face detection runs only on the back camera, on API 16 or later, when getRamSize returns
		// at least 820 and the open camera can detect at least one face.
		return Utils.getRamSize() >= 820 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && cameraId == Camera.CameraInfo.CAMERA_FACING_BACK && maxFaces != 0;

	}

	/**
	 * Must run after setContentView because it looks up views, and preferences must be set before
	 * loadIqcParams reads it.
	 */
	private void init()
	{
		utils = new Utils(this);
		Intent intent = getIntent();
		langCode = intent.getStringExtra("langCode");
		if (langCode == null)
		{
			langCode = "en-US";
		}
		// The old value is read before it is overwritten so that loadIqcParams can compare the two
		// languages.
		savedLangCode = utils.getSharedPreferenceString("langCode");
		utils.setSharedPreferenceValue("langCode", langCode);
		callback = BTBP.openCameraCallbacks;
		mode = intent.getIntExtra("currentMode", 0);
		boolean isStartOver = intent.getBooleanExtra("isStartOver", false);

		if (isStartOver)
		{
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		} else
		{
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		preferences = utils.getSharedPreference();
		captureButton = (ImageButton) this.findViewById(R.id.capture_button);
		faceBox = (ImageView) findViewById(R.id.box);
		faceBox.setVisibility(View.GONE);
		previewLayout = (RelativeLayout) this.findViewById(R.id.preview);
		controlsLayout = (ViewGroup) findViewById(R.id.controls_layout);
		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		clickSoundId = soundPool.load(getApplicationContext(), R.raw.camera_click, 1);
		faceOutline = (ImageView) findViewById(R.id.face_outline);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// With fewer than two cameras the toggle is hidden, and a front request is turned into the
		// index of the first front-facing camera, or back when there is none; for example, a
		// single front camera listed at index 0 gives cameraId 0.
		if (Camera.getNumberOfCameras() < 2)
		{
			((ImageButton) this.findViewById(R.id.toggle_camera)).setVisibility(View.INVISIBLE);
			if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				int cameraId = findFrontCameraId();
				if (cameraId == -1)
				{
					CameraActivity.cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
				} else
				{
					CameraActivity.cameraId = cameraId;
				}

			}
		}
		// loadIqcParams may start an asynchronous fetch behind a dialog; the permission request
		// below is made without waiting for it.
		loadIqcParams();
		if (mode == 1) openGallery(null);
		requestCameraPermissions();
		loadLibraryPath();
	}

	private void loadLibraryPath()
	{
		fldLibraryPath = utils.getFLDLibraryPath();

	}

	private void requestCameraPermissions()
	{
		String[] permissions;
		if (needsRuntimePermissions())
		{
			if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !hasPermission(Manifest.permission.CAMERA))
			{
				permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
				ActivityCompat.requestPermissions(CameraActivity.this, permissions, 1);
			} else if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(CameraActivity.this, permissions, 1);
			} else if (!hasPermission(Manifest.permission.CAMERA))
			{
				permissions = new String[]{Manifest.permission.CAMERA};
				ActivityCompat.requestPermissions(CameraActivity.this, permissions, 1);
			}

		}

	}

	/**
	 * Builds a map from each entry's Code to its ResponseTitle and ResponseContent, taken from the
	 * RejectionMsgs array in the stored JSON. A JSON error is printed and can leave the map partly
	 * filled.
	 */
	private void parseRejectionMessages()
	{
		try
		{
			if (preferences.contains("IQCParams"))
			{

				String iqcParams = preferences.getString("IQCParams", "");
				JSONObject rejectionMessagesResponse = new JSONObject(iqcParams);
				JSONArray rejectionMsgs = rejectionMessagesResponse.getJSONArray("RejectionMsgs");
				rejectionMessages = new HashMap<>();
				int msgsLen = rejectionMsgs.length();
				for (int i = 0; i < msgsLen; i++)
				{
					HashMap<String, String> msgs = new HashMap<>();
					msgs.put("ResponseContent", rejectionMsgs.getJSONObject(i).getString("ResponseContent"));
					msgs.put("ResponseTitle", rejectionMsgs.getJSONObject(i).getString("ResponseTitle"));
					rejectionMessages.put(rejectionMsgs.getJSONObject(i).getString("Code"), msgs);
				}

			} else
			{
				// With nothing stored yet, it falls back to fetching; a successful fetch calls
				// back into this method.
				loadIqcParams();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void loadIqcParams()
	{

		// The parameters are fetched when none are stored or when the language has changed since
		// the last launch; otherwise the stored copy is parsed.
		if (!preferences.contains("IQCParams") || !savedLangCode.equals(langCode))
		{
			// Not cancelable, so the screen stays blocked until the service answers.
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage("Initializing...");
			dialog.setCancelable(false);
			dialog.show();
			ApiClient.ServiceCallback callback = new ApiClient.ServiceCallback()
			{
				@Override
				public void onServiceCallSuccess(ServiceResponse response, int requestCode)
				{
					dialog.dismiss();
					// Only the response tagged 304, the request code passed to requestIqcForCamera
					// below, is processed; any other response just dismisses the dialog.
					if (requestCode == 304)
					{
						if (response.success && response.body != null)
						{
							// Stored under IQCParams, the key parseRejectionMessages reads.
							utils.setSharedPreferenceValue("IQCParams", response.body);
							parseRejectionMessages();
						} else
						{
							String errorMessage = response.errorMessage;
							int error = response.errorCode;
							reportError(error, errorMessage);
						}

					}
				}
			};

			ApiClient client = new ApiClient(callback);
			client.requestIqcForCamera(langCode, 304);
		} else
		{
			parseRejectionMessages();

		}
	}

	/**
	 * Chooses the largest picture size of at most 5 megapixels, then the largest preview size with
	 * exactly the same height-to-width ratio, and sizes the preview layout to fit the screen at
	 * that ratio.
	 */
	private void configureCamera()
	{
		if (camera == null)
		{
			Log.d("CameraActivity", "Can not set camera parameters on null camera object");
			return;
		}
		camera.setDisplayOrientation(90);
		Camera.Parameters cameraParams = camera.getParameters();

		List<Camera.Size> supportedSizes = cameraParams.getSupportedPictureSizes();

		Camera.Size finalRes = null;
		long resolution = 0;
		for (Camera.Size supporedSize : supportedSizes)
		{
			// For example, 2592x1944 is about 5.04 megapixels and is skipped, while 2560x1920 is
			// about 4.92 and can be chosen.
			float megaPixel = (supporedSize.width * supporedSize.height) / 1000000f;
			Log.d("supportedSizes", "wdith " + supporedSize.width + "--" + supporedSize.height);
			if (supporedSize.width * supporedSize.height > resolution && megaPixel <= 5)
			{
				finalRes = supporedSize;
				resolution = supporedSize.width * supporedSize.height;
			}
		}
		Log.d("final res ", "wdith " + finalRes.width + "--" + finalRes.height);
		cameraParams.setPictureSize(finalRes.width, finalRes.height);
		cameraParams.setJpegQuality(100);
		cameraParams.set("orientation", "portrait");
		// Height over width of the chosen picture, for example 1920/2560 = 0.75.
		float aspectRatio = (float) finalRes.height / finalRes.width;
		Camera.Size optimalSize = null;
		resolution = 0;

		supportedSizes = cameraParams.getSupportedPreviewSizes();
		// select optimal size
		for (Camera.Size supportedSize : supportedSizes)
		{
			Log.d("supportedSizes ", supportedSize.width + "-0-" + supportedSize.height);
			// The ratio has to match exactly: 1280x960 (0.75) qualifies, 1280x720 does not. If no
			// size matches, the preview size and layout are left unchanged.
			if (supportedSize.height * supportedSize.width > resolution && (float) supportedSize.height / supportedSize.width == aspectRatio)
			{
				resolution = supportedSize.height * supportedSize.width;
				optimalSize = supportedSize;
				Log.d("supportedSizes final ", supportedSize.width + "-0-" + supportedSize.height);
			}
		}
		if (optimalSize != null)
		{
			int width, height;
			// Preview sizes are reported landscape; they are swapped to portrait because the
			// display is rotated 90 degrees.
			if (optimalSize.width > optimalSize.height)
			{
				width = optimalSize.height;
				height = optimalSize.width;
			} else
			{
				width = optimalSize.width;
				height = optimalSize.height;
			}
			// Example: preview 1280x960 becomes 960x1280; on a 1080-wide screen the width becomes
			// 1080 and the height 1080/0.75 = 1440, and a screen shorter than 1440 then caps the
			// height and gives width = height * 0.75.
			if (width != screenWidth)
			{
				width = screenWidth;
				height = (int) (screenWidth / aspectRatio);

			}

			Log.i("setCameraParameters", "W@ :" + width + "h: " + height);
			if (height > screenHeight)
			{
				height = screenHeight;
				width = (int) (screenHeight * aspectRatio);
			}
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			previewLayout.setLayoutParams(params);
			cameraParams.setPreviewSize(optimalSize.width, optimalSize.height);
		}

		// Saved JPEGs are rotated 90 for the back camera and 270 for the front one.
		cameraParams.setRotation(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270);
		camera.setParameters(cameraParams);

	}

	/**
	 * The preview callback and cameraPreview's surface callback are detached before the camera is
	 * stopped and released. Once camera is null, later calls do nothing.
	 */
	private void releaseCamera()
	{
		if (camera != null)
		{
			camera.setPreviewCallback(null);
			cameraPreview.getHolder().removeCallback(cameraPreview);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Reuses the existing cameraPreview and surfaceHolder, unlike startPreview, which creates and
	 * adds a new surface; it serves toggleCamera and Retake while the surface is still in the
	 * layout.
	 */
	private void restartPreview()
	{
		faceBox.setVisibility(View.GONE);
		releaseCamera();
		camera = openCamera();
		if (camera != null)
		{
			configureCamera();
			try
			{
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			camera.startPreview();

			if (CameraActivity.supportsFaceDetection())
			{
				camera.setFaceDetectionListener(cameraPreview.faceDetectionListener);
				camera.startFaceDetection();
			}
		}
	}

	private boolean needsRuntimePermissions()
	{
		if (Build.VERSION.SDK_INT >= 23) return true;
		else
			return false;
	}

	public void Retake(View view)
	{
		if (!cameraStarted)
		{
			startPreview();
			cameraStarted = true;
		} else
		{
			restartPreview();
		}
	}

	public void takePicture(View view)
	{
		try
		{
			// Any exception, such as a camera already released by onPause, is ignored, so the tap
			// has no effect.
			camera.takePicture(shutterCallback, null, pictureCallback);
		} catch (Exception e)
		{
		}
	}

	/**
	 * Copies the content behind the URI into one fixed cache file, overwritten on each call, using
	 * a 96 KB buffer; returns "" if the file cannot be opened or read.
	 */
	public String copyToCache(Uri uri)
	{
		File temp = new File(getApplicationContext().getCacheDir(), "SkinCoach.jpg");
		FileOutputStream os = null;
		InputStream is = null;
		int count = 0;
		byte[] buffer = new byte[1024 * 96];
		try
		{
			os = new FileOutputStream(temp);
			is = getContentResolver().openInputStream(uri);
			while ((count = is.read(buffer)) != -1)
			{
				os.write(buffer, 0, count);
			}
		} catch (FileNotFoundException fnf)
		{
			return "";
		} catch (IOException io2)
		{
			return "";
		} finally
		{
			try
			{
				if (os != null)
				{
					os.close();
				}
				if (is != null)
				{
					is.close();
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return temp.getAbsolutePath();

	}

	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
	{
		@Override
		public void onShutter()
		{
			soundPool.play(clickSoundId, 0.5f, 0.5f, 0, 0, 1);
		}
	};

	/**
	 * Without camera permission it returns at once, so the preview only appears on a later call
	 * after the permission has been granted.
	 */
	public void startPreview()
	{
		if (!hasPermission(Manifest.permission.CAMERA)) return;
		camera = openCamera();
		if (camera != null)
		{
			configureCamera();
			cameraPreview = new FaceCameraPreview(this, camera);
			surfaceHolder = cameraPreview.getHolder();
			// The new surface is added on top, so the outline and controls are raised again to
			// stay visible.
			previewLayout.addView(cameraPreview);
			((View) faceOutline).bringToFront();
			((View) controlsLayout).bringToFront();
			try
			{
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			camera.startPreview();
			if (CameraActivity.supportsFaceDetection())
			{
				camera.setFaceDetectionListener(cameraPreview.faceDetectionListener);
				camera.startFaceDetection();
			}
		}
	}

	/**
	 * Deletes and recreates a folder named after app_name under the app's files directory, so only
	 * the newest capture is kept, then writes the JPEG under a timestamped name. Any write failure
	 * is reported as a storage error.
	 */
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
	{

		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{

			String filename = CameraActivity.this.getString(R.string.app_name);
			File dir = new File(getFilesDir(), filename + File.separator);
			if (!dir.exists())
			{
				dir.mkdirs();
			} else
			{
				utils.deleteDir(dir.getAbsolutePath());
				dir.mkdirs();
			}
			File pictureFile = new File(dir, "skincare_" + new Date().getTime() + ".jpeg");
			Log.d("image data", "data :" + data.length);
			try
			{

				FileOutputStream fos = new FileOutputStream(pictureFile);
				try
				{
					fos.write(data);
				} finally
				{
					fos.close();
				}
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
				reportError(BTBP.OpenCameraCallback.ERROR_STORAGE_ACCESS_DENIED, e.getMessage());
				return;
			} catch (Exception error)
			{
				error.printStackTrace();
				Log.d("onPictureTaken", "error in saving the picture");
				reportError(BTBP.OpenCameraCallback.ERROR_STORAGE_ACCESS_DENIED, error.getMessage());
				return;
			}
			imagePath = pictureFile.getAbsolutePath();
			// Tells the media scanner about the new file.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(pictureFile));
			getApplicationContext().sendBroadcast(intent);
			// The camera is released before moving on to the preview screen.
			releaseCamera();
			openPreviewActivity();
		}
	};

	/**
	 * Returns the index of the first front-facing camera, or -1 when there is none.
	 */
	int findFrontCameraId()
	{
		int cameraId = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				cameraId = i;
				break;
			}
		}
		return cameraId;
	}

	public void toggleCamera(View view)
	{
		Log.d("toggleCamera", "current came" + cameraId);
		// Switches between the back and front facing values, then reopens the camera on the
		// existing surface.
		cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		restartPreview();

	}

	/**
	 * Looks up the MediaStore DATA column for the URI; any failure, including an empty cursor,
	 * gives "".
	 */
	public String getPathFromUri(Uri uri)
	{
		String path = "";
		boolean success = true;
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		Cursor cursor = null;
		try
		{
			cursor = getBaseContext().getContentResolver().query(uri, filePathColumn, null, null, null);
			int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
			cursor.moveToFirst();
			path = cursor.getString(columnIndex);
		} catch (Exception e)
		{
			success = false;
		} finally
		{
			if (cursor != null) cursor.close();

		}
		return success ? path : "";
	}

	/**
	 * On failure reportError finishes the activity and null is returned, which callers check for.
	 * It also updates maxFaces for supportsFaceDetection.
	 */
	public Camera openCamera()
	{
		Camera camera = null;
		try
		{
			camera = Camera.open(cameraId);
			camera.setDisplayOrientation(90);
			maxFaces = camera.getParameters().getMaxNumDetectedFaces();

		} catch (Exception ec)
		{
			ec.printStackTrace();
			reportError(BTBP.OpenCameraCallback.ERROR_CAMERA_NOT_AVAILABLE, ec.getMessage());
		}
		return camera;
	}

	public void openPreviewActivity()
	{
		try
		{
			// Set before finish so that onPause does not remove the preview surface.
			keepPreview = false;
			Intent intent = new Intent(CameraActivity.this, PhotoPreivewActivity.class);
			intent.putExtra("ImagePath", imagePath);
			// The facing is passed on so the preview screen can mirror the image.
			intent.putExtra("CameraFacing", cameraId);
			startActivity(intent);
			this.finish();
			System.gc();
		} catch (Exception e)
		{
			Log.d("Exceptiopn", "Exception at Displaying image");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case 100:

				if (resultCode == RESULT_OK)
				{

					if (data != null)
					{
						String tempFilePath;
						Uri selectedImageUri = data.getData();
						// URIs outside /media/external/ or /storage/ are copied into the cache
						// file, and the others are resolved to a path through MediaStore.
						if (!selectedImageUri.toString().contains("/media/external/") && !selectedImageUri.toString().contains("/storage/"))
						{

							tempFilePath = copyToCache(selectedImageUri);

						} else
						{
							tempFilePath = getPathFromUri(selectedImageUri);
						}

						Log.d("imagepath :: ", "" + tempFilePath);
						imagePath = tempFilePath;
						openPreviewActivity();

					}

				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestFeature has to be called before setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_view);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		init();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		soundPool.release();
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		releaseCamera();
		if (keepPreview)
		{
			// Removing the surface here lets onResume's startPreview add a fresh one without
			// stacking surfaces.
			previewLayout.removeView(cameraPreview);
		}
		cameraStarted = false;

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:

				// The first denied permission reports its error and finishes; the break only
				// leaves the loop.
				for (String permission : permissions)
				{

					if (!hasPermission(permission))
					{
						if (permission.equals(Manifest.permission.CAMERA))
						{

							Log.d("CameraActivity", "Can not run the application because camera service permission not granted!");
							reportError(BTBP.OpenCameraCallback.ERROR_CAMERA_ACCESS_DENIED, "Can not run the application because camera service permission not granted!");
							break;
						} else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{

							Log.d("CameraActivity", "Can not run the application because write external storage service permission not granted!");
							reportError(BTBP.OpenCameraCallback.ERROR_STORAGE_ACCESS_DENIED, "Can not run the application because write external storage service permission not granted!");
							break;
						}
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume()
	{

		super.onResume();
		// Runs on every resume, including the first launch, because onPause always releases the
		// camera.
		startPreview();
		cameraStarted = true;
	}

	/**
	 * Releases the camera, then asks for any image with request code 100, which onActivityResult
	 * handles; API 19 and above also requires an openable item.
	 */
	public void openGallery(View view)
	{
		releaseCamera();
		int version = Build.VERSION.SDK_INT;
		if (version < 19)
		{
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, 100);
		} else
		{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(intent, 100);
		}
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
