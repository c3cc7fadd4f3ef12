/*
 * Shows the results of a skin-image analysis as swipeable pages. onCreate reads an image id from
 * the launching intent and calls loadAnalysisResults, which shows a spinner and asks BTBP for the
 * results through analysisCallback. On success the callback fills the concerns list and only then
 * binds a ConcernPagerAdapter to the ViewPager, because the adapter reads that list. On error it
 * shows a retry dialog that calls loadAnalysisResults again. Each page is a ConcernFragment that
 * decodes its concern's Base64 image at the screen size stored in the static fields by
 * readScreenMetrics.
 */
package org.elrilin.btbplibrary.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.elrilin.btbplibrary.AnalysisResult;
import org.elrilin.btbplibrary.BTBP;
import org.elrilin.btbplibrary.R;
import org.elrilin.btbplibrary.SkinConcern;

public class ResultsActivity extends AppCompatActivity{
    /**
     * Static so the static ConcernFragment can read them; readScreenMetrics sets them in onCreate,
     * before any fragment is created.
     */
    static float screenWidth, screenHeight;
    /**
     * Null until onSuccess builds it; the adapter indexes into it directly.
     */
    private List<SkinConcern> concerns;
    private String imageId;
    private ConcernPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private Context context;
    private ProgressDialog progressDialog;

    BTBP.AnalysisResultsCallback analysisCallback = new BTBP.AnalysisResultsCallback() {
        @Override
        public void onError(int err_code) {
            // Unrecognised codes come back as "UnKnown".
            String error = getErrorMessage(err_code);
            progressDialog.dismiss();
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // loadAnalysisResults replaces progressDialog with a new spinner, so retrying
                    // shows fresh progress.
                    progressDialog.dismiss();
                    loadAnalysisResults();
                }
            };
            // The text is joined with no separator, e.g. code 5 gives "Getting analysis status
            // failed.Please check your internet connection."
            showErrorDialog("Getting analysis status failed." + error, onClickListener);
        }

        @Override
        public void onSuccess(AnalysisResult analysisResult) {
            progressDialog.dismiss();
            // Insertion order is page order: main concerns, then additional ones, then the
            // optional combined-treated and original images.
            concerns = new ArrayList<SkinConcern>();
            concerns.addAll(analysisResult.getMainConcerns());
            concerns.addAll(analysisResult.getAdditionalConcerns());

            String combinedTreatedImage = analysisResult.getTreatedImage();
            // A string of five characters or fewer is treated as no image, so no page is added for
            // it.
            if (combinedTreatedImage != null && combinedTreatedImage.length() > 5) {
                SkinConcern combinedTreated = new SkinConcern();
                combinedTreated.setConcernImage(combinedTreatedImage);
                // ConcernFragment matches this exact name to hide the severity fields, so a rename
                // must be made there too.
                combinedTreated.setConcernName("Combined Treated");
                concerns.add(combinedTreated);
            }

            String original = analysisResult.getOriginalImage();
            if (original != null && original.length() > 5) {
                SkinConcern originalConcern = new SkinConcern();
                originalConcern.setConcernImage(original);
                originalConcern.setConcernName("Original Image");
                concerns.add(originalConcern);
            }

            // A new adapter is built on every success, so a retry that succeeds replaces the old
            // pages.
            pagerAdapter = new ConcernPagerAdapter(getSupportFragmentManager());
            viewPager = (ViewPager) findViewById(R.id.container);
            viewPager.setAdapter(pagerAdapter);
        }
    };

    private String getErrorMessage(int err_code) {
        String error = "UnKnown";
        switch (err_code) {
            case 1:
                error = "Camera not available or busy.";
                break;
            case 2:
                error = "Camera access denied.";
                break;
            case 3:
                error = "Write External Storage permission denied";
                break;
            case 4:
                error = "unable to display image.";
                break;
            case 5:
                error = "Please check your internet connection.";
                break;
            case 6:
                error = "Connection timed out, Please connect to strong internet";
                break;
            case 7:
                error = "Server not responding..";
                break;
            case 400:
                error = "Bad Request to server";
                break;
            case 1001:
                error = "Invalid analysis request..";
                break;
            case 1002:
                error = "Analysis request denied.";
                break;
        }
        return error;
    }

    private void loadAnalysisResults() {
        // A new dialog is made on each call. Making it non-cancelable keeps the user on this
        // screen until the callback dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Getting Analysis Results");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        BTBP.getAnalysisResults(imageId, 30, analysisCallback);
    }

    private void showErrorDialog(String msg, DialogInterface.OnClickListener okClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ResultsActivity.this);
        builder.setMessage(msg);
        builder.setPositiveButton("Try Again", okClickListener);
        // With no cancel and only one button, the only way out of the dialog is another fetch.
        builder.setCancelable(false);
        builder.show();
    }

    private void readScreenMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Pixel sizes of the default display. They are later cast to int as the target size for
        // decoding images.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_results);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        readScreenMetrics();
        context = this;
        Intent intent = getIntent();
        imageId = intent.getStringExtra("ImageId");
        loadAnalysisResults();

    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a showing spinner from outliving the destroyed activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Non-static inner class, so getCount and getItem read the enclosing activity's concerns list.
     */
    public class ConcernPagerAdapter extends FragmentPagerAdapter {

        public ConcernPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return concerns.size();
        }


        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for that position.
            // The concern reaches the new fragment through its arguments, not through a field.
            return ConcernFragment.newInstance(concerns.get(i));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return concerns.get(position).getConcernName();
        }

    }

    /**
     * Static nested, with its data in the arguments Bundle, so the framework can recreate it with
     * a no-argument constructor.
     */
    public static class ConcernFragment extends Fragment {
        public static ConcernFragment newInstance(SkinConcern concern) {
            ConcernFragment concernFragment = new ConcernFragment();
            Bundle args = new Bundle();
            // putSerializable needs SkinConcern to be Serializable. The same key is read back in
            // onCreateView.
            args.putSerializable("skin_concern", concern);
            concernFragment.setArguments(args);
            return concernFragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            TextView concernName, severity, treatedSeverity;
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.fragment_results, container, false);

            concernName = (TextView) rootView.findViewById(R.id.concern_name);
            severity = (TextView) rootView.findViewById(R.id.severity);
            treatedSeverity = (TextView) rootView.findViewById(R.id.treated_severity);
            SkinConcern concern = (SkinConcern) getArguments().getSerializable("skin_concern");
            concernName.setText(concern.getConcernName());
            // Appending an empty string turns the severity value into text for setText.
            severity.setText(concern.getConcernAbsoluteSeverity() + "");
            treatedSeverity.setText(concern.getTreatedConcernAbsoluteSeverity() + "");
            // The two image-only pages built in onSuccess carry just a name and an image, so their
            // severity fields are hidden.
            if(concern.getConcernName().equalsIgnoreCase("Combined Treated") || concern.getConcernName().equalsIgnoreCase("Original Image")){
                severity.setVisibility(View.GONE);
                treatedSeverity.setVisibility(View.GONE);
            }

            Utilities.BitmapLoader bitmapLoader = new Utilities.BitmapLoader();
            // The Base64 string is decoded to bytes, then passed with the screen width and height
            // to the bitmap loader.
            Bitmap bmp = bitmapLoader.decodeBitmapFromBytes(Base64.decode(concern.getConcernImage(), Base64.DEFAULT), (int) screenWidth, (int) screenHeight);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.concern_image);
            imageView.setImageBitmap(bmp);
            return rootView;
        }
    }
}
