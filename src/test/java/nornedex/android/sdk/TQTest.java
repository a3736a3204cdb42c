/*
 * Checks that TQ's device id is made on the first call, comes back unchanged on the second, and is
 * stored under "udid" in the "tq" preferences. init must come first because getUdid reads the
 * preferences through the context that init stores.
 */
package nornedex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TQTest {

	@Test
	public void udidIsMadeOnceAndKeptInTheTqPreferences() {
		Application app = RuntimeEnvironment.getApplication();
		TQ.shared().init(app, "test-key", "http://127.0.0.1:8080");
		String udid = TQ.shared().getUdid();
		assertNotNull(udid);
		assertEquals(udid, TQ.shared().getUdid());
		assertEquals(udid, app.getSharedPreferences("tq", Context.MODE_PRIVATE).getString("udid", null));
	}
}
