/*
 * Keeps one Typeface per asset path in a static table shared by the whole process, so each font
 * file is loaded from assets only once.
 */
package views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class TypefaceCache {
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

    public static Typeface loadTypeface(Context context, String path){
        Typeface typeface = null;
        // The lock makes the check and the insert a single step, so two threads cannot both create
        // the same font.
        synchronized (typefaceCache){
            if(!typefaceCache.containsKey(path)){
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                    typefaceCache.put(path, typeface);
                } catch (Exception e) {
                    Log.d("TypeFaces", "Typeface not loaded.");
                    // Nothing is cached on failure, so a later call for the same path tries to
                    // load it again.
                    return null;
                }

        }
        return typefaceCache.get(path);
    }
}
}
