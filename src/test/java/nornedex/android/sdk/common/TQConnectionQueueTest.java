/*
 * Checks that a POST which fails because nothing listens on the port stays in TQConnectionQueue.
 * It is then sent ahead of the next added request once the back end is up, so both bodies arrive
 * in the order they were queued.
 */
package nornedex.android.sdk.common;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.TQBackend;
import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQTestSupport;

@RunWith(RobolectricTestRunner.class)
public class TQConnectionQueueTest {

	@Test
	public void failedSendStaysQueuedAndGoesOutFirstOnTheNextAdd() throws Exception {
		int port;
		// Port 0 picks a free loopback port; closing the socket right away leaves that port with
		// no listener, so the first send is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		// back end down: the send fails
		TQ.shared().init(RuntimeEnvironment.getApplication(), "test-key", "http://127.0.0.1:" + port);
		TQConnectionQueue.shared().addToQueue("devices", "device-token", null, TQConnectionQueue.RequestMethod.POST, "{\"n\":1}");
		// Gives the first attempt time to fail before the back end takes the port; otherwise it
		// could succeed and nothing would stay queued.
		Thread.sleep(1000);

		TQBackend backend = TQTestSupport.startBackend(port);
		try {
			TQConnectionQueue.shared().addToQueue("devices", "device-token", null, TQConnectionQueue.RequestMethod.POST, "{\"n\":2}");
			// await polls up to 100 times at 100 ms, about ten seconds, and never fails by itself;
			// the assert below catches a timeout.
			TQTestSupport.await(() -> backend.getDeviceTokens().size() == 2);
			assertEquals(List.of("{\"n\":1}", "{\"n\":2}"), backend.getDeviceTokens());
		} finally {
			backend.stop();
		}
	}
}
