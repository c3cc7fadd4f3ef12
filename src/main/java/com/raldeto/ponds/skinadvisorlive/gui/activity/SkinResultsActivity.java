/*
 * Shows the outcome of a skin analysis. Scores for acne, spots, wrinkles, uneven tone and dark
 * circles appear as progress bars beside a ViewPager of per-concern pictures, and the screen can
 * swap that carousel for a before/after "ideal skin" morph. On start, init reads the analysis
 * state from DataManager. It then shows an error dialog, waits behind a progress dialog, loads a
 * stored JSON result, or falls back to the last stored local analysis. Two result models reach the
 * screen through the two showResult overloads: the library AnalysisResult, whose images are base64
 * strings, and the stored SkinAnalysisResult, whose images are paths or URLs. Whichever overload
 * ran last is kept in resultBtbp or resultLocal, and the ideal-skin, restore and morph actions
 * branch on that field. Each progress bar stores its score as secondary progress, and only the
 * selected category's bar moves it into primary progress.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.transition.Scene;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.dao.Dao;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.btbp.BTBPUtils;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinAnalysisResult;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UserAccount;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.profile.SelfieActivity;
import com.raldeto.ponds.skinadvisorlive.gui.manager.OverlayHelpManager;
import com.raldeto.ponds.skinadvisorlive.gui.views.MorphStaticView;
import com.raldeto.ponds.skinadvisorlive.services.AnalyzeImageService;
import com.raldeto.ponds.skinadvisorlive.services.SkinResultsBroadcastReceiver;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncAdapter;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;
import com.raldeto.ponds.skinadvisorlive.utils.SimpleTransitionListener;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.elrilin.btbplibrary.AnalysisResult;
import org.elrilin.btbplibrary.BTBP;
import org.elrilin.btbplibrary.SkinConcern;

public class SkinResultsActivity extends BaseToolbarActivity implements View.OnClickListener {

  /**
   * Action of the broadcasts picked up by the receiver that afterCreate registers; the filter
   * built from it also requires the default category.
   */
  public final static String SKIN_RESULTS_RESP = "com.raldeto.ponds.skinadvisorlive.intent.action.SKIN_RESULTS_PROCESSED";

  /**
   * File name that openResults reads a Gson-serialized AnalysisResult from and that saveAnalysis
   * writes to, so both sides share one JSON shape.
   */
  public static final String FILE_RESULTS = "skinAnalysisResult.json";

  /**
   * Parallel to progressBars and textViews: index i in all three lists is the same category and
   * also page i of the pager, in the order acne, spots, wrinkles, skin tone, dark circles.
   */
  private List<Integer> textColorsSelected;
  private CircleIndicator pageIndicator;
  private List<TextView> textViews;
  private List<ProgressBar> progressBars;
  private int textColorDefault;

  /**
   * Set to this in afterCreate before init runs, because showProgressDialog, retry and the adapter
   * constructors all use it.
   */
  private Activity context;
  private View layCarrousel;
  private SkinResultsBroadcastReceiver receiver;
  /**
   * Image id taken from DataManager in init; openResults accepts the stored JSON result only when
   * its image id equals this value.
   */
  private String analysisId = null;
  private ProgressDialog progressDialog;
  /**
   * Set when the screen opens with the new-scan button turned off; onBackPressed then refuses to
   * leave until a stored analysis exists.
   */
  private boolean firstAnalysis = false;
  /**
   * Set once a parsed result has been shown, so a later openResults call neither reparses the file
   * nor starts a new analysis.
   */
  private boolean analysisLoaded = false;

  /**
   * Page the code is about to select itself. onPageSelected compares against it to skip the
   * interaction analytics event for programmatic changes, then resets it to -1.
   */
  private int pageSoftSelected = -1;
  /**
   * Start image for the ideal-skin morph and for MorphPictureActivity. While a result is shown it
   * first takes the most severe category's picture, then is replaced by the user or original
   * picture when that is non-null.
   */
  private String originalImage = null;

  private ViewPager viewpager;

  @Override protected int getLayoutResId() {
    return R.layout.activity_results;
  }

  /**
   * Each showResult overload sets one of these two fields and clears the other, so after any
   * showResult call at most one is non-null.
   */
  private AnalysisResult resultBtbp;
  private SkinAnalysisResult resultLocal;
  private boolean showIdealSkin = true;

  @Override
  public boolean hasCustomToolbar() {
    return true;
  }

  @Nullable @Override public String getScreenTitle() {
    return StringsManager.getAsString(R.string.skin_analysis);
  }

  /**
   * Order matters here. The lists and the pager listener must exist before init, because init can
   * reach showResult, and that indexes progressBars and textViews inside a posted runnable.
   */
  @Override public void afterCreate() {
    super.afterCreate();

    // In modal mode the toolbar back button and title are hidden and a close button appears
    // instead; finish then plays a slide-down exit animation.
    if (getIntent().getBooleanExtra("modalMode", false)) {
      findViewById(R.id.appbar_btBack).setVisibility(View.GONE);
      findViewById(R.id.appbar_txTitle).setVisibility(View.GONE);
      View btClose = findViewById(R.id.res_btClose);
      btClose.setVisibility(View.VISIBLE);
      btClose.setOnClickListener(this);
    }

    // Defaults to true; when false, both showResult overloads keep the ideal-skin button GONE
    // whatever images the result carries.
    showIdealSkin = getIntent().getBooleanExtra("showIdealSkin", true);

    viewpager = (ViewPager) findViewById(R.id.res_viewPager);
    pageIndicator = (CircleIndicator) findViewById(R.id.res_pageIndicator);
    // Linked now so the indicator exists early; each showResult links it again after installing a
    // new adapter, so the dot count matches the four result pages.
    pageIndicator.setViewPager(viewpager);

    layCarrousel = findViewById(R.id.res_layCarrousel);

    textColorDefault = getResources().getColor(R.color.manatee);
    textColorsSelected = new ArrayList<>();
    textColorsSelected.add(ContextCompat.getColor(ctx, R.color.acne_dark_cyan));
    textColorsSelected.add(ContextCompat.getColor(ctx, R.color.spots_violet_red));
    textColorsSelected.add(ContextCompat.getColor(ctx, R.color.wrinkles_harvard_crimson));
    textColorsSelected.add(ContextCompat.getColor(ctx, R.color.skintone_medium_red_violet));
    textColorsSelected.add(ContextCompat.getColor(ctx, R.color.acne_dark_cyan));

    progressBars = new ArrayList<>();
    progressBars.add((ProgressBar) findViewById(R.id.res_pbAcne));
    progressBars.add((ProgressBar) findViewById(R.id.res_pbSpots));
    progressBars.add((ProgressBar) findViewById(R.id.res_pbWrinkles));
    progressBars.add((ProgressBar) findViewById(R.id.res_pbSkinTone));
    progressBars.add((ProgressBar) findViewById(R.id.res_pbDarkCircles));

    textViews = new ArrayList<>();
    textViews.add((TextView) findViewById(R.id.res_txAcne));
    textViews.add((TextView) findViewById(R.id.res_txSpots));
    textViews.add((TextView) findViewById(R.id.res_txWrinkles));
    textViews.add((TextView) findViewById(R.id.res_txSkinTone));
    textViews.add((TextView) findViewById(R.id.res_txDarkCircles));

    // Adds the page listener and starts the pager sizing loop before any adapter exists; sizing
    // depends only on the pager height and the screen width.
    configureViewPager();

    findViewById(R.id.res_btAcne).setOnClickListener(this);
    findViewById(R.id.res_btSpots).setOnClickListener(this);
    findViewById(R.id.res_btWrinkles).setOnClickListener(this);
    findViewById(R.id.res_btSkin).setOnClickListener(this);
    findViewById(R.id.res_btNewAnalysis).setOnClickListener(this);
    findViewById(R.id.res_btViewIdealSkin).setOnClickListener(this);
    findViewById(R.id.res_btDarkCircles).setOnClickListener(this);
    findViewById(R.id.res_btViewExistingSkin).setOnClickListener(this);

    // Both ideal-skin toggles start hidden; showResult shows the ideal button once a morph or
    // treated image and originalImage are present.
    findViewById(R.id.res_btViewExistingSkin).setVisibility(View.GONE);
    findViewById(R.id.res_btViewIdealSkin).setVisibility(View.INVISIBLE);

    IntentFilter filter = new IntentFilter(SKIN_RESULTS_RESP);
    filter.addCategory(Intent.CATEGORY_DEFAULT);

    // Registered here and unregistered in onDestroy, so broadcasts are received for the whole life
    // of the activity.
    receiver = new SkinResultsBroadcastReceiver(this);
    registerReceiver(receiver, filter);

    context = this;

    // Runs after context is assigned, because the progress dialog built on some init paths needs
    // it.
    init();

    // Turning off the new-scan button also marks this as a first analysis, which changes what
    // onBackPressed allows; otherwise the button may get a help overlay.
    if (!getIntent().getBooleanExtra("enableNewScanBtn", true)){
      findViewById(R.id.res_btNewAnalysis).setVisibility(View.GONE);
      firstAnalysis = true;
    }else if (getIntent().getBooleanExtra("highlightNewProgram", false)){
      highlightNewProgramButton();
    }
  }

  /**
   * Keeps the neighbouring pages visible at the edges: with clipToPadding off, the side padding
   * set in configurePagerSize shows parts of the previous and next pages.
   */
  public void configureViewPager() {
    viewpager.addOnPageChangeListener(onPageChangeListener);

    viewpager.setClipToPadding(false);

    configurePagerSize();
  }

  /**
   * Runs through post so the pager has been measured. Example: height 1000 px gives pageWidth 750;
   * on a 1080 px wide screen with an 8.56 dp margin of 25 px, the side padding is round((1080 - 25
   * - 750) / 2) = 153 px on each side.
   */
  private void configurePagerSize() {
    viewpager.post(new Runnable() {
      @Override public void run() {
        int height = viewpager.getHeight();
        // A height of 0 means layout has not happened yet; the method re-runs every 200 ms until
        // the pager has a height.
        if (height != 0) {

          // pages are 3:4 relative to the pager height, centered with side padding
          float pageWidth = height * 0.75f;

          int marginPixels =
              (int) Utils.convertDpToPixel(8.56f, ctx);

          Point point = new Point();
          getWindowManager().getDefaultDisplay().getSize(point);

          int screenWidth = point.x;

          int marginPager = Math.round((screenWidth - marginPixels - pageWidth) / 2f);

          viewpager.setPadding(marginPager, 0, marginPager, 0);
          viewpager.setPageMargin(marginPixels);
        } else {
          viewpager.postDelayed(new Runnable() {
            @Override public void run() {
              configurePagerSize();
            }
          }, 200);
        }
      }
    });
  }

  /**
   * If this is a first analysis and no analysis date is saved, back is ignored while the
   * SkinAnalysisResult table is empty. A database error is rethrown unchecked. In every other case
   * back works normally.
   */
  @Override
  public void onBackPressed() {
    DBAdapter dbAdapter = DBAdapter.getInstance();
    if (firstAnalysis && Prefs.getLastSkinAnalysisDate() == null) {
      int size = 0;
      try {
        Dao<SkinAnalysisResult, ?> dao = dbAdapter.getDao(SkinAnalysisResult.class);
        // Only the row count is used here; queryForAll loads every stored analysis to get it.
        size = dao.queryForAll().size();
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
      boolean exists = (size > 0);
      if (exists) {
        super.onBackPressed();
      }
    } else {
      super.onBackPressed();
    }
  }

  /**
   * The animation override is applied right after super.finish so it replaces the default exit
   * transition.
   */
  @Override public void finish() {
    super.finish();
    if (getIntent().getBooleanExtra("modalMode", false)) {
      overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_to_botom);
    }
  }

  private void highlightNewProgramButton(){
    final View view = findViewById(R.id.res_btNewAnalysis);
    // Posted so the overlay is placed after the button has been laid out and has a position and
    // size.
    view.post(new Runnable() {
      @Override public void run() {
        new OverlayHelpManager(SkinResultsActivity.this).showOverlay(view, R.color.light_black);
      }
    });
  }

  @Override protected void onDestroy() {
    // Balances the registerReceiver in afterCreate; unregistering first stops the receiver from
    // calling back into an activity that is being destroyed.
    unregisterReceiver(receiver);
    super.onDestroy();
  }

  /**
   * Decision tree. While an analysis is running, only the progress dialog shows. If it ended with
   * an error code above 0, a retry dialog appears. If it ended with an image id, the stored JSON
   * result is opened. Otherwise the last stored local analysis is shown after 300 ms, or a new
   * analysis starts when there is none.
   */
  public void init() {
    DataManager manager = DataManager.getInstance(this);

    if (!manager.isAnalysisInProgress()) {
      if (manager.getAnalysisErrorCode() > 0) {

        // Internet connection errors get their own text; every other error code is turned into a
        // message by BTBPUtils.
        String s = manager.getAnalysisErrorCode() == BTBP.ERROR_INTERNET_CONNECTION
            ? StringsManager.getAsString(R.string.error_connection_analysis)
            : BTBPUtils.getMessage(manager.getAnalysisErrorCode());

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            retryAnalysis();
          }
        };
        showFailedMessage(s, listener);
      } else {
        if (manager.getAnalysisImageId() != null) {
          analysisId = manager.getAnalysisImageId();
          openResults();
        } else{
            SkinAnalysisResult skinAnalysis = DataManager.getInstance(ctx).getLastSkinAnalysis();
            if (skinAnalysis == null){
                retryAnalysis();
            }else{
                showResult(skinAnalysis, 300);
            }
        }
      }
    } else {
      showProgressDialog();
    }
  }

  /**
   * Starts the analysis service and covers the screen with the progress dialog; the outcome is
   * expected back through the registered broadcast receiver.
   */
  public void retryAnalysis() {
    AnalyzeImageService.doAnalysis(ctx);
    showProgressDialog();
  }

  public void showProgressDialog() {

    // Any earlier dialog is dismissed first, so repeated calls from init, retryAnalysis,
    // dowloadAnalysisPictures or onActivityResult never stack spinners.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }

    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(StringsManager.getString(R.string.wait_a_moment));
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    progressDialog.show();
    // The dialog cannot be cancelled by the user; if it is cancelled some other way, the listener
    // routes through onBackPressed and its first-analysis rule.
    progressDialog.setCancelable(false);
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        onBackPressed();
      }
    });
  }

  private ViewPager.OnPageChangeListener onPageChangeListener =
      new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        // Fires for swipes, for button taps and for selectDefaultPost. Only the first two are
        // counted in analytics, because selectDefaultPost sets pageSoftSelected to the target page
        // beforehand.
        public void onPageSelected(final int position) {
          if(pageSoftSelected != position){
            AnalyticsManager.registerEventSkinAnalysisInfoInteraction();
          }

          pageSoftSelected = -1;

          // Every bar holding a value in primary progress gives it back to secondary, so in the
          // end only the selected bar shows its score in primary progress.
          for (ProgressBar pb : progressBars) {
            if (pb.getProgress() > 0) {
              pb.setSecondaryProgress(pb.getProgress());
              pb.setProgress(0);
            }
          }

          for (int i = 0; i < textViews.size(); i++) {
            // Example: for position 2, the wrinkles label takes its highlight colour and the other
            // four labels take the default colour.
            textViews.get(i).setTextColor((i == position) ? textColorsSelected.get(i) : textColorDefault);
          }

          // Moves this bar's stored score into primary progress. A bar still animating its
          // secondary value moves only the value reached so far, and the animation keeps writing
          // secondary progress afterwards.
          ProgressBar curPb = progressBars.get(position);
          curPb.setProgress(curPb.getSecondaryProgress());
          curPb.setSecondaryProgress(0);

          // Posted so pages created by this page change already exist. Pages are found by the
          // integer tag set in instantiateItem, and the dimming overlay is hidden only on the
          // selected page.
          viewpager.post(new Runnable() {
            @Override public void run() {
              for (int i = 0; i < viewpager.getAdapter().getCount(); i++) {
                View view = viewpager.findViewWithTag(i);
                if (view != null) {
                  view.findViewById(R.id.itgal_imOverlay).setVisibility((i == position) ? View.GONE : View.VISIBLE);
                }
              }
            }
          });
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
      };

  /**
   * Loads the result the analysis saved to FILE_RESULTS. A missing file, invalid JSON, or a result
   * for a different image id starts a new analysis. A matching result is shown after 300 ms and
   * flagged so later calls do nothing.
   */
  private void openResults() {
    if (!analysisLoaded) {
      String res = Utils.getFileText(FILE_RESULTS);

      AnalysisResult analysisResult = null;

      if (res != null) {
        try {
          analysisResult = new Gson().fromJson(res, AnalysisResult.class);
        } catch (JsonSyntaxException e) {
          e.printStackTrace();
        }
      }

      final AnalysisResult finalAnalysisResult = analysisResult;

      // Any waiting spinner is closed before showing the result; retryAnalysis opens a new one
      // when needed.
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }

      if (finalAnalysisResult != null && finalAnalysisResult.getImageId().equals(analysisId)) {
        analysisLoaded = true;
        showResult(finalAnalysisResult, 300);
      } else {
        retryAnalysis();
      }
    }
  }

  /**
   * The five category buttons jump to pages 0 to 4, in the same order as progressBars and
   * textViews.
   */
  @Override public void onClick(View view) {
    switch (view.getId()) {

      case R.id.res_btClose:
        onBackPressed();
        break;
      case R.id.res_btAcne:
        viewpager.setCurrentItem(0);
        break;
      case R.id.res_btSpots:
        viewpager.setCurrentItem(1);
        break;
      case R.id.res_btWrinkles:
        viewpager.setCurrentItem(2);
        break;
      case R.id.res_btSkin:
        viewpager.setCurrentItem(3);
        break;
      case R.id.res_btDarkCircles:
        viewpager.setCurrentItem(4);
        break;
      case R.id.res_btNewAnalysis:
        // Opens the chat screen with the literal "New Scan" as its first argument; this activity
        // stays on the back stack.
        startActivity(ChatActivity.getIntent(ctx, "New Scan", false));
        break;

      case R.id.res_btViewExistingSkin:
        restoreExistingSkin();
        break;

      case R.id.res_btViewIdealSkin:
        showIdealSkin();
        AnalyticsManager.registerEventIdealSkinClicked();
        break;
    }
  }

  /**
   * Switches the bars from current severity to the after-treatment values. The four category
   * buttons are disabled meanwhile, and the same progress swap as in onPageSelected runs first, so
   * that every score sits in secondary progress.
   */
  private void showIdealSkin() {

    findViewById(R.id.res_btAcne).setEnabled(false);
    findViewById(R.id.res_btSpots).setEnabled(false);
    findViewById(R.id.res_btWrinkles).setEnabled(false);
    findViewById(R.id.res_btSkin).setEnabled(false);

    for (ProgressBar pb : progressBars) {
      if (pb.getProgress() > 0) {
        pb.setSecondaryProgress(pb.getProgress());
        pb.setProgress(0);
      }
    }

    for (int i = 0; i < textViews.size(); i++) {
      // No label is highlighted while the ideal values show; restoreExistingSkin highlights the
      // current page's label again.
      textViews.get(i).setTextColor(textColorDefault);
    }

    // Local results supply explicit ideal scores, scaled by 10 like the severities: an ideal score
    // of 2.35 becomes (int) 23.5 = 23.
    if(resultLocal != null){

      setProgressAnimated(progressBars.get(0), (int) (resultLocal.getAcneIdealScore() * 10d), true);
      setProgressAnimated(progressBars.get(1), (int) (resultLocal.getSpotsIdealScore() * 10d), true);
      setProgressAnimated(progressBars.get(2), (int) (resultLocal.getWrinklesIdealScore() * 10d), true);
      setProgressAnimated(progressBars.get(3), (int) (resultLocal.getUnevenSkinIdealScore() * 10d), true);

    }
    // Library results match categories by substring of the concern name, so a name containing two
    // keywords moves two bars, and a later concern for the same category overrides an earlier one.
    // The dark-circles bar keeps its value.
    if (resultBtbp != null){

      List<SkinConcern> concerns = new ArrayList<>();
      concerns.addAll(resultBtbp.getMainConcerns());
      concerns.addAll(resultBtbp.getAdditionalConcerns());

      for (SkinConcern sc : concerns) {

        if (sc.getConcernName().contains("Acne")) {
          setProgressAnimated(progressBars.get(0), (int) (sc.getTreatedConcernAbsoluteSeverity() * 10d), true);
        }
        if (sc.getConcernName().contains("Spots")) {
          setProgressAnimated(progressBars.get(1), (int) (sc.getTreatedConcernAbsoluteSeverity() * 10d), true);
        }
        if (sc.getConcernName().contains("Wrinkles")) {
          setProgressAnimated(progressBars.get(2), (int) (sc.getTreatedConcernAbsoluteSeverity() * 10d), true);
        }
        if (sc.getConcernName().contains("Uneven")) {
          setProgressAnimated(progressBars.get(3), (int) (sc.getTreatedConcernAbsoluteSeverity() * 10d), true);
        }
      }
    }

    // The toggle buttons swap, so only "view existing skin" is offered while the ideal view is up.
    findViewById(R.id.res_btViewIdealSkin).setVisibility(View.GONE);
    findViewById(R.id.res_btViewExistingSkin).setVisibility(View.VISIBLE);

    transitionIdealSkin();
  }

  /**
   * Builds the morph view and, once its images load, replaces the top area with it. The restore
   * button stays disabled until the swap ends, so a second transition cannot start midway. If the
   * image loading fails, the existing-skin state is restored.
   */
  private void transitionIdealSkin() {

    findViewById(R.id.res_btViewExistingSkin).setEnabled(false);

    final MorphStaticView idealSkinPic = new MorphStaticView(ctx);
    // A tap on the morph opens the full MorphPictureActivity; the one-off listener keeps a double
    // tap from launching it twice.
    idealSkinPic.findViewById(R.id.res_layMorph).setOnClickListener(new OnOneOffClickListener() {
      public void onOneClick(View view) {
        openMorph();
      }
    });

    MorphStaticView.StatusListener listener = new MorphStaticView.StatusListener() {
      @Override public void onReady() {
        final ViewGroup container = (ViewGroup) findViewById(R.id.res_topView);
        // The container is handed to the morph view before the scene change that puts the morph
        // view into it.
        idealSkinPic.configureContainer(container);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

          // The current page's image and one morph image share the transition name, so that page
          // image appears to move into the morph frame. In right-to-left layouts the top image is
          // used, otherwise the bottom one.
          View imageView =
              ((SlideShowAdapter) viewpager.getAdapter()).imageViews.get(viewpager.getCurrentItem());
          String transitionName = "IdealSkinInner";
          (UiUtils.isRTL() ? idealSkinPic.getImTop() : idealSkinPic.getImBottom()).setTransitionName(transitionName);
          if (imageView != null) {
            imageView.setTransitionName(transitionName);
          }

          // The shared image moves over 1000 ms. Everything else fades in from 900 ms for 400 ms,
          // so the fade starts just before the move ends.
          Transition shared =
              TransitionInflater.from(ctx).inflateTransition(android.R.transition.move);
          shared.addTarget(transitionName);
          shared.setDuration(1000);
          Transition fade =
              TransitionInflater.from(ctx).inflateTransition(android.R.transition.fade);
          fade.excludeTarget(transitionName, true);
          fade.setStartDelay(900);
          fade.setDuration(400);
          TransitionSet set = new TransitionSet();
          set.addTransition(fade).addTransition(shared);
          set.addListener(new SimpleTransitionListener() {
            @Override public void onTransitionEnd(Transition transition) {
              findViewById(R.id.res_btViewExistingSkin).setEnabled(true);
            }
          });
          // The scene replaces the container's contents with the morph view and runs the combined
          // transition set.
          Scene scene = new Scene(container, idealSkinPic);
          TransitionManager.go(scene, set);
        } else {
          // Before Lollipop there are no scene transitions, so the views are swapped directly and
          // the restore button is enabled at once.
          container.removeAllViews();
          container.addView(idealSkinPic);
          findViewById(R.id.res_btViewExistingSkin).setEnabled(true);
        }
      }

      @Override
      public void onError() {
        restoreExistingSkin();
      }
    };

    // Nothing happens without an original image; a local result passes a path-type morph picture
    // (false), a library result passes its base64 treated image (true).
    if (originalImage != null) {

      if (resultLocal != null) {
        idealSkinPic.loadImages(originalImage, resultLocal.getMorphPicture(), false, listener);
      }else if (resultBtbp != null){
        idealSkinPic.loadImages(originalImage, resultBtbp.getTreatedImage(), true, listener);
      }
    }
  }

  /**
   * Undoes showIdealSkin. The four category buttons are enabled again, the bars animate back to
   * the severity values, and the carousel returns.
   */
  private void restoreExistingSkin() {

    findViewById(R.id.res_btAcne).setEnabled(true);
    findViewById(R.id.res_btSpots).setEnabled(true);
    findViewById(R.id.res_btWrinkles).setEnabled(true);
    findViewById(R.id.res_btSkin).setEnabled(true);

    if (resultLocal != null){

      setProgressAnimated(progressBars.get(0), (int) (resultLocal.getAcneSeverityScore() * 10d), true);
      setProgressAnimated(progressBars.get(1), (int) (resultLocal.getDarkSpotsSeverityScore() * 10d), true);
      setProgressAnimated(progressBars.get(2), (int) (resultLocal.getWrinklesSeverityScore() * 10d), true);
      setProgressAnimated(progressBars.get(3), (int) (resultLocal.getUnevenSkinSeverityScore() * 10d), true);

    }else if (resultBtbp != null){

      List<SkinConcern> concerns = new ArrayList<>();
      concerns.addAll(resultBtbp.getMainConcerns());
      concerns.addAll(resultBtbp.getAdditionalConcerns());


      for (SkinConcern sc : concerns) {

        if (sc.getConcernName().contains("Acne")) {
          setProgressAnimated(progressBars.get(0), (int) (sc.getConcernAbsoluteSeverity() * 10d), true);
        }
        if (sc.getConcernName().contains("Spots")) {
          setProgressAnimated(progressBars.get(1), (int) (sc.getConcernAbsoluteSeverity() * 10d), true);
        }
        if (sc.getConcernName().contains("Wrinkles")) {
          setProgressAnimated(progressBars.get(2), (int) (sc.getConcernAbsoluteSeverity() * 10d), true);
        }
        if (sc.getConcernName().contains("Uneven")) {
          setProgressAnimated(progressBars.get(3), (int) (sc.getConcernAbsoluteSeverity() * 10d), true);
        }
      }
    }

    // Waits 550 ms, longer than the 500 ms bar animation, so the current page's final severity is
    // in secondary progress before it moves to primary and its label is highlighted.
    viewpager.postDelayed(new Runnable(){

      @Override public void run() {
        int currentItem = viewpager.getCurrentItem();
        textViews.get(currentItem).setTextColor(textColorsSelected.get(currentItem));
        ProgressBar selectedProgressBar = progressBars.get(currentItem);
        selectedProgressBar.setProgress(selectedProgressBar.getSecondaryProgress());
        selectedProgressBar.setSecondaryProgress(0);
      }
    }, 550);

    // The toggle buttons swap back, so "view ideal skin" is offered again.
    findViewById(R.id.res_btViewIdealSkin).setVisibility(View.VISIBLE);
    findViewById(R.id.res_btViewExistingSkin).setVisibility(View.GONE);

    transitionBackToNormal();
  }

  /**
   * Reverses the ideal-skin scene. On Lollipop and later the carousel moves back over 500 ms after
   * a 100 ms delay while the rest fades in 200 ms, and the ideal button stays disabled until the
   * transition ends.
   */
  private void transitionBackToNormal() {

    final ViewGroup container = (ViewGroup) findViewById(R.id.res_topView);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {


      findViewById(R.id.res_btViewIdealSkin).setEnabled(false);

      String transitionName = "IdealSkinInner";
      final Transition shared =
          TransitionInflater.from(SkinResultsActivity.this).inflateTransition(android.R.transition.move);
      shared.addTarget(transitionName);
      shared.setDuration(500);
      shared.setStartDelay(100);
      Transition fade =
          TransitionInflater.from(SkinResultsActivity.this).inflateTransition(android.R.transition.fade);
      fade.excludeTarget(transitionName, true);

      fade.setDuration(200);

      TransitionSet set = new TransitionSet();
      set.addTransition(fade).addTransition(shared);

      // Looked up by the current page, which should be the page whose image got the shared name in
      // transitionIdealSkin, since the pager is hidden while the morph shows.
      final View imageView =
          ((SlideShowAdapter) viewpager.getAdapter()).imageViews.get(viewpager.getCurrentItem());

      // The scene puts the saved carousel view back into the top container in place of the morph
      // view.
      Scene scene = new Scene(container, layCarrousel);

      set.addListener(new SimpleTransitionListener(){
        @Override public void onTransitionEnd(Transition transition) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The shared name is cleared after the move, so the next ideal transition sets it on
            // whichever page is current then.
            imageView.setTransitionName(null);
          }
          findViewById(R.id.res_btViewIdealSkin).setEnabled(true);
        }
      });

      TransitionManager.go(scene, set);
    } else {
      // Before Lollipop the carousel is put back without animation.
      container.removeAllViews();
      container.addView(layCarrousel);
    }
  }

  /**
   * Passes both images and their format to MorphPictureActivity: "path" for local results,
   * "base64" for library results. If both fields were set, the library extras would replace the
   * local ones.
   */
  public void openMorph() {

      Intent intent = new Intent(ctx, MorphPictureActivity.class);

      if (resultLocal != null && originalImage != null) {
          intent.putExtra("imageOriginal", originalImage);
          intent.putExtra("imageOriginalFormat", "path");
          intent.putExtra("imageTreated", resultLocal.getMorphPicture());
          intent.putExtra("imageTreatedFormat", "path");
      }

      if (resultBtbp != null && originalImage != null){
        intent.putExtra("imageOriginal", originalImage);
        intent.putExtra("imageOriginalFormat", "base64");
        intent.putExtra("imageTreated", resultBtbp.getTreatedImage());
        intent.putExtra("imageTreatedFormat", "base64");
      }
      // Named "MorphView" on Lollipop and later so it pairs with the same name in the opened
      // activity's shared-element transition.
      View viewTransition = findViewById(R.id.res_imMorphTreated);

      if (viewTransition != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          viewTransition.setTransitionName("MorphView");
      }
      ActivityOptionsCompat optionsCompat =
              ActivityOptionsCompat.makeSceneTransitionAnimation(ctx, viewTransition, "MorphView");
      ActivityCompat.startActivity(ctx, intent, optionsCompat.toBundle());
  }

  //REGION Results

  private void showFailedMessage(String message, DialogInterface.OnClickListener listener) {
    // Non-cancelable error dialog whose only button is the given listener; it is used for analysis
    // errors, where the button retries the analysis, and for download errors, where it reopens the
    // selfie screen.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setMessage(message);
    builder.setCancelable(false);
    builder.setPositiveButton(StringsManager.getString(R.string.try_again), listener);
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        onBackPressed();
      }
    });
    builder.show();
  }

  /**
   * Request code that links the selfie screen started by retry to the check in onActivityResult.
   */
  static final int RETRY_SELFIE = 9999;

  private void retry(){
    Intent selfieActivity = new Intent(context, SelfieActivity.class);
    startActivityForResult(selfieActivity, RETRY_SELFIE);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
    // Any selfie result other than cancel shows the progress dialog, so the screen waits for the
    // next analysis broadcast.
    if (requestCode == RETRY_SELFIE && resultCode != RESULT_CANCELED) {
      showProgressDialog();
    }
  }

  @Override protected boolean hasNavigationBar() {
    return false;
  }

  /**
   * Shows a locally stored analysis. A user picture starting with "http" is remote, so its
   * pictures are downloaded first and this method is called again with no delay. Otherwise the
   * bars, pages and ideal button are filled after the given delay.
   */
  public void showResult(final SkinAnalysisResult analysisResult, final int delay) {
    resultBtbp = null;
    resultLocal = analysisResult;

    if (analysisResult.getUserPicture().startsWith("http")){
      dowloadAnalysisPictures(analysisResult);
    } else {

      // Set before the delay using the previous originalImage, then set again inside the runnable
      // once originalImage has been updated.
      if (showIdealSkin) {
        findViewById(R.id.res_btViewIdealSkin).setVisibility(analysisResult.getMorphPicture() != null && originalImage != null ? View.VISIBLE : View.INVISIBLE);
      } else{
        findViewById(R.id.res_btViewIdealSkin).setVisibility(View.GONE);
      }

      viewpager.postDelayed(new Runnable() {

        @Override public void run() {
          // Four page slots, one per category with a picture; dark circles has a bar but no page,
          // so the indicator shows four dots.
          List<String> images = new ArrayList<>();
          images.add("");
          images.add("");
          images.add("");
          images.add("");

          AnalyticsManager.registerEventSkinAnalysisInfoProvided();

          // Starts at 0 with position 0, and only strictly greater scores win, so ties keep the
          // earlier category. If every score is 0, page 0 is selected and originalImage is left as
          // it was.
          double maxSeverityValue = 0;
          int maxSevPosition = 0;


          progressBars.get(0).setIndeterminate(false);
          // Scores appear to run on a 0 to 10 scale against progress units ten times finer: 6.48
          // becomes (int) 64.8 = 64. The value goes to secondary progress until its page is
          // selected.
          setProgressAnimated(progressBars.get(0), (int) (analysisResult.getAcneSeverityScore() * 10d), true);
          images.set(0, analysisResult.getAcneSeverityPicture());
          if(analysisResult.getAcneSeverityScore() > maxSeverityValue){
            maxSeverityValue = analysisResult.getAcneSeverityScore();
            maxSevPosition = 0;
            originalImage = analysisResult.getAcneSeverityPicture();
          }

          progressBars.get(1).setIndeterminate(false);
          setProgressAnimated(progressBars.get(1), (int) (analysisResult.getDarkSpotsSeverityScore() * 10d), true);
          images.set(1, analysisResult.getDarkSpotsSeverityPicture());
          if(analysisResult.getDarkSpotsSeverityScore() > maxSeverityValue){
            maxSeverityValue = analysisResult.getDarkSpotsSeverityScore();
            maxSevPosition = 1;
            originalImage = analysisResult.getDarkSpotsSeverityPicture();
          }

          progressBars.get(2).setIndeterminate(false);
          setProgressAnimated(progressBars.get(2), (int) (analysisResult.getWrinklesSeverityScore() * 10d), true);
          images.set(2, analysisResult.getWrinklesSeverityPicture());
          if(analysisResult.getWrinklesSeverityScore() > maxSeverityValue){
            maxSeverityValue = analysisResult.getWrinklesSeverityScore();
            maxSevPosition = 2;
            originalImage = analysisResult.getWrinklesSeverityPicture();
          }

          progressBars.get(3).setIndeterminate(false);
          setProgressAnimated(progressBars.get(3), (int) (analysisResult.getUnevenSkinSeverityScore() * 10d), true);
          images.set(3, analysisResult.getUnevenSkinSeverityPicture());
          if(analysisResult.getUnevenSkinSeverityScore() > maxSeverityValue){
            maxSeverityValue = analysisResult.getUnevenSkinSeverityScore();
            maxSevPosition = 3;
            originalImage = analysisResult.getUnevenSkinSeverityPicture();
          }

          // A non-null user picture replaces the most severe category's picture as the morph
          // source.
          if (analysisResult.getUserPicture() != null) {
            originalImage = analysisResult.getUserPicture();
          }

          // A new adapter is built each time with path/URL images (base64 false), and the
          // indicator is relinked so its dot count matches.
          viewpager.setAdapter(new SlideShowAdapter(context, images, false));
          viewpager.getAdapter().notifyDataSetChanged();
          pageIndicator.setViewPager(viewpager);

          // Reports success to whichever activity started this one for a result.
          setResult(RESULT_OK);

          // Example: scores acne 3, spots 7, wrinkles 5, uneven 7 select spots (position 1), since
          // uneven 7 is not strictly greater than 7.
          selectDefaultPost(maxSevPosition);

          findViewById(R.id.res_btViewIdealSkin).setVisibility((showIdealSkin && analysisResult.getMorphPicture() != null && originalImage != null) ? View.VISIBLE : View.GONE);

          configurePagerSize();

          showOnboardingIfNeeded();
        }
      }, delay);
    }
  }

  /**
   * Downloads the analysis pictures with the user account's encrypt key. The account request is
   * asynchronous, the download runs on a new thread, and the result is handled on the UI thread.
   * Any failure shows a dialog whose button opens the selfie screen.
   */
  private void dowloadAnalysisPictures(final SkinAnalysisResult analysisResult) {

    showProgressDialog();
    JSONService.getDefaultInstance().getUserAccount(new JSONService.DataListener<UserAccount>() {

      @Override public void onResponse(final UserAccount data) {
        new Thread(new Runnable() {
          @Override public void run() {
            // Blocking download, kept off the UI thread; only its boolean result leaves the
            // thread.
            final boolean result = SyncAdapter.downloadSkinAnalysisPictures(analysisResult, data.getEncryptKey());

            runOnUiThread(new Runnable() {
              @Override public void run() {

                // The spinner opened at the start of this method is closed before the result or
                // the error dialog is shown.
                progressDialog.dismiss();

                if (result){
                  showResult(analysisResult, 0);
                } else {
                  errorDownloading();
                }
              }
            });
          }
        }).start();
      }

      @Override public void onError(int code, String message) {
        progressDialog.dismiss();
        errorDownloading();
      }

      // Shared by the network error path and the failed-download path, so both offer the same
      // retake-selfie dialog.
      void errorDownloading() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

          @Override public void onClick(DialogInterface dialogInterface, int i) {
            retry();
          }
        };

        showFailedMessage(StringsManager.getAsString(R.string.error_downloading_data), listener);
      }
    });

  }

  /**
   * Animates from the bar's current secondary or primary progress to value over 500 ms;
   * selectDefaultPost and restoreExistingSkin wait 550 ms to read the final value.
   */
  private void setProgressAnimated(final ProgressBar progressBar, int value, final boolean secondary){
    ValueAnimator animator = ValueAnimator.ofInt(secondary? progressBar.getSecondaryProgress() : progressBar.getProgress(), value);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        if (secondary) {
          progressBar.setSecondaryProgress((int) animation.getAnimatedValue());
        }else{
          progressBar.setProgress((int) animation.getAnimatedValue());
        }
      }
    });
    animator.setDuration(500);
    animator.start();
  }

  /**
   * Shows a library AnalysisResult. Main concerns are processed first, then additional ones; both
   * feed the same bars, pages and most-severe tracking, keyed by substrings of each concern name.
   * The most severe concern's name and all category severities are saved to the user info.
   */
  public void showResult(final AnalysisResult analysisResult, final int delay) {
    resultBtbp = analysisResult;
    resultLocal = null;

    if (showIdealSkin) {
      findViewById(R.id.res_btViewIdealSkin).setVisibility(analysisResult.getTreatedImage() != null && originalImage != null? View.VISIBLE : View.INVISIBLE);
    }else{
      findViewById(R.id.res_btViewIdealSkin).setVisibility(View.GONE);
    }

    viewpager.postDelayed(new Runnable() {

      @Override public void run() {

        AnalyticsManager.registerEventSkinAnalysisInfoProvided();

        // Severities keyed "acne", "spots", "wrinkles" and "uneven_skin_tone"; an additional
        // concern overwrites the main-concern value stored under the same key.
        Map<String, Double> goalsConcerns = new HashMap<>();

        List<String> images = new ArrayList<>();
        images.add("");
        images.add("");
        images.add("");
        images.add("");

        int selectedPos = 0;

        List<SkinConcern> concerns = analysisResult.getMainConcerns();
        double maxSeverityValue = 0;
        String maxSeverityName = null;

        // A concern name matching none of the four keywords changes nothing; one matching several
        // keywords fills several categories with the same severity and image.
        for (SkinConcern sc : concerns) {

          if (sc.getConcernName().contains("Acne")) {
            progressBars.get(0).setIndeterminate(false);
            setProgressAnimated(progressBars.get(0), (int) (sc.getConcernAbsoluteSeverity() * 10d), true);
            images.set(0, sc.getConcernImage());
            // Only strictly greater severities win, as in the local overload, and the winning
            // concern's base64 image becomes the morph source.
            if(sc.getConcernAbsoluteSeverity() > maxSeverityValue){
              maxSeverityValue = sc.getConcernAbsoluteSeverity();
              maxSeverityName = sc.getConcernName();
              selectedPos = 0;
              originalImage = sc.getConcernImage();
            }

            goalsConcerns.put("acne", sc.getConcernAbsoluteSeverity());
          }
          if (sc.getConcernName().contains("Spots")) {
            progressBars.get(1).setIndeterminate(false);
            setProgressAnimated(progressBars.get(1), (int) (sc.getConcernAbsoluteSeverity() * 10d), true);
            images.set(1, sc.getConcernImage());
            if(sc.getConcernAbsoluteSeverity() > maxSeverityValue){
              maxSeverityValue = sc.getConcernAbsoluteSeverity();
              maxSeverityName = sc.getConcernName();
              selectedPos = 1;
              originalImage = sc.getConcernImage();
            }
            goalsConcerns.put("spots", sc.getConcernAbsoluteSeverity());
          }
          if (sc.getConcernName().contains("Wrinkles")) {
            progressBars.get(2).setIndeterminate(false);
            setProgressAnimated(progressBars.get(2), (int) (sc.getConcernAbsoluteSeverity() * 10d), true);
            images.set(2, sc.getConcernImage());
            if(sc.getConcernAbsoluteSeverity() > maxSeverityValue){
              maxSeverityValue = sc.getConcernAbsoluteSeverity();
              maxSeverityName = sc.getConcernName();
              selectedPos = 2;
              originalImage = sc.getConcernImage();
            }
            goalsConcerns.put("wrinkles", sc.getConcernAbsoluteSeverity());
          }
          if (sc.getConcernName().contains("Uneven")) {
            progressBars.get(3).setIndeterminate(false);
            setProgressAnimated(progressBars.get(3), (int) (sc.getConcernAbsoluteSeverity() * 10d), true);
            images.set(3, sc.getConcernImage());
            if(sc.getConcernAbsoluteSeverity() > maxSeverityValue){
              maxSeverityValue = sc.getConcernAbsoluteSeverity();
              maxSeverityName = sc.getConcernName();
              selectedPos = 3;
              originalImage = sc.getConcernImage();
            }
            goalsConcerns.put("uneven_skin_tone", sc.getConcernAbsoluteSeverity());
          }
        }

        // Additional concerns share maxSeverityValue with the main ones, so an additional concern
        // is selected only if it is strictly more severe than every main concern.
        concerns = analysisResult.getAdditionalConcerns();
        for (SkinConcern sc : concerns) {

          if (sc.getConcernName().contains("Acne")) {
            progressBars.get(0).setIndeterminate(false);
            setProgressAnimated(progressBars.get(0), (int) (sc.getConcernAbsoluteSeverity() * 10d), true);
            images.set(0, sc.getConcernImage());
            if(sc.getConcernAbsoluteSeverity() > maxSeverityValue){
              maxSeverityValue = sc.getConcernAbsoluteSeverity();
              maxSeverityName = sc.getConcernName();
              selectedPos = 0;
              originalImage = sc.getConcernImage();
            }
            goalsConcerns.put("acne", sc.getConcernAbsoluteSeverity());
          }
          if (sc.getConcernName().contains("Spots")) {
            progressBars.get(1).setIndeterminate(false);
            setProgressAnimated(progressBars.get(1), (int) (sc.getConcernAbsoluteSeverity() * 10d), true);
            images.set(1, sc.getConcernImage());
            if(sc.getConcernAbsoluteSeverity() > maxSeverityValue){
              maxSeverityValue = sc.getConcernAbsoluteSeverity();
              maxSeverityName = sc.getConcernName();
              selectedPos = 1;
              originalImage = sc.getConcernImage();
            }
            goalsConcerns.put("spots", sc.getConcernAbsoluteSeverity());
          }
          if (sc.getConcernName().contains("Wrinkles")) {
            progressBars.get(2).setIndeterminate(false);
            setProgressAnimated(progressBars.get(2), (int) (sc.getConcernAbsoluteSeverity() * 10d), true);
            images.set(2, sc.getConcernImage());
            if(sc.getConcernAbsoluteSeverity() > maxSeverityValue){
              maxSeverityValue = sc.getConcernAbsoluteSeverity();
              maxSeverityName = sc.getConcernName();
              selectedPos = 2;
              originalImage = sc.getConcernImage();
            }
            goalsConcerns.put("wrinkles", sc.getConcernAbsoluteSeverity());
          }
          if (sc.getConcernName().contains("Uneven")) {
            progressBars.get(3).setIndeterminate(false);
            setProgressAnimated(progressBars.get(3), (int) (sc.getConcernAbsoluteSeverity() * 10d), true);
            images.set(3, sc.getConcernImage());
            if(sc.getConcernAbsoluteSeverity() > maxSeverityValue){
              maxSeverityValue = sc.getConcernAbsoluteSeverity();
              maxSeverityName = sc.getConcernName();
              selectedPos = 3;
              originalImage = sc.getConcernImage();
            }
            goalsConcerns.put("uneven_skin_tone", sc.getConcernAbsoluteSeverity());
          }
        }

        // Stays null when no matched concern had a severity above 0; the user info is then left
        // unsaved.
        if (maxSeverityName != null){
          DataManager dataManager = DataManager.getInstance(ctx);
          dataManager.getUserInfo().setHighestSeveritySkinCondition(maxSeverityName);
          dataManager.getUserInfo().setSkinConcerns(goalsConcerns);
          dataManager.saveUserInfo();
        }

        // A non-null original image from the result replaces the most severe concern's image.
        if (analysisResult.getOriginalImage() != null) {
          originalImage = analysisResult.getOriginalImage();
        }

        // Built with base64 true, so pages decode their image strings instead of loading them as
        // paths or URLs.
        viewpager.setAdapter(new SlideShowAdapter(context, images, true));
        viewpager.getAdapter().notifyDataSetChanged();
        pageIndicator.setViewPager(viewpager);

        setResult(RESULT_OK);

        findViewById(R.id.res_btViewIdealSkin).setVisibility((showIdealSkin && analysisResult.getTreatedImage() != null && originalImage != null)? View.VISIBLE : View.GONE);

        configurePagerSize();

        selectDefaultPost(selectedPos);

        showOnboardingIfNeeded();
      }
    }, delay);
  }

  private void showOnboardingIfNeeded() {
  }

  /**
   * Runs 550 ms later, after the 500 ms bar animations, so the stored values are final when they
   * move into primary progress.
   */
  private void selectDefaultPost(final int selectedPos) {
    viewpager.postDelayed(new Runnable() {
      @Override public void run() {
        // The pager already shows page 0, and selecting the page already shown does not fire
        // onPageSelected, so the acne highlight and progress swap are applied here directly.
        if(selectedPos == 0){
          textViews.get(0).setTextColor(textColorsSelected.get(0));
          ProgressBar progressBar = progressBars.get(0);
          progressBar.setProgress(progressBar.getSecondaryProgress());
          progressBar.setSecondaryProgress(0);
        }else {
          // Marks the change as programmatic so onPageSelected skips the analytics event, then
          // lets the listener do the highlighting.
          pageSoftSelected = selectedPos;
          viewpager.setCurrentItem(selectedPos);
        }
      }
    }, 550);
  }

  private void saveAnalysis(AnalysisResult analysisResult) {
    // Writes the JSON that openResults reads back and records the date that onBackPressed checks
    // when deciding whether the first analysis exists.
    Utils.saveFileText(FILE_RESULTS, new Gson().toJson(analysisResult));
    Prefs.setLastSkinAnalysisDate(new Date());
  }

  //endregion

  //region slide adapter

  private class SlideShowAdapter extends PagerAdapter {

    /**
     * Pages of per-concern pictures. Each page holds a base64 string or a path/URL, chosen for the
     * whole adapter by the constructor flag.
     */
    List<String> items = new ArrayList<>();
    /**
     * Image views by position, read by the ideal-skin transitions for the current page; an entry
     * stays after its page is destroyed, until the next instantiateItem for that position replaces
     * it.
     */
    Map<Integer, ImageView> imageViews = new HashMap<>();
    LayoutInflater mLayoutInflater;
    Activity ctx;
    private final boolean base64;

    public SlideShowAdapter(Activity ctx, List<String> images, boolean base64) {
      this.ctx = ctx;
      this.mLayoutInflater = ctx.getLayoutInflater();
      this.base64 = base64;
      items = images;
      imageViews = new HashMap<>();
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
      // Inflates a page, installs a double-tap gesture that opens the picture full screen, loads
      // the image and tags the page with its position.
      View itemView = mLayoutInflater.inflate(R.layout.item_page_gallery, container, false);

      final ImageView imageView = (ImageView) itemView.findViewById(R.id.itgal_imView);

      // Recorded before any image loads, so the shared-element code can find this page's image
      // view right away.
      imageViews.put(position, imageView);

      final GestureDetector gestureDetector =
          new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent e) {
              if (base64) {
                FullScreenPictureActivity.openBase64(ctx, items.get(position), imageView);
              } else {
                FullScreenPictureActivity.open(ctx, items.get(position), imageView);
              }
              return super.onDoubleTap(e);
            }

            // Returning true for the down event lets the detector see the whole touch sequence;
            // otherwise no double tap could be detected.
            @Override public boolean onDown(MotionEvent e) {
              return true;
            }
          });

      imageView.setOnTouchListener(new View.OnTouchListener() {
        @Override public boolean onTouch(View view, MotionEvent motionEvent) {
          return gestureDetector.onTouchEvent(motionEvent);
        }
      });

      if (base64) {
        // The page string is decoded as base64 bytes and then as a bitmap.
        byte[] img = Base64.decode(items.get(position), Base64.DEFAULT);
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
      } else {
        String url = items.get(position);
        ImageUtils.getInstance().displayImage(imageView, url);
      }

      container.addView(itemView);

      // New pages start dimmed unless they are the current item; onPageSelected updates the
      // overlays after each page change.
      itemView.findViewById(R.id.itgal_imOverlay)
          .setVisibility(position == viewpager.getCurrentItem() ? View.GONE : View.VISIBLE);

      // Autoboxed Integer tag that onPageSelected uses to find the page through
      // findViewWithTag(i).
      itemView.setTag(position);

      return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Removes the page view returned by instantiateItem; isViewFromObject treats that view
      // itself as the page key.
      container.removeView((ViewGroup) object);
    }
  }

  //endregion
}
