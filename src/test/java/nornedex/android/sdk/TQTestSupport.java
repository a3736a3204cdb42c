package nornedex.android.sdk;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import backend.TQBackend;

/**
 * Starts the back-end stand-in on the given loopback port (0: a free one) and sets TQ up against
 * it, as an app does.
 */
public class TQTestSupport {

	public static TQBackend startBackend(int port) throws Exception {
		// A relative path, resolved against the working directory, so tests must run from the
		// project root.
		TQBackend backend = new TQBackend(port, Path.of("stubs/push-content"));
		TQ.shared().init(RuntimeEnvironment.getApplication(), "test-key", "http://127.0.0.1:" + backend.getPort());
		return backend;
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Waits at most 100 × 100 ms = 10 s, then returns without failing; the caller's asserts
		// then report it.
		for( int i = 0; i < 100 && !condition.getAsBoolean(); i++ ){
			Thread.sleep(100);
		}
	}
}
