/*
 * Wraps the app's REST calls: each public method builds a JSON body or query map, sends it through
 * the JSONUtils held by the instance, parses the reply with Gson or org.json, and hands the result
 * or a status and message to a caller-supplied listener. Request failures go through the listener
 * from getErrorListener. For a 401, 403 or 405 reply when a retry Runnable was supplied, that
 * listener posts the stored refresh token, falls back to a Facebook re-login, and reruns the
 * original operation; otherwise handleError turns the Volley error into a status and message. The
 * retrying field is shared by every request on one instance. The next getErrorListener call after
 * a successful refresh reads that flag and clears it. Chatbot flows from initialize and sync are
 * normalised by preprocessFlows before callers see them.
 */
package com.raldeto.ponds.skinadvisorlive.data.api;

import android.support.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.Settings;
import com.raldeto.ponds.skinadvisorlive.data.model.SettingsTO;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlow;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStep;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepPossibleAnswer;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepPossibleOutcome;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinProductReview;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.ApiErrorList;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.InitializeResponse;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.LoginTO;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.SyncRequest;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.SyncResponse;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UserAccount;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONService
{
    /**
     * Carries out the HTTP work; every request in this class goes through this one instance, and
     * getJSONUtils hands the same object out.
     */
    private JSONUtils jsonUtils = null;
    // Set when a request is retried after a token refresh or a new login; the retry's error listener takes it and reports an auth error instead of refreshing again.
    private boolean retrying = false;
    /**
     * Status is the HTTP code when the server answered, 401 when a Volley message mentions
     * authentication, 403 after a failed token refresh, and 0 or -1 for local failures such as no
     * response or an unparseable body.
     */
    public interface ErrorListener {
        void onError(int status, String error);
    }
    /**
     * Receives the parsed result of one call; because it extends ErrorListener, the same object is
     * what getErrorListener and handleError report failures to.
     */
    public interface DataListener<T> extends ErrorListener {
        void onResponse(T data);
    }
    /**
     * Same contract as DataListener, but a success delivers two values in a single callback.
     */
    public interface DoubleDataListener<T, H> extends ErrorListener {
        void onResponse(T data, H data2);
    }

    /**
     * Shared static formatters: a plain calendar date, and a date-time whose zone is written as a
     * numeric offset such as +0100 by the Z pattern letter.
     */
    public static final SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat apiDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    /**
     * The transport is passed in rather than created here; getDefaultInstance supplies a fresh
     * JSONUtils.
     */
    public JSONService(JSONUtils utils)
    {
        this.jsonUtils = utils;
    }

    public static JSONService getDefaultInstance(){
        return new JSONService(new JSONUtils());
    }

    /**
     * Variant without a retry: the returned listener never attempts a token refresh and forwards
     * every failure to handleError when a listener is given.
     */
    @NonNull
    Response.ErrorListener getErrorListener(final ErrorListener listener)
    {
        return getErrorListener(listener, null);
    }

    /**
     * Builds the Volley error callback for one request. The retry decision is made when the
     * request is built, not when it fails, because the retrying flag is read here.
     */
    @NonNull
    Response.ErrorListener getErrorListener(final ErrorListener listener,final Runnable retry)
    {
        // If the previous refresh set retrying, the retry is dropped and the flag is cleared. A
        // request issued by a retry therefore reports an auth failure instead of starting a second
        // refresh cycle.
        final Runnable runOnRetry = retrying ? null : retry;
        retrying = false;
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only these three status codes, together with a retry Runnable, take the refresh
                // path; a failure with no networkResponse, such as a timeout or no connection,
                // goes straight to handleError.
                if (runOnRetry != null && error != null && error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403 || error.networkResponse.statusCode == 405)) //Auth required
                {
                    try {
                        // The refresh token is read from the stored auth headers under the key
                        // Refresh; when none is stored, the original error is reported unchanged.
                        String refreshToken = (String) Prefs.getAuthHeaders().get("Refresh");
                        if(refreshToken != null) {
                            JSONObject json = new JSONObject();
                            json.put("token", refreshToken);
                            // The refresh reply body is not read here; on success the callback
                            // only marks the next request as a retry and reruns the caller's
                            // operation.
                            jsonUtils.post("users/accounts/refresh", new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    retrying = true;
                                    runOnRetry.run();
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(final VolleyError error) {
                                    // Refresh failed. With a stored user whose login type is
                                    // facebook and whose current Facebook token is present and
                                    // unexpired, the user is logged in again and the operation
                                    // rerun. Any other stored user is flagged for relogin, saved,
                                    // and the caller gets 403.
                                    final User auth = Prefs.getAuth();
                                    if (auth != null) {
                                        final AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();
                                        if (auth.getLoginType().equals("facebook") && fbAccessToken != null && !fbAccessToken.isExpired()) {
                                            // The login passes a null password and
                                            // overwriteDeviceId false. Login reports its own
                                            // errors through handleError, so this path cannot
                                            // start another refresh.
                                            login(auth.getEmail(), null, fbAccessToken.getToken(), false, new DataListener<LoginTO>() {
                                                @Override
                                                public void onResponse(LoginTO data) {
                                                    retrying = true;
                                                    runOnRetry.run();
                                                }

                                                @Override
                                                public void onError(int status, String error) {
                                                    // A failed re-login ends the same way as having no
                                                    // usable Facebook token: the saved user is flagged
                                                    // so that a new login is requested.
                                                    auth.setRequestRelogin(true);
                                                    Prefs.saveUser(auth);
                                                    listener.onError(403, "Token invalid. Login Required.");
                                                }
                                            });
                                        } else {
                                            auth.setRequestRelogin(true);
                                            Prefs.saveUser(auth);
                                            listener.onError(403, "Token invalid. Login Required.");
                                        }
                                    } else {
                                        // No stored user: the error reported is the one from the
                                        // refresh call, not the original request's.
                                        handleError(error, listener);
                                    }
                                }
                            }, json, true);
                        } else if (listener != null) {
                            // A missing refresh token falls back to reporting the original
                            // failure.
                            handleError(error, listener);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any exception thrown while reading the refresh token or building the
                        // refresh request is only printed; the caller's listener is not called in
                        // that case.
                        e.printStackTrace();
                    }
                }
                else if (listener != null)
                {
                    // With a null listener the error is dropped without any callback.
                    handleError(error, listener);
                }
            }
        };
    }

    public JSONUtils getJSONUtils()
    {
        return jsonUtils;
    }

    /**
     * Fetches startup data, sending culture only when one is given. Any exception while parsing or
     * preprocessing is reported as onError(-1, ...). That includes an empty body, which parses to
     * null, and a reply with no chatbotFlows list, which makes preprocessFlows throw.
     */
    public void initialize(final Culture culture, final DataListener<InitializeResponse> listener)
    {
        Map<String, String> params = new HashMap<>();
        params.put("minVersion", "20170823");
        if(culture != null) {
            params.put("culture", culture.getCultureCode());
        }
        jsonUtils.get("initialize", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    InitializeResponse initRes = new Gson().fromJson(response, InitializeResponse.class);
                    preprocessFlows(initRes.chatbotFlows);
                    listener.onResponse(initRes);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    listener.onError(-1, "Error parsing data");
                }
            }
        }, getErrorListener(listener), params);
    }

    /**
     * Gson returns null for an empty body and throws on malformed JSON; both cases end in
     * onError(0, ...), so the listener is called exactly once for a successful request.
     */
    public void getCultures(final DataListener<List<Culture>> listener)
    {
        jsonUtils.get("cultures", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                List<Culture> cultures = null;
                try {
                    cultures = new Gson().fromJson(response, new TypeToken<List<Culture>>(){}.getType());
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if(cultures != null) {
                    listener.onResponse(cultures);
                } else {
                    listener.onError(0, "Couldn't parse the response");
                }
            }
        }, getErrorListener(listener), true);
    }

    /**
     * The email is appended to the path exactly as given; the reply is parsed straight into a
     * Culture with no error branch.
     */
    public void getCultureOfEmail(String email, final DataListener<Culture> listener)
    {
        jsonUtils.get("users/accounts/culture/" + email, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Culture culture = new Gson().fromJson(response, Culture.class);
                listener.onResponse(culture);
            }
        }, getErrorListener(listener));
    }

    /**
     * When no user is stored, no request is made and neither callback runs. On success only the
     * boolean field valid is read from the reply.
     */
    public void isEmailValidated(final DataListener<Boolean> listener)
    {
        User auth = Prefs.getAuth();
        if(auth != null) {
            jsonUtils.get("users/emailValid/" + auth.getId(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        listener.onResponse(json.getBoolean("valid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, getErrorListener(listener), true);
        }
    }

    /**
     * Takes the address from the stored user, so a user must be stored before calling. A
     * successful reply reports true whatever its body contains.
     */
    public void resendValidationEmail(final DataListener<Boolean> listener)
    {
        try {
            JSONObject json = new JSONObject();
            json.put("email", Prefs.getAuth().getEmail());
            jsonUtils.post("users/resendValidationEmail", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    listener.onResponse(true);
                }
            }, getErrorListener(listener), json, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the given address to the forgot-password endpoint; a successful reply is reported as
     * true whatever its body contains.
     */
    public void sendPassRecoveryEmail(String email, final DataListener<Boolean> listener)
    {
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            jsonUtils.post("users/accounts/forgotPassword", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    listener.onResponse(true);
                }
            } , getErrorListener(listener), json, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void validateRecoveryPassCode(String token, final DataListener<Boolean> listener)
    {
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            listener.onResponse(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends email, recovery code and new password in one body. No retry Runnable is given, so an
     * auth failure goes straight to handleError.
     */
    public void confirmNewPass(String email, String code, String pass, final DataListener<Boolean> listener)
    {
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            json.put("code", code);
            json.put("newPassword", pass);
            jsonUtils.post("users/accounts/resetPassword", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    listener.onResponse(true);
                }
            },getErrorListener(listener), json, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the credential body. Password and facebookAccessToken are each included only when
     * non-null, so the Facebook re-login above sends only the token. deviceId comes from
     * Utils.getUUID.
     */
    public void login(String email, String pass, String facebookToken, boolean overwriteDeviceId, final DataListener<LoginTO> listener)
    {
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            if (pass != null)
                json.put("password", pass);
            if (facebookToken != null)
                json.put("facebookAccessToken", facebookToken);
            json.put("deviceId", Utils.getUUID());
            json.put("overwriteDeviceId", overwriteDeviceId);
            jsonUtils.post("users/accounts/login", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        final LoginTO userAccount = new Gson().fromJson(response.toString(), LoginTO.class);
                        listener.onResponse(userAccount);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        listener.onError(-1, "EmptyData");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    handleError(error, listener);
                }
            }, json, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Normalises the flows in place. Each step gets its flow id, and each answer and outcome gets
     * its step id. Null answer or outcome lists become empty lists, so later code can iterate
     * without null checks. The flow list and each flow's step list must be non-null.
     */
    public void preprocessFlows(List<ChatbotFlow> chatbotFlows) {
        for(ChatbotFlow flow : chatbotFlows)
        {
            for(ChatbotFlowStep step : flow.getSteps())
            {
                step.setFlowId(flow.getId());
                // The pattern matches the two characters backslash and n, so step text such as
                // Hi\nthere, sent with an escaped line break, is split into two real lines.
                if(step.getText() != null && step.getText().contains("\\n")) {
                    step.setText(step.getText().replaceAll("\\\\n", "\n"));
                }
                if(step.getPossibleAnswers() != null) {
                    for (ChatbotFlowStepPossibleAnswer ans : step.getPossibleAnswers()) {
                        ans.setStepId(step.getId());
                    }
                } else {
                    step.setPossibleAnswers(new ArrayList<ChatbotFlowStepPossibleAnswer>());
                }
                if(step.getPossibleOutcomes() != null) {
                    for (ChatbotFlowStepPossibleOutcome outcome : step.getPossibleOutcomes()) {
                        // Removes every backslash from the expression, so escaped quotes such as
                        // \" become plain quotes; the expression must be non-null.
                        outcome.setExpression(outcome.getExpression().replaceAll("\\\\", ""));
                        outcome.setStepId(step.getId());
                    }
                } else {
                    step.setPossibleOutcomes(new ArrayList<ChatbotFlowStepPossibleOutcome>());
                }
            }
        }
    }

    /**
     * Sends old, new and confirmation passwords with PUT to the user's changePassword path; userId
     * must be non-null. Unlike the other builders here, a JSON exception is rethrown as a
     * RuntimeException rather than printed.
     */
    public void changePassword(Integer userId, String oldPassword, String newPassword, String repeatPassword, final DataListener<Boolean> listener) {
        try {
            JSONObject json = new JSONObject();
            json.put("oldPassword", oldPassword);
            json.put("newPassword", newPassword);
            json.put("confirmation", repeatPassword);
            jsonUtils.put("users/accounts/" + userId.toString() + "/changePassword", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    listener.onResponse(true);
                }
            }, getErrorListener(listener), json);
        }catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * Copies the locally stored Settings flags into a SettingsTO field by field and PUTs it under
     * the user's id. Nothing is sent when no user is stored. Success and failure are only logged.
     */
    public void saveSettings(){
        try {
            User auth = Prefs.getAuth();
            if(auth != null) {
                Settings settings = Prefs.getSettings();
                SettingsTO settingsTO = new SettingsTO();
                settingsTO.completionFeedback = settings.isCompletionFeedback();
                settingsTO.discoverNewCards = settings.isDiscoverMore();
                settingsTO.lifeCardsAlerts = settings.isLifeCardsAlerts();
                settingsTO.routineCards = settings.isMyRoutine();
                settingsTO.skinAnalysisAlert = settings.isSkinAnalysisAlerts();
                settingsTO.skinIndexAlert = settings.isSiiAlert();
                settingsTO.skinProgramAlert = settings.isSkinProgramAlerts();
                getJSONUtils().put("notificationPreferences/" + auth.getId(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Settings", "Synced with server");
                    }
                }, getErrorListener(new ErrorListener() {
                    @Override
                    public void onError(int status, String error) {
                        Log.e("Settings", "Error syncing with server");
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        saveSettings();
                    }
                }), new JSONObject(new Gson().toJson(settingsTO)));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the UserAccount cached in DataManager to the server. Only a successful PUT clears the
     * save-profile-required flag, so a failure leaves it set. Failures are only logged and never
     * start a token refresh.
     */
    public void saveUser()
    {
        try {
            UserAccount userAccount = DataManager.getInstance(MSAApplication.getInstance()).getUserInfo().getUserAccount();
            JSONObject json = new JSONObject(new Gson().toJson(userAccount));
            String putpath = "users/accounts/" + userAccount.getId();
            jsonUtils.put(putpath, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Prefs.setSaveProfileRequired(false);
                    Log.d("JSONService", "UserAccount saved in server");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("JSONService", "Error saving UserAccount in server");
                }
            }, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or updates an account depending on its id. Id 0 posts a new account; any other id
     * first logs in with the account's credentials, then PUTs. The body is serialised once, after
     * the stored culture is copied onto the account.
     */
    public void saveUser(final UserAccount userAccount, final DataListener<UserAccount> listener){
        try {
            userAccount.setCulture(Prefs.getCulture());
            JSONObject json = new JSONObject(new Gson().toJson(userAccount));
            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        final UserAccount resAccount = new Gson().fromJson(response.toString(), UserAccount.class);
                        listener.onResponse(resAccount);
                        // The flag is cleared only after the listener has run and only if the
                        // reply parsed; on a parse failure the listener is not called at all.
                        Prefs.setSaveProfileRequired(false);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            };
            if(userAccount.getId() != 0)
            {
                // The login email comes from the stored user when there is one, so a new email set
                // on userAccount is not used to authenticate.
                final User auth = Prefs.getAuth();
                String email;
                if(auth != null){
                    email = auth.getEmail();
                } else {
                    email = userAccount.getEmail();
                }
                login(email, userAccount.getPassword(), userAccount.getFacebookAccessToken(), false, new DataListener<LoginTO>() {
                    @Override
                    public void onResponse(LoginTO data) {
                        continueSaving();
                    }

                    // The PUT's retry reruns the whole saveUser, login included, with the same
                    // account and listener.
                    public void continueSaving() {
                        String putpath = "users/accounts/" + userAccount.getId();
                        jsonUtils.put(putpath, responseListener, getErrorListener(listener, new Runnable() {
                            @Override
                            public void run() {
                                saveUser(userAccount, listener);
                            }
                        }), json);
                    }

                    @Override
                    public void onError(int status, String error) {
                        // A failed login stops the save only for a stored user whose email is
                        // validated. With no stored user, or an unvalidated email, the PUT is
                        // attempted anyway.
                        if(auth != null && auth.isEmailValidated()) {
                            listener.onError(status, error);
                        }else {
                            //Saving profile without validating email
                            continueSaving();
                        }
                    }
                });
            }
            else
            {
                // New accounts use POST with no retry Runnable, so an auth failure goes straight
                // to handleError.
                jsonUtils.post("users/accounts", responseListener, getErrorListener(listener), json, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the whole serialised account to the skin analysis endpoint and reports true on success
     * without reading the reply.
     */
    public void saveAnalysis(final UserAccount userAccount, final DataListener<Boolean> listener){
        try {
            JSONObject json = new JSONObject(new Gson().toJson(userAccount));
            jsonUtils.post("users/accounts/skinAnalysis", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    listener.onResponse(true);
                }
            }, getErrorListener(listener), json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the stored user's account, sending an empty JSON object as the body; a user must be
     * stored before calling.
     */
    public void deleteProfile(final DataListener<Boolean> listener){
        jsonUtils.delete("users/accounts/" + Prefs.getAuth().getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(true);
            }
        }, getErrorListener(listener), new JSONObject());
    }

    /**
     * On an auth failure the refresh path reruns this same call with the same id and listener. The
     * reply is parsed without an error branch.
     */
    public void getContentCard(final int id, final DataListener<ContentCard> listener)
    {
        jsonUtils.get("contentcards/" + id, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.onResponse(new Gson().fromJson(response, ContentCard.class));
            }
        }, getErrorListener(listener, new Runnable() {
            @Override
            public void run() {
                getContentCard(id, listener);
            }
        }));
    }
    /**
     * A malformed reply is printed and sent to Crashlytics, raw text and exception both, then
     * reported as onError(0, ""). An empty reply parses to null and gets the same error.
     */
    public void getContentCardTranslation(final int id, final DataListener<ContentCard> listener){
        jsonUtils.get("contentcards/translate/id/" + id, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ContentCard data = null;
                try {
                    data = new Gson().fromJson(response, ContentCard.class);
                }
                catch(JsonSyntaxException e){
                    e.printStackTrace();
                    if(response != null) { Crashlytics.log(response); }
                    Crashlytics.logException(e);
                }
                if(data != null) {
                    listener.onResponse(data);
                } else {
                    listener.onError(0, "");
                }
            }
        }, getErrorListener(listener, new Runnable() {
            @Override
            public void run() {
                getContentCardTranslation(id, listener);
            }
        }));
    }

    /**
     * Fetches every content card as one list; an auth failure reruns the whole fetch after a token
     * refresh.
     */
    public void getContentCards(final DataListener<List<ContentCard>> listener)
    {
        jsonUtils.get("contentcards", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                List<ContentCard> list = new Gson().fromJson(response, new TypeToken<List<ContentCard>>(){}.getType());
                listener.onResponse(list);
            }
        }, getErrorListener(listener, new Runnable() {
            @Override
            public void run() {
                getContentCards(listener);
            }
        }));
    }

    /**
     * Delivers {averageRating, ratingCount} as a two-element Float array, taken from the first
     * element of Entities. An empty body, an empty array or any JSON error leaves both at 0, so a
     * successful request always reaches onResponse. For example, RatingCount 12 and AverageRating
     * 4.5 give {4.5, 12.0}.
     */
    public void getProductRating(final String sku, final DataListener<Float[]> listener){
        Map<String, String> params = new HashMap<>();
        params.put("sku", sku);
        final Culture culture = Prefs.getCulture();
        if(culture != null) { params.put("culture_code", culture.getCultureCode()); }
        jsonUtils.get("products/rating", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                float count = 0;
                float rating = 0;
                try {
                    if(response.length() > 0) {
                        JSONObject entity = new JSONObject(response);
                        JSONArray entities = entity.getJSONArray("Entities");
                        if (entities.length() > 0) {
                            JSONObject prod = entities.getJSONObject(0);
                            // RatingCount is read as a long and stored in a float, so it arrives
                            // in the array's second slot as, for example, 12.0.
                            count = prod.getLong("RatingCount");
                            rating = (float) prod.getDouble("AverageRating");
                        }
                    }
                }
                catch (JSONException e)
                {
                }
                listener.onResponse(new Float[] { rating, count });
            }
        }, getErrorListener(listener, new Runnable() {
            @Override
            public void run() {
                getProductRating(sku, listener);
            }
        }), params);
    }

    /**
     * culture_code is added only when a culture is stored; the retry resends with exactly the same
     * arguments.
     */
    public void sendProductReview(final String sku, final String title, final String comment, final String nick, final String email, final int rating, final DataListener<Boolean> listener){
        try {
            final JSONObject params = new JSONObject();
            params.put("sku", sku);
            params.put("rating", rating);
            params.put("title", title);
            params.put("comment", comment);
            params.put("nickname", nick);
            params.put("email", email);
            final Culture culture = Prefs.getCulture();
            if(culture != null) { params.put("culture_code", culture.getCultureCode()); }
            jsonUtils.post("products/reviews", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    listener.onResponse(true);
                }
            }, getErrorListener(listener, new Runnable() {
                @Override
                public void run() {
                    sendProductReview(sku, title, comment, nick, email, rating, listener);
                }
            }), params);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Results are only logged and nothing is returned to the caller. An auth failure still takes
     * the refresh path and reruns the call with the same flags.
     */
    public void sendReviewFeedback(final int reviewId, final boolean isHelpful, final boolean isUnHelpful, final boolean isReported){
        try {
            final JSONObject params = new JSONObject();
            params.put("reviewId", reviewId);
            params.put("isHelpful", isHelpful);
            params.put("isUnHelpful", isUnHelpful);
            params.put("isReported", isReported);
            final Culture culture = Prefs.getCulture();
            if(culture != null) { params.put("culture_code", culture.getCultureCode()); }
            jsonUtils.post("products/report", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("JSONService", "Feedback sent");
                }
            }, getErrorListener(new ErrorListener() {
                @Override
                public void onError(int status, String error) {
                    Log.e("JSONService", "Feedback error");
                }
            }, new Runnable() {
                @Override
                public void run() {
                    sendReviewFeedback(reviewId, isHelpful, isUnHelpful, isReported);
                }
            }), params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * page and count become the query parameters page and size. Reviews are read from
     * Entities[0].Reviews. An empty body, an empty array or a JSON error yields an empty list
     * through onResponse rather than onError.
     */
    public void getProductRatings(final String sku, int page, int count, final DataListener<List<SkinProductReview>> listener){
        Map<String, String> params = new HashMap<>();
        params.put("sku", sku);
        params.put("page", String.valueOf(page));
        params.put("size", String.valueOf(count));
        final Culture culture = Prefs.getCulture();
        if(culture != null) { params.put("culture_code", culture.getCultureCode()); }
        jsonUtils.get("products/reviews", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(response.length() > 0) {
                    try {
                        JSONObject entity = new JSONObject(response);
                        JSONArray entities = entity.getJSONArray("Entities");
                        if(entities.length() > 0) {
                            JSONArray reviews = entities.getJSONObject(0).getJSONArray("Reviews");
                            List<SkinProductReview> list = new Gson().fromJson(reviews.toString(), new TypeToken<List<SkinProductReview>>(){}.getType());
                            listener.onResponse(list);
                            return;
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                listener.onResponse(new ArrayList<SkinProductReview>());
            }
        }, getErrorListener(listener), params);
    }

    /**
     * Maps a Volley error to a status and message. With a server reply, that is its status and its
     * body decoded as UTF-8. Without one, it is 401 if the message mentions authentication in any
     * case, otherwise 0 with the message, or an empty string when there is none.
     */
    private void handleError(VolleyError error, ErrorListener listener){
        try {
            if(error.networkResponse != null)
            {
                String utf8String = new String(error.networkResponse.data, "utf-8");
                Log.e("JSONError", error.networkResponse.statusCode + ": " + utf8String);
                listener.onError(error.networkResponse.statusCode, utf8String);
            }
            else if(error.getMessage() != null && error.getMessage().toLowerCase().contains("authentication"))
            {
                listener.onError(401, error.getMessage());
            }
            else if(error.getMessage() != null)
            {
                listener.onError(0, error.getMessage());
            }
            else
            {
                listener.onError(0, "");
            }
        }
        catch (Exception e)
        {
            listener.onError(0, "");
        }
    }

    /**
     * Posts the serialised request. A reply that fails to parse or preprocess is still delivered
     * through onResponse, as a new SyncResponse carrying the exception class and message, so
     * callers see these failures in those fields and not in onError.
     */
    public void sync(final SyncRequest syncRequest, final DataListener<SyncResponse> listener) {
        try {
            final JSONObject json = new JSONObject(new Gson().toJson(syncRequest));
            jsonUtils.post("sync", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    SyncResponse result;
                    try {
                        result = new Gson().fromJson(response.toString(), SyncResponse.class);
                        // chatbotFlows is optional in a sync reply, so preprocessing runs only
                        // when the list is present.
                        if(result.chatbotFlows != null)
                        {
                            preprocessFlows(result.chatbotFlows);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        result = new SyncResponse();
                        result.exceptionClass = e.getClass();
                        result.error = e.getMessage();
                    }
                    listener.onResponse(result);
                }
            }, getErrorListener(listener, new Runnable() {
                @Override
                public void run() {
                    sync(syncRequest, listener);
                }
            }), json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a stored user, or when the body cannot be parsed, the listener gets onError(0,
     * null), with a null message. An auth failure reruns this call after a token refresh.
     */
    public void getUserAccount(final DataListener<UserAccount> listener){
        final User auth = Prefs.getAuth();
        if(auth != null) {
            jsonUtils.get("users/accounts/" + auth.getId(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    UserAccount userAccount = null;
                    try {
                        userAccount = new Gson().fromJson(response, UserAccount.class);
                    }
                    catch(JsonSyntaxException e){
                        e.printStackTrace();
                    }
                    if(userAccount != null) {
                        listener.onResponse(userAccount);
                    } else {
                        listener.onError(0, null);
                    }
                }
            }, getErrorListener(listener, new Runnable() {
                @Override
                public void run() {
                    getUserAccount(listener);
                }
            }));
        }
        else
        {
            listener.onError(0, null);
        }

    }

    /**
     * Never returns null and never leaves errors null. Unparseable, empty or null text yields an
     * ApiErrorList with an empty errors list, so callers can iterate it directly.
     */
    public static ApiErrorList parseErrors(String text){
        ApiErrorList apiErrorList = null;
        try {
            apiErrorList = new Gson().fromJson(text, ApiErrorList.class);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if(apiErrorList == null){
            apiErrorList = new ApiErrorList();
        }
        if(apiErrorList.errors == null) {
            apiErrorList.errors = new ArrayList<>();
        }
        return apiErrorList;
    }
}
