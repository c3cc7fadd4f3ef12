/*
 * Lets the user pick a culture from a list passed in as JSON, and returns RESULT_OK once the user
 * has picked and confirmed one. The list is reordered so that the culture matching the device
 * locale, or else the one picked before, comes first. Tapping a row sets cultureSelecting, which
 * locks every row and blocks Back while a background request fetches that culture's initialization
 * data. If the app version is still enabled, a confirmation dialog saves the data and finishes the
 * screen. Otherwise an update prompt is shown. On an error, a cancel or an outdated version, the
 * lock is released so the user can pick again.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONUtils;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.AppVersion;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.InitializeResponse;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.elrilin.btbplibrary.BTBP;

public class CultureSelectionActivity extends BaseToolbarActivity {

    /**
     * Non-null only while a tapped culture is being processed; bind() reads it to disable every
     * row, and onBackPressed() reads it to ignore Back. It goes back to null on a request error,
     * on cancel, or on an outdated app version, but stays set on confirm because the screen then
     * finishes.
     */
    private Culture cultureSelecting = null;
    private CulturesAdapter adapter;

    /**
     * Passes the list as a Gson JSON string and the previous choice as an index into that list. A
     * null list becomes an empty list and is logged to Crashlytics, so the screen still opens. The
     * caller gets RESULT_OK for requestCode only after a culture is confirmed.
     */
    public static void open(Activity ctx, List<Culture> cultures, int selectedCulture, int requestCode) {
        if(cultures == null) {
            cultures = new ArrayList<>();
            Crashlytics.logException(new RuntimeException("Cultures list is null"));
        }

        Intent intent = new Intent(ctx, CultureSelectionActivity.class);
        intent.putExtra("cultures", new Gson().toJson(cultures));
        intent.putExtra("selectedCulture", selectedCulture);
        ctx.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_culture_selection;
    }

    @Override
    public boolean hasCustomToolbar() {
        return true;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return getString(R.string.location_settings);
    }

    @Override
    protected void checkLocationStatus() {
        // location status is not checked on this screen
    }

    @Override
    public void afterCreate() {
        super.afterCreate();

        RecyclerView rvCultures = (RecyclerView) findViewById(R.id.cultures_rvList);
        rvCultures.setLayoutManager(new LinearLayoutManager(ctx));

        // The list arrives in the caller's order, so selectedCulture indexes this order, before
        // any reordering below.
        List<Culture> cultures = new Gson().fromJson(getIntent().getStringExtra("cultures"), new TypeToken<List<Culture>>() {}.getType());
        int selectedCulture = getIntent().getIntExtra("selectedCulture", -1);
        // pick the culture matching the device locale to show first
        Culture firstCulture = null;
        Locale currentLocale = Locale.getDefault();
        // A culture whose language and country both match the locale wins and ends the loop;
        // otherwise the first language-only match is kept. For a device in en-IN and a list
        // [en-US, hi-IN, en-IN], en-US is held first, then en-IN replaces it and the loop breaks.
        for (Culture culture: cultures) {
            if(culture.getLocale().getLanguage().equals(currentLocale.getLanguage())) {
                if(culture.getCountryCode().equalsIgnoreCase(currentLocale.getCountry())) {
                    // perfect match
                    firstCulture = culture;
                    break;
                } else if(firstCulture == null) {
                    firstCulture = culture;
                }
            }
        }
        // -1 is the default when no previous choice was passed, and the size check keeps a stale
        // index from going out of range.
        if(firstCulture == null && selectedCulture != -1 && selectedCulture < cultures.size()) {
            // no matching language found, showing the previously selected culture first
            firstCulture = cultures.get(selectedCulture);
        }

        if(firstCulture != null) {
            // Moving the element to the front, e.g. [A, B, C] with C chosen becomes [C, A, B];
            // remove() takes the element that came from this same list.
            cultures.remove(firstCulture);
            cultures.add(0, firstCulture);
        }

        adapter = new CulturesAdapter(ctx, cultures);
        rvCultures.setAdapter(adapter);
    }

    private void configureCulture(final Culture culture) {
        // The response's appVersions decide between the confirm path and the update path; both
        // save the culture's static strings first.
        new JSONService(JSONUtils.getInstance())
                .initialize(culture, new JSONService.DataListener<InitializeResponse>() {
                    @Override
                    public void onResponse(final InitializeResponse data) {
                        // The work runs off the main thread because saving strings touches
                        // storage; every UI change goes back through runOnUiThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 1) Check if app version needs update
                                if(AppVersion.isCurrentVersionEnabled(data.appVersions)) {
                                    // 2) Save data first
                                    StringsManager.getInstance().saveTextData(data.staticStrings, culture);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            confirmCulture(culture, data);
                                        }
                                    });
                                } else {
                                    // Outdated version: the strings and culture are saved, then on
                                    // the UI thread the lock is released, the update prompt shown,
                                    // the saved culture cleared, and the text data dropped on
                                    // another thread.
                                    StringsManager.getInstance().saveTextData(data.staticStrings, culture);
                                    Prefs.saveCulture(culture);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            cultureSelecting = null;
                                            adapter.notifyDataSetChanged();
                                            notifyUpdate();// enable "update" mode
                                            Prefs.saveCulture(null);

                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DBAdapter.dropTextData();
                                                }
                                            }).start();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Releases the lock so the rows can be tapped again, and shows the
                        // connection alert using the *_eng strings.
                        cultureSelecting = null;
                        adapter.notifyDataSetChanged();
                        AlertFactory.showConfirmDialog(ctx, getString(R.string.oops_eng),
                                getString(R.string.connection_needed_eng), getString(R.string.ok_eng), null, null, null);
                    }
                });
    }

    /**
     * Asks the user to confirm the culture. The dialog text is "Country - Language", built from
     * the country name and the language isoName (e.g. "India" and "en" give "India - en"); if
     * either is missing it falls back to getName().
     */
    private void confirmCulture(final Culture culture, final InitializeResponse data) {
        String name = culture.getName();
        if(culture.getCountry() != null && culture.getLanguage() != null) {
            name = String.format("%1$s - %2$s", culture.getCountry().name, culture.getLanguage().isoName);
        }
        AlertFactory.showConfirmDialog(ctx, StringsManager.getAsString(R.string.culture_confirmation_title), name,
                StringsManager.getAsString(R.string.confirm), StringsManager.getAsString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 3) parse other data
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                DataManager dataManager = DataManager.getInstance(ctx);
                                dataManager.saveInitData(data, culture);
                                dataManager.clearChatMessages();

                                BTBP.initSDK(ctx, culture.getCultureCode().replace("_", "-"));

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                            }
                        }).start();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel: releases the lock, clears the saved culture and drops the text
                        // data saved earlier for this culture, on a background thread.
                        cultureSelecting = null;
                        adapter.notifyDataSetChanged();
                        Prefs.saveCulture(null);

                        // clear unused strings for this culture
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                DBAdapter.dropTextData();
                            }
                        }).start();
                    }
                });
    }

    /**
     * Shows a non-cancelable dialog. Its update button opens the store page and then calls
     * onBackPressed(); cultureSelecting is already null by then, so the screen closes without
     * RESULT_OK. The cancel button has no listener.
     */
    private void notifyUpdate() {
        AlertFactory.showConfirmDialog(ctx, R.string.oops, R.string.alert_update_app, R.string.update_now, R.string.cancel, new OnOneOffClickListener() {
            @Override
            public void onOneClick(View view) {
                Utils.openUrl(ctx, "https://play.google.com/store/apps/details?id=com.raldeto.ponds.skinadvisorlive");
                onBackPressed();
            }
        }, null).setCancelable(false);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while a culture is being processed, so the screen cannot close
        // mid-request.
        if(cultureSelecting == null) {
            super.onBackPressed();
        }
    }

    /**
     * Binds the reordered list and reads the outer cultureSelecting to draw each row as normal,
     * locked or in progress.
     */
    class CulturesAdapter extends RecyclerView.Adapter<CulturesAdapter.CultureHolder> {
        private List<Culture> list;
        private ImageUtils imageUtils;
        private LayoutInflater inflater;

        public CulturesAdapter(Activity ctx, List<Culture> list) {
            this.list = list;
            this.imageUtils = ImageUtils.getInstance();
            this.inflater = ctx.getLayoutInflater();
        }

        @Override
        public CultureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CultureHolder(inflater.inflate(R.layout.item_culture, parent, false));
        }

        @Override
        public void onBindViewHolder(CultureHolder holder, int position) {
            holder.bind(list.get(position));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class CultureHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener{
            ImageView imCulture;
            View separatorLine;
            View pbProcessing;
            View btPick;

            public CultureHolder(View itemView) {
                super(itemView);
                imCulture = (ImageView) itemView.findViewById(R.id.itculture_imCover);
                separatorLine = itemView.findViewById(R.id.itculture_separatorLine);
                pbProcessing = itemView.findViewById(R.id.itculture_pbProcessing);

                btPick = itemView.findViewById(R.id.itculture_btItem);
                btPick.setOnClickListener(this);
            }

            public void bind(Culture culture) {
                imageUtils.displayImage(imCulture, culture.getImage());

                // Only the row at position 0, the one moved to the top, shows the separator.
                separatorLine.setVisibility(getAdapterPosition() == 0 ? View.VISIBLE : View.GONE);

                // While a pick is in progress, every row is disabled; the chosen row stays
                // unlocked with a spinner and the others are drawn locked.
                if(cultureSelecting != null) {
                    btPick.setEnabled(false);
                    if(culture.equals(cultureSelecting)) {
                        UiUtils.setUnlocked(imCulture);
                        pbProcessing.setVisibility(View.VISIBLE);
                    } else {
                        UiUtils.setLocked(imCulture);
                        pbProcessing.setVisibility(View.GONE);
                    }
                } else {
                    pbProcessing.setVisibility(View.GONE);
                    btPick.setEnabled(true);
                    UiUtils.setUnlocked(imCulture);
                }
            }

            @Override
            public void onClick(View v) {
                // The guard ignores taps while a pick is in progress; notifyDataSetChanged()
                // redraws all rows in the locked state before the request starts.
                if(cultureSelecting == null) {
                    cultureSelecting = list.get(getAdapterPosition());
                    notifyDataSetChanged();
                    configureCulture(cultureSelecting);
                }
            }
        }

    }
}
