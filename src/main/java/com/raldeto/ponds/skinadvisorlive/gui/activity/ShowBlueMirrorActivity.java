package com.raldeto.ponds.skinadvisorlive.gui.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseActivity;

import org.elrilin.btbplibrary.BTBP;

/**
 * Opens the live "blue mirror" (environmental damage camera) and hands its outcome back to the
 * chat: RESULT_OK once the user has seen it, RESULT_CANCELED on an error.
 */
public class ShowBlueMirrorActivity extends BaseActivity {
    private boolean cameraOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String language = "en-US";
        Culture culture = Prefs.getCulture();
        if (culture != null) {
            language = culture.getCultureCode().replace("_", "-");
        }
        cameraOpened = true;
        BTBP.openEnvironmentalDamageCamera(this, language, 2.0, false, BTBP.ENVDamageFeatures.COMBINATION_OF_BOTH,
                new BTBP.EnvironmentalDamageCameraCallback() {
                    @Override
                    public void onSuccess() {
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(int errorCode) {
                        if (errorCode != BTBP.ERROR_BACK_BUTTON_PRESSED) {
                            Toast.makeText(getApplicationContext(), getString(R.string.gui_blue_mirror_error, errorCode), Toast.LENGTH_LONG).show();
                        }
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the camera without any answer from it
        if (cameraOpened && !isFinishing()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
