package Utilities;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageInfo {

    static float availableSpaceMb = 0.0F;

    public static float getAvailableStorageMb(){
        //
        //Code to get DataDirectory
        //
        File root = Environment.getDataDirectory();
        StatFs sf = new StatFs(root.getPath());
        long blockSize = sf.getBlockSize();
        long avBlocks = sf.getAvailableBlocks();
        return avBlocks * blockSize / (1024f * 1024f);

    }
}
