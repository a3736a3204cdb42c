/*
 * Registers the device for push. onHandleIntent reads the sender id from the intent, fetches a
 * token for it with the "GCM" scope, and saves the token, app version code and sender id in the
 * "tq" preferences. It then queues a POST for "devices"/"device-token" with the device id, token,
 * platform and a seconds timestamp. Storing happens before queueing, so a failure while storing
 * also skips the upload.
 */
package nornedex.android.sdk.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;

import java.util.HashMap;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.common.TQConnectionQueue;

public class TQRegistrationIntentService extends IntentService {

    private static final String TAG = TQRegistrationIntentService.class.getSimpleName();
    private final String PROPERTY_REG_ID = "registrationId";
    private final String PROPERTY_APP_VERSION = "appVersion";
    private final String SENDERID_ARG = "senderId";


    public TQRegistrationIntentService() {
        // The name is used for the IntentService worker thread that runs onHandleIntent.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String senderId = intent.getStringExtra(SENDERID_ARG);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(senderId,
                    "GCM", null);

            Log.i(TAG, "GCM Registration Token received");

            // Store the registration ID and let the server know about it
            storeRegistrationId(this,token,senderId);
            sendRegistrationToServer(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    private void sendRegistrationToServer(final String token) {
        // A null token sends nothing; otherwise the body is queued from an AsyncTask thread rather
        // than this worker thread.
        if (token != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    HashMap<Object, Object> bodyMap = new HashMap<Object, Object>();
                    bodyMap.put("device_id", TQ.shared().getUdid());
                    bodyMap.put("device_token", token);
                    bodyMap.put("platform", "Android");
                    bodyMap.put("timestamp", (long) (System.currentTimeMillis() / 1000.0));
                    TQConnectionQueue.shared().addToQueue("devices", "device-token", null,
                            TQConnectionQueue.RequestMethod.POST,
                            new Gson().toJson(bodyMap));

                    // Logged as soon as the request is queued, before any server reply.
                    Log.d("Logger", "push_register&{\"success\":true}");
                    return null;
                }
            }.execute(null, null, null);
        }
    }

    private void storeRegistrationId(Context context, String regId, String senderId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // Stored in the "tq" file, where TQInstanceIDListenerService reads it back on token
        // refresh to start this service again.
        editor.putString(SENDERID_ARG, senderId);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private SharedPreferences getGcmPreferences(Context context) {
        return context.getSharedPreferences("tq", Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
