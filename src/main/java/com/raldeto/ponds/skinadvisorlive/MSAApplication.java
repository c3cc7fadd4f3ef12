/*
 * Application subclass that runs its setup once per process start. On create, it compares the sync
 * version saved in preferences with the one bundled in resources, then saves settings, flags init
 * data for refresh, or clears the update log and stores the newer version, as each check requires.
 * It then starts the BTBP SDK with the saved culture's code and configures Facebook. The saved
 * culture's language is applied to resources when the base context is attached and on
 * configuration changes.
 */
package com.raldeto.ponds.skinadvisorlive;

import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;

import com.android.volley.VolleyLog;
import com.danikula.videocache.HttpProxyCacheServer;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import org.elrilin.btbplibrary.BTBP;

public class MSAApplication extends MultiDexApplication {

    private static MSAApplication instance;

    private HttpProxyCacheServer proxy;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        VolleyLog.DEBUG = false;

        final int sync_local = getResources().getInteger(R.integer.sync_version);
        final int sync_user = Prefs.getLastSyncVersion();

        if(sync_user <= 1){
            JSONService.getDefaultInstance().saveSettings();
        }

        // This compares against a separate resource threshold, so the refresh flag can be set
        // without a version bump.
        if(sync_user < getResources().getInteger(R.integer.min_sync_version_to_init)){
            Prefs.setInitDataNeedsRefresh(true);
        }

        // Example: saved 3, bundled 5 means the log is deleted and 5 is stored, so this block runs
        // once per bump.
        if(sync_user < sync_local){
            DataManager.getInstance(this).deleteUpdateLog();
            Prefs.setLastSyncVersion(sync_local);
            Log.d("MSA", "Sync version updated");
        }

        Culture culture = Prefs.getCulture();

        if(culture != null){
            // For example, en_US becomes en-US before being passed to the SDK.
            String lang = culture.getCultureCode().replace("_", "-");
            BTBP.initSDK(this, lang);
        }

        Utils.configureFacebook();
    }

    public static MSAApplication getInstance() {
        return instance;
    }

    public static HttpProxyCacheServer getProxyCache(){
        MSAApplication application = getInstance();
        HttpProxyCacheServer proxy = application.proxy;
        // The proxy is built on the first call and reused after that; it depends on onCreate
        // having set instance.
        return (proxy == null) ? (application.proxy = application.newProxy()) : application.proxy;
    }

    private HttpProxyCacheServer newProxy() {
        return new HttpProxyCacheServer(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This uses the Context overload because the application is not fully set up yet.
        Culture culture = Prefs.getCulture(base);
        if (culture != null) {
            super.attachBaseContext(Utils.updateResources(base, culture.getLocale().getLanguage()));
        } else
            super.attachBaseContext(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Culture culture = Prefs.getCulture();
        if(culture != null)
            Utils.updateResources(this, culture.getLocale().getLanguage());
    }
}
