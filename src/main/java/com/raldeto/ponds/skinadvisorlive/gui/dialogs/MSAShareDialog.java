/*
 * Shows a full-screen dialog that lets the user share either a text message or an image. The two
 * static show methods build the dialog with a message or a file Uri. onCreate then builds one
 * ACTION_SEND intent and queries the apps that can handle it. It moves a Facebook entry to the
 * front of that list, or inserts one built from resources, and lists the apps in a four-column
 * grid. Tapping a Facebook entry shares through the Facebook SDK share dialog instead of the
 * intent, any other entry receives the same intent aimed at its activity, and either way the
 * dialog then closes.
 */
package com.raldeto.ponds.skinadvisorlive.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.util.List;

/**
 * It is made to share user results by app/fbapp.
 */
public class MSAShareDialog extends Dialog {
    /**
     * True when message is itself a URL: it is then sent without the appended invite link and, on
     * Facebook, shared as link content.
     */
    private final boolean isLink;
    private final Uri uri;
    private final String message;
    /**
     * Built once in generateIntent; stays null when neither message nor uri is set, and then no
     * apps are listed.
     */
    private Intent intent;
    private PackageManager packageManager;
    /**
     * Activity used to read strings and drawables, start the chosen app and host the Facebook
     * share dialogs.
     */
    private Activity ctx;

    /**
     * Private so that callers go through the two show methods, each of which sets only one of
     * message and file.
     */
    private MSAShareDialog(Activity ctx, String message, Uri file, boolean isLink) {
        super(ctx, R.style.FullScreenDialog);
        this.message = message;
        this.uri = file;
        this.isLink = isLink;
        this.packageManager = ctx.getPackageManager();
        this.ctx = ctx;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        //Animate dialog
        View layPopup = findViewById(R.id.dshare_layShare);
        layPopup.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_from_bottom));
        // A click on the background view closes the dialog without sharing.
        findViewById(R.id.dshare_btBackground).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //Share using an intent
        generateIntent();
        // Must run after generateIntent, because the app query and every later click use the
        // intent built there.
        loadActivities();
    }

    private void generateIntent() {
        // A message takes precedence over a uri.
        if (message != null) {
            //It's text
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            if (isLink) {
                intent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
                // Plain text gets the invite URL from resources appended after a space, so "Hi" is
                // sent as "Hi" followed by a space and that URL.
                intent.putExtra(Intent.EXTRA_TEXT, message + " " + ctx.getString(R.string.url_fb_app_invites));
            }
        } else if (uri != null){
            //It's an image
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            // Lets the receiving app read the image behind the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    private void loadActivities() {
        if (intent != null) {
            // Get the list of apps that match the intent
            List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);

            //Look for Facebook item
            ResolveInfo resInfoFacebook = null;
            // Matches any package whose name contains "facebook", which is wider than the katana
            // and lite test in onClick; a matched package outside those two is still launched
            // through the intent.
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.contains("facebook")) {
                    resInfoFacebook = info;
                    break;
                }
            }

            // Example: [Mail, Facebook, Chat] becomes [Facebook, Mail, Chat]; with no match, an
            // entry with a Facebook label and icon from resources is put first, so that option is
            // offered every time an intent exists.
            if (resInfoFacebook != null) {
                resInfo.remove(resInfoFacebook);
                resInfo.add(0, resInfoFacebook);
            } else {
                // This entry has no activityInfo, and its identifier is stored but never read;
                // onClick routes it by its type instead.
                resInfo.add(0, new CustomResolveInfo("com.facebook.katana", "Facebook", R.drawable.com_facebook_button_icon_blue));
            }

            //Load into RecyclerView
            RecyclerView recyclerView = findViewById(R.id.dshare_rvShareIntents);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
            recyclerView.setAdapter(new IntentAdapter(resInfo));
        }
    }

    public static void show(Activity ctx, String text, boolean isLink) {
        new MSAShareDialog(ctx, text, null, isLink).show();
    }

    public static void show(Activity ctx, Uri file) {
        new MSAShareDialog(ctx, null, file, false).show();
    }

    /**
     * Binds each ResolveInfo in the list reordered by loadActivities to an item_share cell showing
     * label and icon.
     */
    private class IntentAdapter extends RecyclerView.Adapter<IntentAdapter.IntentHolder> {
        List<ResolveInfo> items;
        LayoutInflater inflater;

        public IntentAdapter(List<ResolveInfo> items) {
            this.items = items;
            this.inflater = getLayoutInflater();
        }

        @Override
        public IntentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new IntentHolder(inflater.inflate(R.layout.item_share, parent, false));
        }

        @Override
        public void onBindViewHolder(IntentHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class IntentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView txName;
            ImageView imIcon;

            public IntentHolder(View itemView) {
                super(itemView);
                txName = itemView.findViewById(R.id.itshare_text);
                imIcon = itemView.findViewById(R.id.itshare_icon);

                itemView.setOnClickListener(this);
            }


            void bind(ResolveInfo info) {
                // For the CustomResolveInfo entry these calls reach its overrides; real entries
                // are resolved by the PackageManager.
                txName.setText(info.loadLabel(packageManager));
                imIcon.setImageDrawable(info.loadIcon(packageManager));
            }

            @Override
            public void onClick(View v) {
                ResolveInfo resolveInfo = items.get(getAdapterPosition());
                ActivityInfo activity = resolveInfo.activityInfo;

                // The instanceof test must stay first: it short-circuits before activity, which is
                // null for the CustomResolveInfo entry, is read.
                if (resolveInfo instanceof CustomResolveInfo ||
                        activity.packageName.contains("com.facebook.katana")
                        || activity.packageName.contains("com.facebook.lite")) {

                    if (message != null) {
                        if (isLink) {
                            // The message is parsed as the link URL, so callers passing isLink
                            // must give a URL string.
                            ShareLinkContent content = new ShareLinkContent.Builder()
                                    .setContentUrl(Uri.parse(message))
                                    .build();
                            ShareDialog.show(ctx, content);
                        } else {
                            Utils.shareQuoteFacebook(ctx, message);
                        }

                    } else {
                        // Image shares pass the file Uri to the SDK as the photo's image URL.
                        ShareMediaContent shareMediaContent = new ShareMediaContent.Builder()
                                .addMedium(
                                        new SharePhoto.Builder()
                                                .setImageUrl(uri)
                                                .build()
                                )
                                .build();
                        ShareDialog.show(ctx, shareMediaContent);
                    }

                } else {
                    // Pins the shared intent to the chosen activity; the same intent object is
                    // reused on each click.
                    ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
                    intent.setComponent(name);
                    ctx.startActivity(intent);
                }
                // Runs after every choice, the SDK paths included.
                dismiss();
            }
        }
    }

    /**
     * ResolveInfo whose label and icon come from its own fields instead of the PackageManager, so
     * the adapter can show it like a queried app.
     */
    private class CustomResolveInfo extends ResolveInfo {
        public String label;
        public String identifier;
        public int icon;

        public CustomResolveInfo(String identifier, String label, int icon) {
            this.identifier = identifier;
            this.label = label;
            this.icon = icon;
        }

        @Override
        public CharSequence loadLabel(PackageManager pm) {
            return label;
        }

        @Override
        public Drawable loadIcon(PackageManager pm) {
            // Loads the icon through the dialog's activity; like loadLabel, it ignores the pm
            // argument.
            return ContextCompat.getDrawable(ctx, icon);
        }
    }
}
