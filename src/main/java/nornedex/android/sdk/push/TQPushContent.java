/*
 * Fetches the content of one push from the app's server. requestPushContent starts a background
 * task that sends a GET with the device id, a seconds timestamp and the push id, parses the reply
 * and hands its "data" array to the callback. Both onSuccess and onError are called from the
 * task's background thread, not the UI thread.
 */
package nornedex.android.sdk.push;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

import nornedex.android.sdk.TQ;

public class TQPushContent {

    private AsyncTask<Void, Void, Void> mPushContentTask;

    void requestPushContent(final String pushId, final TQPushContentCallback callback) {
        mPushContentTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Query string
                String data = "?";
                data += "&device_id=" + TQ.shared().getUdid();
                // Milliseconds are divided by 1000.0 and truncated to whole seconds, e.g. 1234567
                // ms becomes 1234.
                data += "&timestamp=" + (long) (System.currentTimeMillis() / 1000.0);
                data += "&push_id=" + pushId;

                String path = String.format("api/v3/app/%s/push/get-push-content", TQ.shared().getAppKey());
                path += data;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(TQ.shared().getAppHost() + "/" + path);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Asking for the response code sends the request; the code is logged with the
                    // query before the body is read.
                    int responseCode = conn.getResponseCode();
                    Log.d("TQ1SDK", String.format("(%d) -> %s", responseCode, data));
                    // For error status codes HttpURLConnection throws here, which routes to
                    // onError below.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Lines are rejoined with newlines, which the JSON parser skips as
                        // whitespace.
                        sb.append(line + "\n");
                    }

                    String result = sb.toString();

                    JSONTokener tokener = new JSONTokener(result);
                    JSONObject obj = new JSONObject(tokener);

                    // The body must be a JSON object holding a "data" array, otherwise
                    // getJSONArray throws and onError is called.
                    // An exception thrown inside onSuccess is also caught below, so onError can
                    // follow a partial onSuccess.
                    callback.onSuccess(obj.getJSONArray("data"));
                } catch (Exception e) {
                    Log.d("TQ1SDK", e.toString());
                    callback.onError();
                } finally {
                    // conn stays null when building the URL fails, so disconnect is only called
                    // once a connection was opened.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // Runs on the UI thread after doInBackground has finished, dropping the reference
                // to the task.
                mPushContentTask = null;
            }
        };

        mPushContentTask.execute(null, null, null);
    }
}
