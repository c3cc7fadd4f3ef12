package Utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.elrilin.btbplibrary.ApiClient;
import org.elrilin.btbplibrary.R;
import org.elrilin.btbplibrary.ServiceResponse;

/**
 * Static class for Reusable methods
 */
public class Utils {

    Context appContext;
    private static int errorLimit = 3;
    private static int errorCounter = 0;

    public Utils(Context context) {
        appContext = context;
    }

    /**
     * Writes a debug log message.
     *
     * @param info
     */
    public static void L(String TAG, String info) {
        Log.d(TAG, info);
    }

    public static void deleteFile(String absolutePath) {
        try {
            File file = new File(absolutePath);
            if (file.exists() && file.isFile()) {
                file.delete();
                Log.d("TAG_Utils", "deleted file successfully :" + absolutePath);
            }
        } catch (Exception ex) {
            Log.d("Exception", "Exception at deleting the file at " + absolutePath);
            ex.printStackTrace();
        }
    }
    public static void deleteDir(String dirPath) {
        try {
            File dir = new File(dirPath);
            if (dir.exists() && dir.isDirectory()) {
                File[] listFile = dir.listFiles();
                for (File f : listFile) {
                    if (f.isDirectory()) {
                        deleteDir(f.getAbsolutePath());
                    } else {
                        if (f.isFile()) {
                            deleteFile(f.getAbsolutePath());
                        }
                    }
                }
                dir.delete();
            } else {
                Log.d("Exception", "No Directory found in specified path :" + dirPath);
            }
        } catch (Exception ex) {
            Log.d("Exception", "Exception at deleting the dir at " + dirPath);
            ex.printStackTrace();
        }
    }
    public static void T(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    public static SharedPreferences getSharedPreference(Context context) {
        return context.getSharedPreferences("btbplibrary_shared_file", 0);
    }

    public static double getClockSpeed() {
        double clockSpeed = 0;
        try {
            FileReader fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            BufferedReader br = new BufferedReader(fr);
            String aLine = br.readLine();
            fr.close();
            br.close();

            clockSpeed = Double.parseDouble(aLine) / 1000000; // to Ghz

        } catch (Exception e) {
            e.printStackTrace();
        }
        return clockSpeed;
    }

    public static String getAbi() {
        return Build.CPU_ABI;
    }

    public static int getNumberOfCores() {

        if (Build.VERSION.SDK_INT >= 17) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            return getNumCoresOldPhones();
        }
    }

    /**
     * Gets the number of cores available in this device, across all processors.
     * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
     *
     * @return The number of cores, or 1 if failed to get result
     */
    public static int getNumCoresOldPhones() {
        //Private Class to display only CPU devices in the directory listing

        //Get directory containing CPU info

        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }

        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            return files.length;
        } catch (Exception e) {
            return 1;
        }
    }

    public static boolean isDeviceCapableOfProcessing() {
        long deviceSize = getRamSize();
        Log.d("dev", deviceSize + "");
        int deviceCpuCores = getNumberOfCores();

        Log.d("dev", deviceCpuCores + "");
        String deviceAbi = getAbi();
        Log.d("abi", deviceAbi + "");
        String[] abi = {"armeabi-v7a", "arm64-v8a"};

        return ((deviceSize >= 800) && (deviceAbi.equals(abi[0]) || deviceAbi.equals(abi[1])) && deviceCpuCores >= 4);
    }

    /*Get the Ram Size Method*/
    public static long getRamSize() {
        String load = "";
        long ramSizeKb = 0;
        try {

            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr);
            String aLine = "";

            while ((aLine = br.readLine()) != null) {
                String[] values = aLine.split("//s+");
                load = values[0].split(":")[1].trim().split(" ")[0];
                break;
            }
            fr.close();
            br.close();
            ramSizeKb = (Long.parseLong(load)) / 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ramSizeKb;
    }

    public static String getRandomEmailId() {
        String text = "";
        String possible = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        for (int i = 0; i < 10; i++)
            text += possible.charAt((int) Math.floor(Math.random() * possible.length()));

        return text + "@mail.example";
    }

    public static String getAppDirectoryPath(Context context) {
        String appDirPath = null;
        try {
            String dir = "sampleapp2".replaceAll(" ", "");
            File fileDir = new File(context.getCacheDir(), dir);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            appDirPath = fileDir.getAbsolutePath();
        } catch (Exception ex) {
        }
        return appDirPath;
    }

    public static String getPublicAppDirectoryPath() {
        String appDirPath = null;
        try {
            String dir = "sampleapp2".replaceAll(" ", "");
            File fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dir);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            appDirPath = fileDir.getAbsolutePath();
        } catch (Exception ex) {
        }
        return appDirPath;
    }

    public static String getRandomSesstionId() {
        String text = "";
        String possible = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 10; i++) {

            String value = possible.charAt(random.nextInt(possible.length())) + "";
            text += value;
        }
        return text;
    }

    public static void getAppStrings(Context context, String languageCode) {
        try {
            final String langCode = languageCode;
            final Context con = context;
            new ApiClient(new ApiClient.ServiceCallback() {
                @Override
                public void onServiceCallSuccess(ServiceResponse result, int requestCode) {
                    if (requestCode == 305) {
                        if (result.success && result.body != null) {
                            PrefsHelper.putStringPref(con, "app_strings", result.body);
                            PrefsHelper.putStringPref(con, "SynclangCodeAppString", langCode);
                            errorCounter = 0;
                        } else {
                            errorCounter++;
                            if (errorCounter > errorLimit) {
                                errorCounter = 0;
                            } else {
                                getAppStrings(con, langCode);
                            }
                        }
                    }
                }
            }).requestAppStrings(langCode, 305);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAppStringByKey(String key) {
        if (StringCache.cache != null) {
            Iterator<String> iterator = StringCache.cache.keySet().iterator();
            while (iterator.hasNext()) {
                String mapKey = iterator.next();
                if (mapKey.equalsIgnoreCase(key)) {
                    return StringCache.cache.get(mapKey);
                }
            }
        }
        return "";
    }

    public static void getIQCParams(Context context, String languageCode) {
        try {
            final Context con = context;
            final String langCode = languageCode == null ? "en-US" : languageCode;
            new ApiClient(new ApiClient.ServiceCallback() {
                @Override
                public void onServiceCallSuccess(ServiceResponse result, int requestCode) {
                    if (requestCode == 304) {
                        if (result.success && result.body != null) {
                            PrefsHelper.putStringPref(con, "IQCParams", result.body);
                            PrefsHelper.putStringPref(con, "SynclangCodeIqc", langCode);
                            errorCounter = 0;
                            getAppStrings(context, langCode);
                        } else {
                            errorCounter++;
                            if (errorCounter > errorLimit) {
                                errorCounter = 0;
                            } else {
                                getIQCParams(con, langCode);
                            }
                        }
                    }
                }
            }).requestIqcForCamera(langCode, 304);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showAlert(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setMessage(message);
        //setting buttons
        builder.setNeutralButton("Ok", null);
        builder.setCancelable(false);
        builder.show();
    }

    public static String getDeviceSerialNumber() {
        String serialnumber = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            serialnumber = (String) (get.invoke(c, "sys.serialnumber", "Error"));
            if (serialnumber.equals("Error")) {
                //fall back to the radio serial number via reflection
                serialnumber = (String) (get.invoke(c, "ril.serialnumber", " ")); // get serial number from device
                Log.d("", "serialNumber :" + serialnumber);
            }
        } catch (Exception ignored) {
        }
        return serialnumber; // Returns serial number if found
    }

    public static String getDeviceName() {
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        String deviceName;
        if (myDevice != null) {
            deviceName = Build.MODEL + "-" + myDevice.getName();
            Log.d("BT", Build.MODEL + "-" + deviceName);
        } else {
            deviceName = Build.MODEL;
            Log.d("BT", Build.MODEL);
        }
        return deviceName;
    }

    public static String getDeviceId(Context context) {
        String deviceId = null;
        String serial = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = telephonyManager.getDeviceId();
        if (Build.VERSION.SDK_INT > 8) {
            serial = Build.SERIAL;
        }

        String deviceInfo = "";

        // prefix each piece of information with a numeric code identifying this field in the string
        if (deviceId != null)
            deviceInfo += "01" + deviceId;
        if (serial != null)
            deviceInfo += "03" + serial;

        return deviceInfo;

    }

    private InputStream getAssetsData(String fileName) {

        AssetManager assetManager = appContext.getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(fileName);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    public InputStream getAssetsData(Context context, String fileName) {

        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(fileName);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    public boolean checkMemoryAvailability() {
        boolean isAvailable = false;
        float minimumMemory = 50;//in MB
        float availableMemory = StorageInfo.getAvailableStorageMb();

        if (availableMemory < minimumMemory) {
            isAvailable = false;
        } else {
            isAvailable = true;
            Log.d("checkMemoryAvailability", "Memory is available. " + availableMemory);
        }
        return isAvailable;
    }

    public String getDLibFilePath() {
        String dlibFilePath = "";
        dlibFilePath = getSharedPreferenceString("dlib_path");
        return dlibFilePath;
    }

    public String getSharedPreferenceString(String key) {
        String value = "";
        SharedPreferences preferences = appContext.getSharedPreferences("btbplibrary_shared_file", 0);
        if (preferences.contains(key)) {
            value = preferences.getString(key, "");
        }

        return value;
    }

    public void setSharedPreferenceValue(String key, String value) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences("btbplibrary_shared_file", 0).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getFLDLibraryPath() {
        String filepath = "";
        SharedPreferences preferences = getSharedPreference();
        if (preferences.contains("dlib_path")) {
            filepath = preferences.getString("dlib_path", null);
            File f = new File(filepath);
            if (f.exists()) {
                return filepath;
            } else {
                if (saveDlibFromAssets()) {
                    return preferences.getString("dlib_path", null);
                }
            }
        }
        if (saveDlibFromAssets()) {
            return preferences.getString("dlib_path", null);
        } else {
            return null;
        }
    }

    public SharedPreferences getSharedPreference() {
        return appContext.getSharedPreferences("btbplibrary_shared_file", 0);
    }

    public int getSharedPreferenceInt(String key) {
        int value = 0;
        SharedPreferences preferences = appContext.getSharedPreferences("btbplibrary_shared_file", 0);
        if (preferences.contains(key)) {
            value = preferences.getInt(key, 0);
        }

        return value;
    }

    public void setSharedPreferenceValue(String key, int value) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences("btbplibrary_shared_file", 0).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public String getStringFromInputStream(InputStream is) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            Log.d("getStringFromInputS", "is reading failded ::" + e.getMessage());
        }
        if (br != null) {
            try {
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public void scanFile(File file) {
        Intent mediaScanIntent;
        try {
            mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            appContext.sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public android.hardware.Camera.Size getLiveMirrorPreviewSize(List<android.hardware.Camera.Size> sizes, float targetRatio) {
        android.hardware.Camera.Size optimalSize = sizes.get(0);
        float deltaDiffMin = -1;
        float ratioDelta, deltaDiffCurVal;
        int minMatchingWidth = 0, minMatchingHeight = 0;
        for (android.hardware.Camera.Size frameSize : sizes) {
            int curMatchingWidth = frameSize.width;
            int curMatchingHeight = frameSize.height;
            deltaDiffCurVal = Math.abs(targetRatio - ((float) curMatchingHeight) / ((float) curMatchingWidth));
            if (deltaDiffMin == -1 || deltaDiffCurVal <= deltaDiffMin) {
                if (deltaDiffCurVal != deltaDiffMin) {
                    deltaDiffMin = deltaDiffCurVal;
                    minMatchingWidth = 0;
                    minMatchingHeight = 0;
                }

                if (curMatchingWidth >= minMatchingWidth && curMatchingHeight >= minMatchingHeight) {
                    minMatchingWidth = curMatchingWidth;
                    minMatchingHeight = curMatchingHeight;
                    optimalSize = frameSize;
                }
            }
        }
        return optimalSize;
    }

    public void showConnectionFailed(final DialogInterface.OnClickListener retryBtnClickHandler) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
        alertDialogBuilder.setTitle(appContext.getResources().getString(R.string.app_name));
        alertDialogBuilder.setMessage(appContext.getResources().getString(R.string.alert_check_internet_connection))
                .setPositiveButton(appContext.getResources().getString(R.string.tryagain), retryBtnClickHandler)
                .setNegativeButton(appContext.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CloseApp();
                    }
                });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    public void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle(appContext.getResources().getString(R.string.app_name));
        builder.setMessage(message);
        //setting buttons
        builder.setNeutralButton("Ok", null);
        builder.setCancelable(false);
        builder.show();
    }

    public void CloseApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
        ((Activity) appContext).finish();
    }

    public boolean saveDlibFromAssets() {
        boolean isSuccess = false;
        File f = null;
        InputStream dlibStream = getAssetsData("libs/Faciallandmarkdetection.dat");
        if (dlibStream != null) {
            FileOutputStream fileOutput = null;
            try {
                String dlibFolderPath = getAppDirectoryPath(appContext);
                f = new File(dlibFolderPath, "Faciallandmarkdetection.dat");
                fileOutput = new FileOutputStream(f);
                BufferedOutputStream bos = new BufferedOutputStream(fileOutput);
                byte buffer[] = new byte[1024];
                int dataSize;
                while ((dataSize = dlibStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, dataSize);
                }
                dlibStream.close();
                bos.close();
                fileOutput.close();
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    dlibStream.close();
                } catch (IOException ignored) {
                }
                if (fileOutput != null) {
                    try {
                        fileOutput.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            if (isSuccess) {
                SharedPreferences.Editor editor = getSharedPreference(appContext).edit();
                editor.putString("dlib_path", f.getAbsolutePath());
                editor.commit();
            }
        }

        return isSuccess;
    }
}
