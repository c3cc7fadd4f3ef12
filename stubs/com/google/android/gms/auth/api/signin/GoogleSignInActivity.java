// Stand-in for Google Play services' account chooser: offers the device's account (if a run set one) and returns the choice.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GoogleSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String email = GoogleSignInApi.getAccountEmail();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(email != null ? "Choose an account" : "No Google account on this device");
        layout.addView(title);

        if (email != null) {
            Button account = new Button(this);
            account.setId(android.R.id.button1);
            account.setText(email);
            account.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleSignInApi.grant(email);
                    setResult(RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, email));
                    finish();
                }
            });
            layout.addView(account);
        }

        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }
}
