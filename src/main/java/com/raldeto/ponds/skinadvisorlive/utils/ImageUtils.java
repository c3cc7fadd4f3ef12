package com.raldeto.ponds.skinadvisorlive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.btbp.BTBPUtils;
import com.raldeto.ponds.skinadvisorlive.data.api.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Shows, downloads and keeps the app's pictures. Local pictures live in the files folder "img":
 * a downloaded picture is kept there under a name made from its URL, and the name is what
 * callers store and pass back ("local url").
 */
public class ImageUtils {

    private static final String IMG_DIR = "img";
    private static final String PROFILE_PICTURE = "profile.jpg";

    private static ImageUtils instance = null;

    private final Context ctx = MSAApplication.getInstance();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface FileLoadingListener {
        void onFileLoaded();

        void onError();
    }

    public interface BitmapListener {
        void onLoaded(Bitmap bitmap);

        void onError();
    }

    public interface FileDownloadedListener {
        void onFileDownloaded(String localUrl);

        void onError();
    }

    public static ImageUtils getInstance() {
        if (instance == null) {
            instance = new ImageUtils();
        }
        return instance;
    }

    // ---------- Local files ----------

    private File getImgDir() {
        File dir = new File(ctx.getFilesDir(), IMG_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * File of a picture: an http URL maps to its downloaded copy, a file URI or an absolute path
     * to itself, and any other name to that name in the "img" folder.
     */
    public File getFilePath(String image) {
        if (image == null) {
            return null;
        }
        if (image.startsWith("http")) {
            return new File(getImgDir(), getLocalName(image));
        } else if (image.startsWith("file:")) {
            return new File(Uri.parse(image).getPath());
        } else if (image.startsWith("/")) {
            return new File(image);
        }
        return new File(getImgDir(), image);
    }

    /**
     * Name of the local copy of a URL: a hash of the URL plus the extension of its file name.
     */
    private String getLocalName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        String extension = "";
        if (name != null && name.lastIndexOf('.') >= 0) {
            extension = name.substring(name.lastIndexOf('.'));
            if (extension.length() > 5) {
                extension = "";
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException | IOException e) {
            return Integer.toHexString(url.hashCode()) + extension;
        }
    }

    /**
     * The local copy's file URI when the picture is already on the device, else the URL itself.
     */
    public String getConvertedUrl(String url) {
        if (url == null) {
            return null;
        }
        File file = getFilePath(url);
        if (file.exists() || !url.startsWith("http")) {
            return Uri.fromFile(file).toString();
        }
        return url;
    }

    private Uri getUri(String image) {
        return Uri.parse(getConvertedUrl(image));
    }

    public void removeFile(String image) {
        File file = getFilePath(image);
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public void removeAllFiles() {
        File[] files = getImgDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public Uri getTempImagefile(String name) {
        return Uri.fromFile(new File(getImgDir(), name));
    }

    // ---------- Downloads ----------

    /**
     * Downloads the picture and decrypts it with the key; returns the local name, or null when
     * the download fails.
     */
    public String downloadEncriptedImageSync(String url, String key) {
        if (url == null) {
            return null;
        }
        File file = getFilePath(url);
        if (FileUtils.downloadFile(url, file, key)) {
            return file.getName();
        }
        return null;
    }

    /**
     * Brings the picture into the "img" folder in the background and reports its local name on
     * the main thread. A picture already on the device is reported at once.
     */
    public void downloadImageAsync(final String url, final FileDownloadedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = getFilePath(url);
                final boolean ok;
                if (file == null) {
                    ok = false;
                } else if (url.startsWith("http")) {
                    ok = file.exists() || FileUtils.downloadFile(url, file, null);
                } else {
                    ok = file.exists();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            listener.onFileDownloaded(file.getName());
                        } else {
                            listener.onError();
                        }
                    }
                });
            }
        }).start();
    }

    // ---------- Display ----------

    public void displayImage(ImageView imageView, String url) {
        displayImage(imageView, url, null);
    }

    public void displayImage(ImageView imageView, String url, final FileLoadingListener listener) {
        if (url == null || url.length() == 0) {
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        Glide.with(imageView.getContext())
                .load(getUri(url))
                .listener(new RequestListener<Uri, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                        if (listener != null) {
                            listener.onError();
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        if (listener != null) {
                            listener.onFileLoaded();
                        }
                        return false;
                    }
                })
                .into(imageView);
    }

    public void displayGIF(ImageView imageView, String url, final FileLoadingListener listener) {
        if (url == null || url.length() == 0) {
            listener.onError();
            return;
        }
        Glide.with(imageView.getContext())
                .load(getUri(url))
                .asGif()
                .listener(new RequestListener<Uri, GifDrawable>() {
                    @Override
                    public boolean onException(Exception e, Uri model, Target<GifDrawable> target, boolean isFirstResource) {
                        listener.onError();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Uri model, Target<GifDrawable> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        listener.onFileLoaded();
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Shows a still picture, for an animated GIF its first frame.
     */
    public void displayAsBitmap(ImageView imageView, String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        Glide.with(imageView.getContext()).load(getUri(url)).asBitmap().into(imageView);
    }

    public void displayBase64Image(ImageView imageView, String base64) {
        Bitmap bitmap = decodeBase64(base64);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    public void getBitmap(String url, final BitmapListener listener) {
        if (url == null || url.length() == 0) {
            listener.onError();
            return;
        }
        Glide.with(ctx).load(getUri(url)).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                listener.onLoaded(resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                listener.onError();
            }
        });
    }

    public void getBitmapBase64(String base64, BitmapListener listener) {
        Bitmap bitmap = decodeBase64(base64);
        if (bitmap != null) {
            listener.onLoaded(bitmap);
        } else {
            listener.onError();
        }
    }

    private static Bitmap decodeBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---------- Profile picture ----------

    /**
     * The picture the user chose for the profile.
     */
    public File getCustomProfilePictureFile() {
        return new File(getImgDir(), PROFILE_PICTURE);
    }

    /**
     * The chosen picture, or else the last selfie.
     */
    public File getProfilePictureFile() {
        File custom = getCustomProfilePictureFile();
        if (!custom.exists()) {
            String selfie = ctx.getSharedPreferences(BTBPUtils.BTBP_SHARED_PREFS, Context.MODE_PRIVATE).getString("imagePath", null);
            if (selfie != null && new File(selfie).exists()) {
                return new File(selfie);
            }
        }
        return custom;
    }

    /**
     * Makes a copy of the picture the user's chosen profile picture.
     */
    public void updateProfilePic(File picture) {
        File target = getCustomProfilePictureFile();
        if (picture == null || picture.getAbsolutePath().equals(target.getAbsolutePath())) {
            return;
        }
        File tmp = new File(target.getPath() + ".tmp");
        try {
            InputStream in = new FileInputStream(picture);
            OutputStream out = new FileOutputStream(tmp, false);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("Could not replace " + target.getPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            tmp.delete();
        }
    }

    /**
     * Shows the profile picture; false when there is none.
     */
    public boolean displayProfilePicture(ImageView imageView) {
        File file = getProfilePictureFile();
        if (file.exists()) {
            Bitmap bitmap = loadLocalBitmap(Uri.fromFile(file), 1024, 1024);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                return true;
            }
        }
        return false;
    }

    // ---------- Bitmaps ----------

    /**
     * Decodes a picture from a file or content URI, scaled down to fit the given size.
     */
    public static Bitmap loadLocalBitmap(Uri uri, int maxWidth, int maxHeight) {
        Context context = MSAApplication.getInstance();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();

            int sampleSize = 1;
            while (bounds.outWidth / (sampleSize * 2) >= maxWidth || bounds.outHeight / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap != null ? resizeBitmap(bitmap, maxWidth, maxHeight) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Scales the bitmap down, keeping its proportions, to fit the given size; a bitmap that
     * already fits is returned as it is.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
    }

    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
