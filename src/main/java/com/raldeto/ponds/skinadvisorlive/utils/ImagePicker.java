/*
 * Lets the user supply a photo from the camera or the gallery and hands it, loaded as a bitmap
 * bounded by MAX_PIC_SIZE, to an OnPhotoSelectedListener. Construction starts the flow right away:
 * with storage write permission it shows the camera/gallery chooser, otherwise it requests the
 * permission, sometimes after an explanation dialog. The host activity must forward its
 * onRequestPermissionsResult and onActivityResult calls, which reopen the chooser after a grant
 * and deliver the picked or captured image. The camera path writes to a new file exposed through a
 * FileProvider and keeps its path in mCurrentPhotoPath until the result arrives.
 */
package com.raldeto.ponds.skinadvisorlive.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ImagePicker {
    /**
     * Passed as both size bounds to ImageUtils.loadLocalBitmap for either source.
     */
    public static final int MAX_PIC_SIZE = 1000;
    /**
     * Request codes keep the forwarded results apart; onActivityResult acts only on these two, and
     * onRequestPermissionsResult only on RC_PERMISSION.
     */
    private static final int PICK_IMAGE_REQUEST = 7001;
    private static final int REQUEST_IMAGE_CAPTURE = 7002;
    private static final int RC_PERMISSION = 50;
    private final OnPhotoSelectedListener listener;
    private Activity ctx;

    public ImagePicker(Activity ctx, OnPhotoSelectedListener listener) {
        this.ctx = ctx;
        this.listener = listener;
        // Runs from the constructor, so creating an instance immediately shows a dialog or a
        // permission request.
        checkPermissions();
    }

    private void showDialogTypePick() {
        CharSequence[] items = {StringsManager.getString(R.string.from_camera), StringsManager.getString(R.string.from_galery)};

        new AlertDialog.Builder(ctx)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Indexes follow the items array: 0 is camera, 1 is gallery.
                        switch (which) {
                            case 0:
                                takePicture();
                                break;
                            case 1:
                                pickFromGallery();
                                break;
                        }
                    }
                }).create().show();
    }

    private void pickFromGallery() {
        // ACTION_PICK on the external images collection; the chosen image comes back as a URI in
        // the result data.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ctx.startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    /**
     * Launches the camera with an output file; a message is shown instead when no app handles
     * ACTION_IMAGE_CAPTURE or the file cannot be created.
     */
    private void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(ctx.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match the FileProvider declared in the app manifest,
                // and the file must lie under one of its configured paths, or getUriForFile
                // throws.
                Uri photoURI = FileProvider.getUriForFile(ctx,
                        "com.raldeto.ponds.skinadvisorlive.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Besides the intent flags, every activity that can handle the capture intent is
                // granted read and write on the URI explicitly.
                List<ResolveInfo> resInfoList = ctx.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    ctx.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                ctx.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }else{
                AlertFactory.showMessage(ctx, R.string.temp_photo_file_denied);
            }
        } else {
            AlertFactory.showMessage(ctx, R.string.no_camera_app);
        }
    }

    /**
     * Set by createImageFile and read when the capture result arrives; only the latest file is
     * remembered.
     */
    private String mCurrentPhotoPath;

    /**
     * Creates an empty JPEG file in a public subfolder of the app's internal files dir;
     * createTempFile adds a unique part after the timestamped prefix, so two captures in the same
     * second still get distinct names.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(ctx.getFilesDir(), "public");
        if (!storageDir.exists()){
            storageDir.mkdirs();
        }
        storageDir.mkdirs();

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path to read the captured photo back later
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Cancelled or failed results and unknown request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_IMAGE_REQUEST:
                    // A gallery result without data or URI is dropped, and the listener is not
                    // called.
                    if (data != null && data.getData() != null) {
                        final Uri uri = data.getData();
                        Bitmap bitmap = ImageUtils.loadLocalBitmap(uri, MAX_PIC_SIZE, MAX_PIC_SIZE);
                        listener.onPhotoSelected(bitmap, uri);
                    }
                    break;
                // The image is read back from the file the camera was told to write, not from the
                // result data.
                case REQUEST_IMAGE_CAPTURE:
                    try{
                        // If no capture path was recorded, new File(null) throws
                        // NullPointerException, which is caught here along with loading errors;
                        // the listener is then not called.
                        final Uri uri = Uri.fromFile(new File(mCurrentPhotoPath));
                        Bitmap bitmap = ImageUtils.loadLocalBitmap(uri, MAX_PIC_SIZE, MAX_PIC_SIZE);
                        listener.onPhotoSelected(bitmap, uri);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    break;
            }
        }
    }

    /**
     * Gates the chooser on WRITE_EXTERNAL_STORAGE; when it is granted the dialog opens at once,
     * otherwise the outcome arrives through onRequestPermissionsResult.
     */
    private void checkPermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            showDialogTypePick();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(ctx,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                AlertFactory.showConfirmDialog(ctx, R.string.oops, R.string.mens_storage_permission, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Here the permission is requested from the explanation dialog's click
                        // listener.
                        ActivityCompat.requestPermissions(ctx,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                RC_PERMISSION);
                    }
                });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(ctx,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        RC_PERMISSION);
            }
        }
    }

    /**
     * Only the first result is checked, since a single permission is requested; a denial or an
     * empty result does nothing further.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case RC_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDialogTypePick();
                }
                break;
            }
        }
    }


    /**
     * Receives the loaded bitmap and the URI it came from: the gallery's returned URI, or a file
     * URI for camera captures.
     */
    public interface OnPhotoSelectedListener {
        void onPhotoSelected(Bitmap bitmap, Uri uri);
    }
}
