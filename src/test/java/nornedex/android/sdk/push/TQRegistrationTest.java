/*
 * Runs TQRegistrationIntentService directly with Robolectric against a local back end. It checks
 * that a token is stored, and posted with the device id, only when a sender id is given. It also
 * checks that a token refresh restarts registration with the sender kept from the first run.
 * Posting is asynchronous, so each test polls the back end before asserting.
 */
package nornedex.android.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.TQBackend;
import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQTestSupport;

@RunWith(RobolectricTestRunner.class)
public class TQRegistrationTest {

	@Test
	public void registrationKeepsTheTokenAndPostsItOnlyWithASender() throws Exception {
		TQBackend backend = TQTestSupport.startBackend(0);
		try {
			SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("tq", Context.MODE_PRIVATE);
			// With no senderId extra, InstanceID.getToken throws on the null sender, so nothing is
			// stored.
			Robolectric.buildIntentService(TQRegistrationIntentService.class, new Intent()).create().handleIntent();
			assertFalse(prefs.contains("registrationId"));

			Intent intent = new Intent().putExtra("senderId", "1234567890");
			Robolectric.buildIntentService(TQRegistrationIntentService.class, intent).create().handleIntent();
			String token = prefs.getString("registrationId", null);
			assertNotNull(token);
			// The app version is stored beside the token.
			assertTrue(prefs.contains("appVersion"));

			// The token goes out asynchronously, so wait for the first body before reading it.
			TQTestSupport.await(() -> !backend.getDeviceTokens().isEmpty());
			assertEquals(1, backend.getDeviceTokens().size());
			JSONObject body = new JSONObject(backend.getDeviceTokens().get(0));
			// The body's device_id must match TQ's stored udid, tying the token to this install.
			assertEquals(TQ.shared().getUdid(), body.getString("device_id"));
			assertEquals(token, body.getString("device_token"));
			assertEquals("Android", body.getString("platform"));
			// The timestamp is in seconds and must be within a minute of now.
			assertTrue(Math.abs(body.getLong("timestamp") - System.currentTimeMillis() / 1000) < 60);
		} finally {
			backend.stop();
		}
	}

	@Test
	public void tokenRefreshRegistersAgainWithTheKeptSender() throws Exception {
		TQBackend backend = TQTestSupport.startBackend(0);
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = new Intent().putExtra("senderId", "1234567890");
			Robolectric.buildIntentService(TQRegistrationIntentService.class, intent).create().handleIntent();
			// onTokenRefresh starts the registration service again; Robolectric records that
			// intent instead of running it.
			Robolectric.setupService(TQInstanceIDListenerService.class).onTokenRefresh();
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(TQRegistrationIntentService.class.getName(), started.getComponent().getClassName());
			// The sender id comes from the first registration, since the refresh call passes none.
			assertEquals("1234567890", started.getStringExtra("senderId"));

			// Running the recorded intent registers again, so a second token body reaches the back
			// end.
			Robolectric.buildIntentService(TQRegistrationIntentService.class, started).create().handleIntent();
			TQTestSupport.await(() -> backend.getDeviceTokens().size() == 2);
			assertEquals(2, backend.getDeviceTokens().size());
		} finally {
			backend.stop();
		}
	}
}
