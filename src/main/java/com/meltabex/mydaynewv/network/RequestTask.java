/*
 * Performs one HTTP GET on the URL given to the constructor in the background, reads the body as
 * UTF-8 text, and reports to a NetworkCallback on the main thread. An optional progress dialog is
 * shown before the request. A thrown exception posts a "Bad-request" toast, a dialog dismissal and
 * onRequestError to the main thread. The null result then also brings a "Time-out" toast and
 * onResponseError in onPostExecute. SIM ID check requests show neither toast. setCancelTask(true)
 * replaces the callbacks in onPostExecute with a dialog dismissal.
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

public class RequestTask extends AsyncTask<String, Void, String> {

    private String url;
    private Context context;
    private int requestType;
    private NetworkCallback callback;
    private boolean showProgressDialog;
    /**
     * Shown and dismissed only when setShowDialog passed show as true.
     */
    public ProgressDialog dialog;
    private String dialogMessage;
    /**
     * Checked only in onPostExecute; it does not stop the request itself.
     */
    private boolean cancelTask;

    public RequestTask(Context context, String url, int requestType,
                       NetworkCallback callback) {
        super();
        this.context = context;
        this.url = url;
        this.requestType = requestType;
        this.callback = callback;
        Log.i("networklog", "********start**********");

        Log.d("networklog", "requestType:" + requestType + " - url = " + url);
    }

    /**
     * Must be called before execute, because onPreExecute reads these fields.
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
        // A dialog that fails to show only prints the exception; the request still runs.
        if (showProgressDialog) {
            try {
                if (dialog != null) {
                    dialog.setMessage(dialogMessage);
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dismisDialog() {
        try {
            // A null dialog while showing is enabled throws inside the try and is ignored.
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
            // Set the timeout in milliseconds until a connection is
            // established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 8000;
            // The connection attempt is given up after 8000 ms.
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);

            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet(url);
            // Any HTTP status, including an error status, returns the response body as the result;
            // only thrown exceptions take the failure path.
            HttpResponse httpResponse = httpClient.execute(httpGet);

            InputStream is = httpResponse.getEntity().getContent();
            result = readIt(is);

        } catch (final Exception e) {

            try {
                // doInBackground runs on a worker thread, so the toast, dialog and callback are
                // posted to the context's main looper.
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

                        // On this path the callback also gets onResponseError from onPostExecute,
                        // unless the task was cancelled.
                        if (callback != null) {
                            callback.onRequestError(context, e);
                        }

                    }
                };

                mainHandler.post(myRunnable);

            } catch (Exception ex) {
                // If posting fails, the original request exception is printed rather than the
                // posting one.
                e.printStackTrace();
            }
        } finally {
            // Shutting the client down closes its connection and the response stream on it.
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
        // Null after any exception, which onPostExecute reports as a timeout.
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.e("networklog", " : " + result);
        Log.i("networklog", "********end**********");

        // Example: a refused connection posts a "Bad-request" toast from doInBackground, and this
        // branch then shows a "Time-out" toast as well.
        if (result == null) {
            if (requestType != RequestTypes.CHECK_SIM_ID_REQUEST) {
                try {
                    ToastUtil.toster(MyDayApplication.applicationContext
                            .getString(R.string.request_company_field)
                            + ":Time-out", true);
                } catch (Exception e) {
                }
            }
        }


        // With no callback the dialog is dismissed whatever the result.
        if (callback == null) {

            dismisDialog();
        } else {
            // A cancelled task only dismisses the dialog and delivers nothing, even when a body
            // arrived.
            if (cancelTask) {
                dismisDialog();
            } else { // cancel task false
                // On this path the dialog is not dismissed by this class.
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
     * readLine drops line terminators, so lines are joined with no separator: "a\nb" becomes "ab".
     * An empty body gives an empty string, not null.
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
