/*
 * Prepares images for upload and downloads remote files, writing each to local storage with
 * optional AES handling around both directions. An upload starts from a file, a Base64 string or a
 * Bitmap and always ends in the Bitmap overload. That overload resizes, rotates and
 * JPEG-compresses the image to a temp file, then encrypts it to a second temp file and sends that
 * file as a multipart POST whose JSON reply holds the stored URL. A download reads the whole
 * response into memory, then writes it as-is or passes it through decrypt. Both paths remove their
 * temp files and report failure as null or false rather than throwing.
 */
package com.raldeto.ponds.skinadvisorlive.data.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.model.event.FileUploadedEvent;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.crypto.AESInputStream;
import com.raldeto.ponds.skinadvisorlive.utils.crypto.AESOutputStream;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.util.ByteArrayBuffer;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class FileUtils {

    private static final String UPLOAD_PIC_URL = "uploads/images";
    private static final String UPLOAD_PIC_URL_ENCRIPTED = "uploads/images/profile";

    // Type of requests
    public static final String T_AVATAR = "avatar";
    public static final String T_SKIN_ANALYSIS = "skinImageAnalysis";

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static FileUtils instance = null;
    private Context ctx = MSAApplication.getInstance();

    public static FileUtils getInstance(){
        if(instance == null){
            instance = new FileUtils();
        }
        return instance;
    }

    /**
     * Makes up to three attempts and returns true after the first one that fully writes
     * destination. The loop condition pre-increments, so failures leave retryCounter at 1, then 2,
     * then 3, and 3 < MAX_RETRIES ends the loop. A non-null authPassword routes the bytes through
     * decrypt. Any exception, including the IllegalStateException that decrypt throws for I/O
     * errors, only logs and counts as a failed attempt.
     */
    public static boolean downloadFile(String address, File destination, String authPassword)  {
        final int MAX_RETRIES = 3;
        int retryCounter = 0;
        boolean success = false;
        do {
            if(retryCounter > 0){
                Log.d("SyncFile", "Download Retry (num:"+ retryCounter +"): " +address);
            }
            BufferedInputStream bis = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(address);
                URLConnection urlConnection = url.openConnection();
                urlConnection.setRequestProperty("connection", "close");

                // Only the read timeout is set, so a stalled read fails after 15 s and is retried.
                int timeout = 15000; // 15sec
                urlConnection.setReadTimeout(timeout);
                urlConnection.connect();
                is = urlConnection.getInputStream();

                bis = new BufferedInputStream(is);

                byte[] data;
                int current = 0;
                int type = 1024;
                // The buffer starts at 1024 bytes and grows as needed, because the whole body must
                // be in memory before it is decrypted or written.
                ByteArrayBuffer baf = new ByteArrayBuffer(type);
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }

                data = baf.toByteArray();
                if (authPassword != null) {
                    decrypt(data, destination, authPassword);
                } else {
                    // Passing false truncates any existing destination rather than appending to
                    // it.
                    fos = new FileOutputStream(destination, false);
                    fos.write(data);
                    fos.close();
                }
                success = true;
                break;
            } catch (Exception ex) {
                Log.e("FileUtils", "Error while downloading and saving file !");
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (IOException ineex) {
                }
                try {
                    if (bis != null) bis.close();
                } catch (IOException ineex) {
                }
                try {
                    if (is != null) is.close();
                } catch (IOException ineex) {
                }
            }
        } while (!success && ++retryCounter < MAX_RETRIES);
        return success;
    }

    /**
     * Reads the EXIF orientation before decoding, because BitmapFactory does not apply it. Only
     * the three pure rotations map to an angle; normal, mirrored and missing orientations keep
     * rotate at 0. Any exception, such as an unreadable file, returns null.
     */
    public String uploadImageSync(File f, String type, String encryptKey) {
        try {
            ExifInterface ei = new ExifInterface(f.getAbsolutePath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int rotate = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
            Bitmap srcBmp = BitmapFactory.decodeFile(f.getPath());
            return uploadImageSync(srcBmp, type, rotate, encryptKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String uploadImageSync(String image, String type, String encryptKey) {
        return uploadImageSync(image, type, 0, encryptKey);
    }

    /**
     * The image string must be Base64 with default flags. Decoding or upload exceptions are
     * printed and turned into null.
     */
    public String uploadImageSync(String image, String type, int rotate, String encryptKey) {
        try {
            Log.d("FileUtils", "Uploading image. Type: " + type);

            byte[] imgBytesData = android.util.Base64.decode(image, android.util.Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(imgBytesData, 0, imgBytesData.length);

            return uploadImageSync(bmp, type, rotate, encryptKey);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Nullable
    public String uploadImageSync(Bitmap bmp, String type, int rotate, String encryptKey) throws IOException {
        File file = File.createTempFile("msa_image_upload", ".jpg");
        bmp = ImageUtils.resizeBitmap(bmp, 768, 1024);
        if (rotate != 0) {
            bmp = ImageUtils.rotateImage(bmp, rotate);
        }

        FileOutputStream stream = new FileOutputStream(file);
        boolean success = bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        stream.close();
        bmp.recycle();

        // A failed compress leaves an incomplete JPEG, so the temp file is deleted and nothing is
        // uploaded.
        if (!success) {
            file.delete();
            return null;
        }
        String res = uploadImageSyncEncrypted(file, type, encryptKey);
        file.delete();

        return res;
    }

    /**
     * Sends f as the "image" part to the API base plus UPLOAD_PIC_URL_ENCRIPTED with the saved
     * auth headers. A reply without a "url" key makes getString throw, which ends in null, and an
     * empty URL also returns null. The FileUploadedEvent is posted only when a URL came back.
     */
    public String uploadImageFileSync(File f, String type) {
        try {
            Log.d("FileUtils", "Uploading image file. Type: " + type);

            MultipartUtility multipartUtility = new MultipartUtility(
                    JSONUtils.getInstance().getUrlApi() + UPLOAD_PIC_URL_ENCRIPTED, "UTF-8", Prefs.getAuthHeaders());
            multipartUtility.addFilePart("image", f);

            String responseStr = multipartUtility.finish();

            JSONObject response = new JSONObject(responseStr);
            String returnedUrl = response.getString("url");
            if (returnedUrl == null || returnedUrl.length() <= 0) return null;

            EventBus.getDefault().post(new FileUploadedEvent(f, type));
            return returnedUrl;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the first 16 characters of encryptKey, as UTF-8 bytes, as the AES key. A key shorter
     * than 16 characters throws inside the try and yields null. The plaintext length is passed to
     * AESOutputStream before any data is written.
     */
    private String uploadImageSyncEncrypted(File f, String type, String encryptKey) {
        File outputFile = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            Log.d("FileUtils", "Started Encryption");

            outputFile = File.createTempFile("msa_image_upload", ".jpg");

            inputStream = new FileInputStream(f);
            outputStream = new FileOutputStream(outputFile);
            int length = (int) f.length();
            AESOutputStream aos = new AESOutputStream(outputStream, encryptKey.substring(0, 16).getBytes("UTF-8"), length);
            byte[] buffer = new byte[256000];
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                aos.write(buffer, 0, bytesRead);
            }

            inputStream.close();
            // aos is closed before the outputStream it wraps, and both must be closed before
            // outputFile is uploaded.
            aos.close();
            outputStream.close();

            Log.d("FileUtils", "Encryption finished");

            // The encrypted temp file is what gets uploaded, and its File object is the one
            // carried by the event. It is deleted right after the upload, and the finally block
            // deletes it again for paths that fail earlier.
            String res = uploadImageFileSync(outputFile, type);
            outputFile.delete();
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            if (outputFile != null) outputFile.delete();
        }
        return null;
    }

    /**
     * Writes the downloaded bytes to a temp file so that AESInputStream can read them as a stream.
     * It then copies the decrypted output into output in 100 KiB chunks, overwriting any existing
     * content. The key is the first 16 characters of password, as in the upload path. IOException
     * is wrapped in IllegalStateException, and the temp file is always deleted.
     */
    private static void decrypt(byte[] data, File output, String password) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidAlgorithmParameterException {
        File fileTmp = null;
        FileOutputStream fos = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {

            // Save encrypted file temporarily
            fileTmp = File.createTempFile("msa_image_download", ".jpg");
            fos = new FileOutputStream(fileTmp, false);
            fos.write(data);
            fos.close();

            byte[] buffer = new byte[1024 * 100];
            inputStream = new FileInputStream(fileTmp);
            outputStream = new FileOutputStream(output);
            AESInputStream ais = new AESInputStream(inputStream, password.substring(0, 16).getBytes("UTF-8"));
            int bytesRead = 0;

            while ((bytesRead = ais.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            ais.close();
            inputStream.close();
            outputStream.close();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        } finally {
            closeQuietly(fos);
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            if (fileTmp != null) fileTmp.delete();
        }

    }

    /**
     * Accepts null and ignores IOException, so the finally blocks can call it on streams that are
     * unset or already closed.
     */
    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    @Nullable
    public Uri getUriToShare(Activity ctx, String fileName) {
        File filesDir = new File(ctx.getFilesDir(), "img");
        File file = new File(filesDir, fileName);
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(ctx,
                    "com.raldeto.ponds.skinadvisorlive.fileprovider",
                    file);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            AlertFactory.showMessage(ctx, R.string.file_cant_be_shared);
            return null;
        }
        return uri;
    }
}
