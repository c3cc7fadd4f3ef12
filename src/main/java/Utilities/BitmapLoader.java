package Utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class BitmapLoader {
    public static Bitmap decodedBitmap;
    public static int computeInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int outHeight = options.outHeight;
        final int outWidth = options.outWidth;
        int inSampleSize = 1;
        if (outHeight > reqHeight || outWidth > reqWidth) {
            final int heightRatio = Math.round((float) outHeight / (float) reqHeight);
            final int widthRatio = Math.round((float) outWidth / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    public Bitmap loadOrientedBitmap(String imagepath, final int reqW, final int reqH) {
        int orientationRotate = 0;
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(imagepath);
            orientationRotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap temp = BitmapFactory.decodeFile(imagepath,options);
        final int pW = options.outHeight;
        final int pH = options.outWidth;

        options.inSampleSize = computeInSampleSize(options, reqH, reqW);
        options.inJustDecodeBounds = false;

        Bitmap screenBitmap = BitmapFactory.decodeFile(imagepath,options);
        int inSampleSize = options.inSampleSize;

        int bmpWidth = screenBitmap.getWidth();
        int bmpHeight = screenBitmap.getHeight();
        float widthRatio = (float)reqW/(float)bmpWidth;
        float heightRatio = (float)reqH/(float)bmpHeight;
        float scaleRatio;

        if (orientationRotate == ExifInterface.ORIENTATION_NORMAL || orientationRotate == ExifInterface.ORIENTATION_UNDEFINED || orientationRotate == ExifInterface.ORIENTATION_ROTATE_180  ){
            widthRatio = (float)reqW/(float)bmpWidth;
            heightRatio = (float)reqH/(float)bmpHeight;
        }
        else {

            widthRatio = (float) reqW/(float)bmpHeight;
            heightRatio = (float) reqH/(float)bmpWidth;
        }

        scaleRatio =(widthRatio  < heightRatio ? widthRatio : heightRatio );
        int newwidth = Math.round(bmpWidth * scaleRatio);
        int newheight = Math.round(bmpHeight * scaleRatio);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleRatio, scaleRatio);
        switch (orientationRotate) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;

            case ExifInterface.ORIENTATION_NORMAL:

            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
                matrix.postRotate(0);
                break;
        }

        decodedBitmap = Bitmap.createBitmap(screenBitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
        if (decodedBitmap != screenBitmap) {
            screenBitmap.recycle();
        }
        screenBitmap=null;
        System.gc();

        return decodedBitmap;

    }

    public Bitmap loadMirroredBitmap(String imagepath, final int reqW, final int reqH,final int flipImage) {
        int orientationRotate = 0;
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(imagepath);
            orientationRotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(imagepath,options);
        final int pW = options.outHeight;
        final int pH = options.outWidth;

        options.inSampleSize = computeInSampleSize(options, reqH, reqW);
        options.inJustDecodeBounds = false;

        Bitmap screenBitmap = BitmapFactory.decodeFile(imagepath,options);
        int inSampleSize = options.inSampleSize;

        int bmpWidth = screenBitmap.getWidth();
        int bmpHeight = screenBitmap.getHeight();
        float widthRatio = (float)reqW/(float)bmpWidth;
        float heightRatio = (float)reqH/(float)bmpHeight;
        float scaleRatio;

        if (orientationRotate == ExifInterface.ORIENTATION_NORMAL || orientationRotate == ExifInterface.ORIENTATION_UNDEFINED || orientationRotate == ExifInterface.ORIENTATION_ROTATE_180  ){
            widthRatio = (float)reqW/(float)bmpWidth;
            heightRatio = (float)reqH/(float)bmpHeight;
        }
        else {

            widthRatio = (float) reqW/(float)bmpHeight;
            heightRatio = (float) reqH/(float)bmpWidth;
        }

        int camRotateValue=0;

        switch (orientationRotate) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                camRotateValue=90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                camRotateValue=180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                camRotateValue=270;
                break;

            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
                camRotateValue=0;
                break;
        }

        scaleRatio =(widthRatio  < heightRatio ? widthRatio : heightRatio );
        int newwidth = Math.round(bmpWidth * scaleRatio);
        int newheight = Math.round(bmpHeight * scaleRatio);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleRatio, scaleRatio);

        if(flipImage==1)
        {
            matrix.postScale(-1, 1);
            switch (camRotateValue) {

                case 90:
                    camRotateValue=270;
                    break;

                case 180:
                    camRotateValue=0;
                    break;

                case 270:
                    camRotateValue=90;
                    break;

                default:
                    break;
            }
        }

        matrix.postRotate(camRotateValue);
        decodedBitmap = Bitmap.createBitmap(screenBitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
        if (decodedBitmap != screenBitmap) {
            screenBitmap.recycle();
        }
        screenBitmap=null;
        System.gc();

        return decodedBitmap;

    }

    public  Bitmap decodeBitmapFromBytes( byte[] imagepath, final int reqW, final int reqH) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeByteArray(imagepath, 0, imagepath.length, options);
        final int pW = options.outHeight;
        final int pH = options.outWidth;

        options.inSampleSize = computeInSampleSize(options, reqH, reqW);
        options.inJustDecodeBounds = false;

        Bitmap screenBitmap = BitmapFactory.decodeByteArray(imagepath,0,imagepath.length,options);

        int bmpWidth = screenBitmap.getWidth();
        int bmpHeight = screenBitmap.getHeight();
        float widthRatio = (float)reqW/(float)bmpWidth;
        float heightRatio = (float)reqH/(float)bmpHeight;
        float scaleRatio;

        widthRatio = (float)reqW/(float)bmpWidth;
        heightRatio = (float)reqH/(float)bmpHeight;
        scaleRatio =(widthRatio  < heightRatio ? widthRatio : heightRatio );

        int newwidth = Math.round(bmpWidth * scaleRatio);
        int newheight = Math.round(bmpHeight * scaleRatio);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleRatio, scaleRatio);

        matrix.postRotate(0);

        decodedBitmap = Bitmap.createBitmap(screenBitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
        if(screenBitmap != null) {
            try {
                screenBitmap.isRecycled();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        screenBitmap=null;
        System.gc();
        return decodedBitmap;

    }

}
