package com.raldeto.ponds.skinadvisorlive.gui.activity.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.gui.activity.SplashActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Base of every screen of the app: keeps the current screen, registers it on the EventBus when
 * it has @Subscribe methods, colours the status bar, and restarts the app at the splash screen
 * when the sync forces a logout or asks for a new login.
 */
public class BaseActivity extends AppCompatActivity {
    public static Activity currentActivity;

    protected Activity ctx = this;
    protected boolean active = false;

    private final BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartApp("com.raldeto.ponds.BROADCAST_FORCE_LOGOUT".equals(intent.getAction()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, getStatusBarResColor()));
        }
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // no @Subscribe method in this screen
        }
    }

    @ColorRes
    public int getStatusBarResColor() {
        return R.color.status_bar;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        active = true;
        IntentFilter filter = new IntentFilter("com.raldeto.ponds.BROADCAST_FORCE_LOGOUT");
        filter.addAction("com.raldeto.ponds.REQUEST_NEW_LOGIN");
        registerReceiver(sessionReceiver, filter);
    }

    @Override
    protected void onPause() {
        active = false;
        unregisterReceiver(sessionReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Starts the app again at the splash screen, clearing every open screen. forcedLogout makes
     * the splash screen tell the user that the account was opened on another device.
     */
    public void restartApp(boolean forcedLogout) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("forcedLogout", forcedLogout);
        startActivity(intent);
        finish();
    }
}
