/*
 * Switches the GPS and network providers of the Robolectric location manager and checks how
 * TQLocationInfo responds. Location counts as enabled when either provider is on. No listener is
 * registered while both are off, and with both on only the network provider gets a listener.
 * Stopping removes every listener. Each step depends on the provider state left by the step
 * before.
 */
package nornedex.android.sdk.analytics;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import nornedex.android.sdk.TQ;

/**
 * TQLocationInfo keeps the location manager of the first context it saw for the whole process, so
 * every case runs in this one test, against the manager of that context.
 */
@RunWith(RobolectricTestRunner.class)
public class TQLocationInfoTest {

	@Test
	public void followsTheProvidersAndAsksTheNetworkBeforeGps() {
		Application app = RuntimeEnvironment.getApplication();
		TQ.shared().init(app, "test-key", "http://127.0.0.1:8080");
		ShadowLocationManager providers = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		TQLocationInfo location = TQLocationInfo.shared();

		providers.setProviderEnabled(GPS_PROVIDER, false);
		providers.setProviderEnabled(NETWORK_PROVIDER, false);
		assertFalse(location.isLocationEnabled());
		location.startRetrievingLocation();
		// With both providers off, starting must register nothing at all.
		assertTrue(providers.getLocationUpdateListeners().isEmpty());

		providers.setProviderEnabled(GPS_PROVIDER, true);
		assertTrue(location.isLocationEnabled());
		location.startRetrievingLocation();
		// With only GPS on, exactly one GPS listener is expected; stopping must clear it so the
		// next step starts from none.
		assertEquals(1, providers.getLocationUpdateListeners(GPS_PROVIDER).size());
		location.stopUpdatingLocation();
		assertTrue(providers.getLocationUpdateListeners().isEmpty());

		providers.setProviderEnabled(NETWORK_PROVIDER, true);
		assertTrue(location.isLocationEnabled());
		location.startRetrievingLocation();
		assertEquals(1, providers.getLocationUpdateListeners(NETWORK_PROVIDER).size());
		// GPS is still enabled from before, so both providers are on here, and only the network
		// provider gets a listener.
		assertTrue(providers.getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
		location.stopUpdatingLocation();
		assertTrue(providers.getLocationUpdateListeners().isEmpty());
	}
}
