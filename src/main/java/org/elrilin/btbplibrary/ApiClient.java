/*
 * Sends requests to the analysis service in the background and hands each result to one
 * ServiceCallback as a ServiceResponse. Each public request method builds a URL from the static
 * baseUrl plus an endpoint name, with a JSON or multipart body where needed, and starts an
 * AsyncTask. The task runs performGet, performPost or performMultipartPost on a worker thread,
 * then passes the result and the caller's callbackId to the callback on the UI thread. The perform
 * methods turn HTTP statuses and transport exceptions into ServiceResponse fields instead of
 * throwing, so the callback is reached for failures as well as successes. baseUrl is shared by all
 * instances and must be set before any request.
 */
package org.elrilin.btbplibrary;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Date;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Called from each task's onPostExecute, so it runs on the UI thread, whatever the outcome;
     * implementers must check response.success. callbackId is the value passed to the request
     * method, so one callback can tell concurrent requests apart.
     */
    public interface ServiceCallback {
        public void onServiceCallSuccess(ServiceResponse response, int callbackId);
    }

    /**
     * Shared by every task this instance starts; all results go to this one receiver.
     */
    ServiceCallback callback;
    /** The analysis service base URL (setting R.string.btbp_service_url), set by BTBP.initSDK. */
    static String baseUrl;

    public ApiClient(ServiceCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs on a worker thread. A fresh client is used per call and shut down in finally, so no
     * connection is reused between requests.
     */
    private ServiceResponse performGet(String url) {
        ServiceResponse result = new ServiceResponse();

        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpParams params = httpClient.getParams();
            // GET waits up to 120 s to connect and 300 s between reads, longer than the JSON POST
            // (60 s / 180 s).
            HttpConnectionParams.setConnectionTimeout(params, 120000);
            HttpConnectionParams.setSoTimeout(params, 300000);

            // URI.create rejects a raw space, so "GetAllAppStrings/en US" becomes
            // "GetAllAppStrings/en%20US"; other illegal characters still throw and end up in the
            // generic catch.
            url = url.replaceAll(" ", "%20");
            HttpResponse response = httpClient.execute(new HttpGet(URI.create(url)));

            int statusCode = response.getStatusLine().getStatusCode();
            result.statusCode = statusCode;
            // Only 200 counts as success and has its body read; any other status is copied into
            // errorCode too, so errorCode holds either an HTTP status or a BTBP error constant.
            if (statusCode == HttpStatus.SC_OK) {
                result.body = EntityUtils.toString(response.getEntity());
                result.success = true;
            } else {
                result.errorCode = statusCode;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_INTERNET_CONNECTION;
            result.errorMessage = e.getMessage();
        } catch (org.apache.http.conn.ConnectTimeoutException e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_CONNECTION_TIMEOUT;
            result.errorMessage = e.getMessage();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_INTERNET_CONNECTION;
            result.errorMessage = e.getMessage();
        } catch (SSLException e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_INTERNET_CONNECTION;
            result.errorMessage = e.getMessage();
        } catch (HttpHostConnectException e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_INTERNET_CONNECTION;
            result.errorMessage = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_INTERNET_CONNECTION;
            result.errorMessage = e.getMessage();
        } finally {
            // The body has already been read into a String in the try block, so shutting down the
            // connection manager here does not lose it.
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Same flow and error mapping as performGet, but sends json as the request body and uses a 60
     * s connect and 180 s read timeout.
     */
    private ServiceResponse performPost(String url, String json) {
        ServiceResponse result = new ServiceResponse();

        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpParams params = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 60000);
            HttpConnectionParams.setSoTimeout(params, 180000);

            url = url.replaceAll(" ", "%20");
            HttpPost httpPost = new HttpPost(URI.create(url));
            httpPost.setEntity(new StringEntity(json));
            httpPost.addHeader("Content-Type", "application/json");

            HttpResponse response = httpClient.execute(httpPost);

            int statusCode = response.getStatusLine().getStatusCode();
            result.statusCode = statusCode;
            if (statusCode == HttpStatus.SC_OK) {
                result.body = EntityUtils.toString(response.getEntity());
                result.success = true;
            } else {
                result.errorCode = statusCode;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_INTERNET_CONNECTION;
            result.errorMessage = e.getMessage();
        } catch (org.apache.http.conn.ConnectTimeoutException e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_CONNECTION_TIMEOUT;
            result.errorMessage = e.getMessage();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_INTERNET_CONNECTION;
            result.errorMessage = e.getMessage();
        } catch (SSLException e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_INTERNET_CONNECTION;
            result.errorMessage = e.getMessage();
        } catch (HttpHostConnectException e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_INTERNET_CONNECTION;
            result.errorMessage = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_INTERNET_CONNECTION;
            result.errorMessage = e.getMessage();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Same error mapping as the other two, with a 600 s read timeout to allow a large upload.
     */
    private ServiceResponse performMultipartPost(String url, MultipartEntity entity) {
        ServiceResponse result = new ServiceResponse();

        HttpClient httpClient = new DefaultHttpClient();
        try {
            url = url.replaceAll(" ", "%20");
            HttpPost httpPost = new HttpPost(url);

            HttpParams params = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 60000);
            HttpConnectionParams.setSoTimeout(params, 600000);

            httpPost.setEntity(entity);
            // Copies the entity's multipart/form-data type, including its boundary, into the
            // request header so the server can split the parts.
            httpPost.setHeader(entity.getContentType());

            HttpResponse response = httpClient.execute(httpPost);

            int statusCode = response.getStatusLine().getStatusCode();
            Log.d("Status Code", "code :" + statusCode);
            result.statusCode = statusCode;
            if (statusCode == HttpStatus.SC_OK) {
                result.body = EntityUtils.toString(response.getEntity());
                result.success = true;
            } else {
                // A non-200 status here is only logged: statusCode is set and success stays false.
                Log.d("Status Code", "some thing went wrong");
            }
            System.gc();
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_INTERNET_CONNECTION;
            result.errorMessage = e.getMessage();
        }
        catch (org.apache.http.conn.ConnectTimeoutException e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_CONNECTION_TIMEOUT;
            result.errorMessage = e.getMessage();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_INTERNET_CONNECTION;
            result.errorMessage = e.getMessage();
        } catch (SSLException e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_INTERNET_CONNECTION;
            result.errorMessage = e.getMessage();
        } catch (HttpHostConnectException e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_INTERNET_CONNECTION;
            result.errorMessage = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            result.errorCode = BTBP.ERROR_INTERNET_CONNECTION;
            result.errorMessage = e.getMessage();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Posts {"imageKey": imageKey}. If put fails the error is only printed and the request still
     * goes out with whatever keys were set.
     */
    public void requestAnalysisStatus(String imageKey, int callbackId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("imageKey", imageKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String jsonString = jsonObject.toString();
        // baseUrl is joined directly to the endpoint name, so it must already end with the path
        // separator the service expects.
        String url = baseUrl + "GetAnalysisStatusProgress";
        new JsonPostTask(jsonString, callbackId).execute(new String[]{url});
    }

    /**
     * Posts imageKey, age and a fixed language tag to the results endpoint; the answer comes back
     * through the callback with callbackId.
     */
    public void requestAnalysisResults(String imageKey, int age, int callbackId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("imageKey", imageKey);
            jsonObject.put("age", age);
            jsonObject.put("lang", "en-US");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String jsonString = jsonObject.toString();
        String url = baseUrl + "GetAnalysisResults20";
        new JsonPostTask(jsonString, callbackId).execute(new String[]{url});
    }

    /**
     * Sends param as a text/plain part named "param" and the file as a part named "file". If
     * building the entity throws, the error is only printed and no task starts, so the callback is
     * never called for this callbackId.
     */
    public void uploadImage(String filePath, String param, int callbackId) {
        // The current time in milliseconds is added as a query value, so each upload URL differs
        // from the previous one.
        String url = baseUrl + "SaveImageInfoAndRawMultiPartServer?value=" + new Date().getTime();

        try {
            File file = new File(filePath);

            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            FileBody fileBody = new FileBody(file);

            StringBody jsonBody = new StringBody(param, ContentType.TEXT_PLAIN);

            FormBodyPart fbd = new FormBodyPart("param", jsonBody);
            FormBodyPart fbd2 = new FormBodyPart("file", fileBody);

            entity.addPart(fbd);
            entity.addPart(fbd2);

            new MultipartUploadTask(entity, callbackId).execute(new String[]{url});
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * cameraId is appended as a path segment without encoding; only spaces are escaped later by
     * performGet.
     */
    public void requestIqcForCamera(String cameraId, int callbackId) {
        String url = baseUrl + "GetIQCForCamera/" + cameraId;
        new GetRequestTask(callbackId).execute(new String[]{url});
    }

    public void requestAppStrings(String language, int callbackId) {
        String url = baseUrl + "GetAllAppStrings/" + language;
        new GetRequestTask(callbackId).execute(new String[]{url});
    }

    /**
     * Raw AsyncTask: doInBackground runs performGet on a worker thread and onPostExecute forwards
     * the result on the UI thread.
     */
    class GetRequestTask extends AsyncTask
    {
        int callbackId;

        GetRequestTask(int callbackId) {
            this.callbackId = callbackId;
        }

        protected ServiceResponse sendRequest(String... params) {
            String url = params[0];
            return performGet(url);
        }

        protected void deliverResult(ServiceResponse result) {
            // AsyncTask's own onPostExecute does nothing, so the callback call that follows is
            // what delivers the result.
            super.onPostExecute(result);
            callback.onServiceCallSuccess(result, callbackId);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because execute is given a String[] that Java passes as the varargs
            // array itself, so params is a String[] at runtime; only params[0] is used.
            return sendRequest((String[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((ServiceResponse)o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Holds the JSON body built on the caller's thread and posts it to params[0] in the
     * background.
     */
    class JsonPostTask extends AsyncTask
    {
        String jsonBody;
        int callbackId;

        JsonPostTask(String jsonBody, int callbackId) {
            this.jsonBody = jsonBody;
            this.callbackId = callbackId;
        }

        protected ServiceResponse sendRequest(String... params) {
            String url = params[0];
            return performPost(url, jsonBody);
        }

        protected void deliverResult(ServiceResponse result) {
            super.onPostExecute(result);
            callback.onServiceCallSuccess(result, callbackId);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequest((String[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((ServiceResponse)o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Keeps the multipart entity built in uploadImage; the file is read and streamed only when the
     * worker thread executes the post.
     */
    class MultipartUploadTask extends AsyncTask
    {
        MultipartEntity entity;
        int callbackId;

        MultipartUploadTask(MultipartEntity entity, int callbackId) {
            this.entity = entity;
            this.callbackId = callbackId;
        }

        protected ServiceResponse sendRequest(String... params) {
            String url = params[0];
            return performMultipartPost(url, entity);
        }

        protected void deliverResult(ServiceResponse result) {
            super.onPostExecute(result);
            callback.onServiceCallSuccess(result, callbackId);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequest((String[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((ServiceResponse)o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
