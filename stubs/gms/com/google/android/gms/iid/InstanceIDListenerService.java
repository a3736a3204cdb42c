/*
 * Plain stand-in for Google's Instance ID listener service (com.google.android.gms.iid), which no
 * registry here serves: only the members the SDK calls.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
