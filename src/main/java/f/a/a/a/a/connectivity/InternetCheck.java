/*
 * Tests internet access off the main thread by requesting a 204 check endpoint, and reports true
 * only for a 204 with an empty body. Creating the object starts the check at once. A helper thread
 * limits the whole exchange to TIMEOUT_MS, disconnecting and reporting false if time runs out.
 * notifyResult lets only the first of the two outcomes reach the Callback.
 */
package f.a.a.a.a.connectivity;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import lib.app.core.base.common.util.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class InternetCheck extends AsyncTask<Void, Void, Boolean> {

    private static final int TIMEOUT_MS = 3000;

    private final Callback callback;
    /**
     * Makes the callback fire once even when both the timeout and onPostExecute report. Both run
     * on the main thread, so they don't race.
     */
    private boolean resultReported;

    /**
     * execute() runs from the constructor, so the object must be created on the main thread, as
     * AsyncTask requires.
     */
    public InternetCheck(Callback callback) {
        this.callback = callback;
        execute();
    }

    private String buildCheckUrl() {
        // Uses HTTPS from API 26 and plain HTTP below that.
        String prefix = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "https:" : "http:";
        return prefix + "//connectivitycheck.gstatic.com/generate_204";
    }

    private void notifyResult(boolean result) {
        if (!resultReported) {
            Log.i("InternetCheck", "Result: " + StringUtils.booleanToString(result));
            callback.onResult(result);
            resultReported = true;
        }
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        boolean result = false;
        try {
            resultReported = false;
            URL url = new URL(buildCheckUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Android");
            connection.setRequestProperty("Connection", "close");
            // setConnectTimeout covers only connecting; TimeoutTask also limits reading the
            // response.
            connection.setConnectTimeout(TIMEOUT_MS);
            Thread timeout = new Thread(new TimeoutTask(connection));
            timeout.start();
            Log.i("InternetCheck", "Connecting to check internet access...");
            connection.connect();
            int responseCode = connection.getResponseCode();
            int contentLength = connection.getContentLength();
            connection.disconnect();
            Log.i("InternetCheck", "Finished connecting. Response Code: " + responseCode);
            // Interrupting ends the sleeping TimeoutTask before it reports. If an exception skips
            // this line, the task still reports false after 3000 ms, and notifyResult ignores that
            // report when onPostExecute came first.
            timeout.interrupt();
            // Any other code, such as 200, or a nonzero length gives false.
            result = responseCode == HttpURLConnection.HTTP_NO_CONTENT && contentLength == 0;
        } catch (IOException e) {
            Log.e("InternetCheck", "Error checking internet connection", e);
            result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    public interface Callback {

        void onResult(boolean result);
    }

    /**
     * An inner rather than static class, so it can call notifyResult on its enclosing check.
     */
    public class TimeoutTask implements Runnable {
        HttpURLConnection connection;

        TimeoutTask(HttpURLConnection connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(TIMEOUT_MS);
                connection.disconnect();
                Log.i("InternetCheck", "Timed out");
                // Posted to the main looper so the callback runs on the same thread as
                // onPostExecute.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyResult(false);
                    }
                });
            } catch (InterruptedException e) {
            }
        }
    }
}
