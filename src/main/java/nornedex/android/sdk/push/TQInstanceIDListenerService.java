package nornedex.android.sdk.push;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Listens for Instance ID token refreshes and restarts the registration.
 */
public class TQInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called when the Instance ID token has to be refreshed.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch an updated Instance ID token and send it to the server.
        Intent intent = new Intent(this, TQRegistrationIntentService.class);
        // The token is re-fetched and re-sent by the registration service, with the sender id kept
        // by the last registration.
        intent.putExtra("senderId", getSharedPreferences("tq", MODE_PRIVATE).getString("senderId", null));
        startService(intent);
    }
}
