package org.elrilin.btbplibrary;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.elrilin.btbplibrary.Activities.AutoCaptureActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BTBPOpenCameraTest {

    static class Callback extends BTBP.OpenCameraCallback {
        Integer error;
        @Override public void onSuccess(BTBPCaptureResult result) { }
        @Override public void onError(int errorCode) { error = errorCode; }
    }

    @Test
    public void openCameraFromTheAppOpensAutoCapture() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Callback callback = new Callback();
        BTBP.openCamera(caller, "en-US", callback);
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(AutoCaptureActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("en-US", started.getStringExtra("langCode"));
        assertNull(callback.error);
    }

    @Test
    public void openCameraFromAnotherPackageIsDenied() {
        final Application app = RuntimeEnvironment.getApplication();
        final Context otherApp = new ContextWrapper(app) {
            @Override public String getPackageName() { return "com.example.other"; }
        };
        Context caller = new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return otherApp; }
        };
        Callback callback = new Callback();
        BTBP.openCamera(caller, "en-US", callback);
        assertEquals(Integer.valueOf(BTBP.ERROR_ACCESS_DINED), callback.error);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
