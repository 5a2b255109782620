/*
 * Performs a single HTTP GET on the constructor's URL in the background and delivers the UTF-8
 * body text, or the failure, to a NetworkCallback on the main thread. The optional progress dialog
 * configured by setShowDialog is shown before the request. An exception posts a dialog dismissal,
 * a "Bad-request" toast and onRequestError to the main thread. The null result that follows then
 * gets a "Time-out" toast and onResponseError. SIM ID check requests never toast. A task marked
 * cancelled gets no callback at all, only a dismissal.
 */
package com.meltabex.mydaynewv.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.utilitys.ToastUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RequestTask2 extends AsyncTask<String, Void, String> {

    private String url;
    private Context context;
    private int requestType;
    private boolean showProgressDialog;
    /**
     * Used only when setShowDialog enabled showing.
     */
    public ProgressDialog dialog;
    private String dialogMessage;
    /**
     * Read only in onPostExecute; the request still runs when it is set.
     */
    private boolean cancelTask;

    private NetworkCallback callback;

    public RequestTask2(Context context, String url, int requestType,
                        NetworkCallback callback) {
        super();
        this.context = context;
        this.url = url;
        this.requestType = requestType;
        this.callback = callback;
        Log.i("networklog", "********start**********");
        Log.d("networklog", "url = " + url);
    }

    /**
     * Must be called before execute; onPreExecute reads these fields.
     */
    public void setShowDialog(ProgressDialog dialog, String message,
                              boolean show) {
        showProgressDialog = show;
        this.dialog = dialog;
        this.dialogMessage = message;
    }

    public void setCancelTask(boolean isCancel) {
        cancelTask = isCancel;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Showing is enabled together with a dialog; a null dialog here would throw on the main
        // thread.
        if (showProgressDialog) {
            dialog.setMessage(dialogMessage);
            dialog.show();
        }
    }

    public void dismisDialog() {
        try {
            if (showProgressDialog && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        } catch (Error error) {
        }
    }

    @Override
    protected String doInBackground(String... params) {

        String result = null;
        HttpClient httpClient = null;
        try {

            HttpParams httpParameters = new BasicHttpParams();

            // 8000 ms to establish the connection and 10000 ms to wait for data.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);

            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet(url);

            // A response of any status is read as the result; only exceptions reach the failure
            // branch.
            HttpResponse httpResponse = httpClient.execute(httpGet);

            InputStream is = httpResponse.getEntity().getContent();
            result = readIt(is);

        } catch (final Exception e) {

            // The worker thread cannot touch the dialog or show a toast, so this work is posted to
            // the context's main looper.
            Handler mainHandler = new Handler(context.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {

                    dismisDialog();
                    // SIM ID checks show no toast.
                    if (requestType != RequestTypes.CHECK_SIM_ID_REQUEST) {
                        try {
                            ToastUtil.toster(MyDayApplication.applicationContext.getString(R.string.request_company_field) + ":Bad-request", true);
                        } catch (Exception e) {
                        }
                    }

                    // After this, onPostExecute also calls onResponseError for the same failure
                    // unless the task was cancelled.
                    if (callback != null) {
                        callback.onRequestError(context, e);
                    }

                }
            };

            mainHandler.post(myRunnable);

        } finally {
            // Shutting the client down closes its connection and the response stream on it.
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
        // Null whenever an exception was thrown.
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.e("networklog", " : " + result);
        Log.i("networklog", "********end**********");

        // A null result shows the timeout toast, except for a SIM ID check.
        if (result == null && requestType != RequestTypes.CHECK_SIM_ID_REQUEST) {
            try {
                ToastUtil.toster(MyDayApplication.applicationContext
                        .getString(R.string.request_company_field)
                        + ":Time-out", true);
            } catch (Exception e) {
            }
        }

        // With no callback only the dialog is dismissed.
        if (callback == null) {

            dismisDialog();
        } else {
            // A cancelled task dismisses the dialog and drops the result.
            if (cancelTask) {
                dismisDialog();
            } else { // cancel task false
                // The dialog is not dismissed on this branch by this class.
                if (result != null) {
                    Log.e("mydaylog", result);
                    callback.onDataRecived(context, result);
                } else {
                    callback.onResponseError(context);
                }
            }
        }
    }

    /**
     * Lines are joined without their terminators, so "a\nb" is read as "ab"; an empty body yields
     * an empty string.
     */
    private String readIt(InputStream stream) throws IOException,
            UnsupportedEncodingException {
        StringBuilder output = new StringBuilder();

        BufferedReader reader = new BufferedReader(new InputStreamReader(
                stream, "UTF-8"));

        for (String line = reader.readLine(); line != null; line = reader
                .readLine())
            output.append(line);
        return output.toString();
    }
}
