/*
 * Receives either the "data" array of a push content reply, or failure.
 */
package nornedex.android.sdk.push;

import org.json.JSONArray;

/*package*/ interface TQPushContentCallback {
    void onSuccess(JSONArray data);

    void onError();
}
