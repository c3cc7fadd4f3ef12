/*
 * Shows the signed-in user's name, email, birth date, skin type, phone and profile picture, taken
 * from DataManager and the saved auth in Prefs. With no saved auth user it logs out instead. The
 * edit button starts EditProfileActivity, and a RESULT_OK return reloads the profile. The picture
 * also refreshes on a PICTURE_TAKED event, the event SelfieActivity posts after a capture.
 * Deleting the profile starts a manual sync first. A broadcast receiver waits for that sync to
 * finish and calls the delete-profile API only if the last sync log reports success, then logs
 * out.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONUtils;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.data.model.event.SimpleEventType;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinType;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UpdateLog;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncUtils;
import com.raldeto.ponds.skinadvisorlive.utils.ImagePicker;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;

import java.text.DateFormat;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;

public class ViewProfileActivity extends BaseToolbarActivity implements View.OnClickListener, ImagePicker.OnPhotoSelectedListener {
    /**
     * Set only while a profile deletion waits for its sync broadcast. The delayed handler clears
     * it after unregistering, so onDestroy unregisters only a receiver that is still pending.
     */
    private BroadcastReceiver receiver;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_view_profile;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return StringsManager.getAsString(R.string.my_profile);
    }

    @Override
    public boolean hasCustomToolbar() {
        return true;
    }

    @Override
    public void afterCreate() {
        super.afterCreate();

        findViewById(R.id.vprof_btDelete).setOnClickListener(this);
        findViewById(R.id.vprof_btEdit).setOnClickListener(this);
        findViewById(R.id.vprof_btPicture).setOnClickListener(this);

        loadProfile();
    }

    /**
     * A null thumbnail means nothing was picked, so no editor opens. The picked image's Uri goes
     * to the editor under the "uri" extra.
     */
    @Override
    public void onPhotoSelected(Bitmap bitmapThumb, Uri path) {
        // If selected bitmap isn't null, the user has selected an image. Open it for editing
        if (bitmapThumb != null) {
            Intent intent = new Intent(ctx, EditProfilePictureActivity.class);
            intent.putExtra("uri", path);
            startActivity(intent);
        }
    }

    /**
     * Name and last name are joined with a space. The other fields come from DataManager's user
     * info, and email comes from the auth user.
     */
    private void loadProfile() {
        DataManager dm = DataManager.getInstance(ctx);
        User user = Prefs.getAuth();
        final TextView txName = (TextView) findViewById(R.id.vprof_txName);
        if (user != null) {
            txName.setText(dm.getName() + " " + dm.getUserInfo().getLastname());
            ((TextView) findViewById(R.id.vprof_txEmail)).setText(user.getEmail());

            // The stored birth date is parsed with the API's date format and shown in the locale's
            // medium format. If parsing fails, the stack trace is printed and the field keeps its
            // current text.
            String date = dm.getUserInfo().getBirthDate();
            try {
                Date d = JSONService.apiDateFormat.parse(date);
                ((TextView) findViewById(R.id.vprof_txBirthdate)).setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(d));
            } catch (Exception e) {
                e.printStackTrace();
            }
            SkinType st = dm.getSkinType();
            if (st != null)
                ((TextView) findViewById(R.id.vprof_txSkinType)).setText(st.getName());

            ((TextView) findViewById(R.id.vprof_txPhone)).setText(dm.getUserInfo().getPhone());

            // A null event type makes showProfilePic always load the picture.
            showProfilePic(null);
        } else {
            // With no auth user, logout is posted to the name view's queue instead of being called
            // during afterCreate. Any exception it throws is printed.
            txName.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        logout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Subscribe
    public void showProfilePic(SimpleEventType type) {
        if (type == null || type == SimpleEventType.PICTURE_TAKED) {
            boolean loaded = ImageUtils.getInstance().displayProfilePicture(((ImageView) findViewById(R.id.vprof_imPicture)));
            if (loaded)
                findViewById(R.id.vprof_layPlaceholder).setVisibility(View.GONE);
            else
                findViewById(R.id.vprof_layPlaceholder).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getMenuItemCurrentSection() {
        return R.id.nav_btProfile;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vprof_btDelete:
                AlertFactory.showConfirmDialog(ctx, R.string.delete_profile_tit, R.string.delete_profile_mens, R.string.ok, R.string.cancel, new OnOneOffClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        deleteProfile();
                    }
                }, null);
                break;
            // Request code 1. onActivityResult ignores the code and reloads the profile whenever
            // the result is RESULT_OK.
            case R.id.vprof_btEdit:
                Intent intent = new Intent(ctx, EditProfileActivity.class);
                intent.putExtra("edit", true);
                startActivityForResult(intent, 1);
                break;
            case R.id.vprof_btPicture:
                launchProfilePictureEdition();
                break;
            default:break;
        }
    }

    private void deleteProfile() {
        final SyncUtils syncutils = SyncUtils.getInstance(ctx);

        // If a sync is already running, the user is only told so and nothing is deleted.
        if (syncutils.isSyncActive())
            AlertFactory.showMessage(ctx, R.string.sync_in_progress);
        else {
            final Handler handler = new Handler();
            AnalyticsManager.registerProfileDeleted();

            final AlertDialog pDialog = AlertFactory.progressDialog(ctx, R.string.wait_a_moment, false);

            // Reacts only to broadcasts whose "type" extra is "SYNC_FINISHED". It is registered
            // before startManualSync so the finish broadcast cannot be missed.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.hasExtra("type") && intent.getStringExtra("type").equals("SYNC_FINISHED")) {
                        // The handler was created on the thread that ran deleteProfile. The 300 ms
                        // delay runs before the receiver is unregistered and the last sync log is
                        // read.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (receiver == null)
                                    return;
                                unregisterReceiver(receiver);
                                receiver = null;
                                UpdateLog log = DataManager.getInstance(ctx).getLastSyncLog(false);
                                // The profile is deleted on the server only after a successful
                                // sync. A missing or failed log, or an API error, closes the
                                // progress dialog and shows a connection error without logging
                                // out.
                                if (log != null && log.isSuccess()) {
                                    new JSONService(JSONUtils.getInstance()).deleteProfile(new JSONService.DataListener<Boolean>() {
                                        public void onResponse(Boolean data) {
                                            pDialog.dismiss();
                                            logout();
                                        }

                                        @Override
                                        public void onError(int errorCode, String detail) {
                                            pDialog.dismiss();
                                            AlertFactory.showMessage(ctx, R.string.oops, R.string.error_connection);
                                        }
                                    });
                                } else {
                                    pDialog.dismiss();
                                    AlertFactory.showMessage(ctx, R.string.oops, R.string.error_connection);
                                }
                            }
                        }, 300);
                    }
                }
            };
            registerReceiver(receiver, new IntentFilter("com.raldeto.ponds.DATA_SYNCED"));

            syncutils.startManualSync(true);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
            loadProfile();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
