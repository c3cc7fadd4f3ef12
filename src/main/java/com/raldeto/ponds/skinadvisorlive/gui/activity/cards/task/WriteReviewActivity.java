/*
 * Shows a form for writing a review of one skin product and submits it through JSONService.
 * afterCreate reads the product from the launching Intent and wires the send and close buttons to
 * onClick. sendReview checks each field, marks invalid ones, and sends only when every field is
 * valid and a rating is chosen. While the request runs, the form is locked and a progress view
 * replaces the send button. Success broadcasts a ProductReviewEvent and finishes with RESULT_OK;
 * failure unlocks the form so the user can retry.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.cards.task;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.model.event.ProductReviewEvent;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinProduct;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;
import com.raldeto.ponds.skinadvisorlive.gui.views.RatingView;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class WriteReviewActivity extends BaseToolbarActivity implements View.OnClickListener {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_write_review;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return StringsManager.getAsString(R.string.tell_us_what_you_think);
    }

    @Override
    public boolean hasCustomToolbar() {
        return true;
    }

    /**
     * Set once in afterCreate; sendReview later reads its SKU for the request and its id for the
     * event.
     */
    private SkinProduct product;

    @Override
    public void afterCreate() {
        super.afterCreate();

        Gson g = new Gson();
        // The caller must put the product as a JSON string under the "product" extra, in a shape
        // Gson can map onto SkinProduct.
        product = g.fromJson(getIntent().getStringExtra("product"), SkinProduct.class);

        // Both buttons share this activity as listener, so onClick tells them apart by view id.
        findViewById(R.id.review_btSendReview).setOnClickListener(this);
        findViewById(R.id.review_btClose).setOnClickListener(this);
        ((RatingView) findViewById(R.id.review_btPickRating)).enableEdition();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.review_btClose:
                onBackPressed();
                break;
            case R.id.review_btSendReview:
                sendReview();
                break;
        }
    }

    private void sendReview() {
        final EditText edTitle = ((EditText) findViewById(R.id.review_edTitle));
        final EditText edComment = ((EditText) findViewById(R.id.review_edComment));
        final EditText edNick = ((EditText) findViewById(R.id.review_edNick));
        final EditText edEmail = ((EditText) findViewById(R.id.review_edEmail));
        // The keyboard is hidden before validation, so any error messages shown below are not
        // covered by it.
        Utils.hideSoftKeyboard(edEmail);

        final String title = edTitle.getText().toString();
        // All four field checks run before the rating check, so every invalid field is marked in
        // one tap rather than one at a time.
        UiUtils.showFieldError(title.length() == 0, edTitle, findViewById(R.id.review_txErrorTitle), R.style.CustomEditText2);
        final String comment = edComment.getText().toString();
        UiUtils.showFieldError(comment.length() == 0, edComment, findViewById(R.id.review_txErrorComment), R.style.CustomEditText2);
        final String nick = edNick.getText().toString();
        UiUtils.showFieldError(nick.length() == 0, edNick, findViewById(R.id.review_txErrorNick), R.style.CustomEditText2);
        final String email = edEmail.getText().toString();
        UiUtils.showFieldError(!Utils.isEmailValid(email), edEmail, findViewById(R.id.review_txErrorEmail), R.style.CustomEditText2);
        final RatingView ratingView = ((RatingView) findViewById(R.id.review_btPickRating));
        // The cast drops any fractional part, so a rating below 1 counts as no rating and blocks
        // sending.
        final int rating = (int) ratingView.getRating();
        if (rating == 0) {
            findViewById(R.id.review_txErrorRating).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.review_txErrorRating).setVisibility(View.GONE);
            // The conditions repeat the checks above, because showFieldError only marks fields and
            // does not stop the flow.
            if (title.length() > 0 && comment.length() > 0 && nick.length() > 0 && Utils.isEmailValid(email)) {
                // start sending
                edTitle.setEnabled(false);
                // Every input is disabled and the send button hidden, so a second tap cannot start
                // another request while this one runs.
                edComment.setEnabled(false);
                edEmail.setEnabled(false);
                edNick.setEnabled(false);
                ratingView.setEnabled(false);
                findViewById(R.id.review_btSendReview).setVisibility(View.INVISIBLE);
                findViewById(R.id.review_pbSendReview).setVisibility(View.VISIBLE);

                // The rating goes to the service as the truncated int, e.g. 4 for a RatingView
                // value of 4.5.
                JSONService.getDefaultInstance().sendProductReview(product.getSKU(), title, comment, nick, email, rating, new JSONService.DataListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean data) {
                        // Posts the product id so other EventBus subscribers can react to the new
                        // review; the returned Boolean is not checked.
                        EventBus.getDefault().post(new ProductReviewEvent(product.getId()));
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(int errorCode, @Nullable String errorMessage) {
                        // Every error code leads to the same connection message, whatever the
                        // cause.
                        AlertFactory.showMessage(ctx, R.string.connection_needed);
                        enableForm();
                    }

                    // Reverses each step done before sending, putting the form back in its
                    // editable state with the entered text kept.
                    void enableForm() {
                        findViewById(R.id.review_btSendReview).setVisibility(View.VISIBLE);
                        findViewById(R.id.review_pbSendReview).setVisibility(View.GONE);
                        edTitle.setEnabled(true);
                        edComment.setEnabled(true);
                        ratingView.setEnabled(true);
                        edEmail.setEnabled(true);
                        edNick.setEnabled(true);
                    }
                });

            }
        }
    }
}
