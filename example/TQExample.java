/*
 * Runs the SDK the way an app would, under Robolectric. It sets TQ up with the host from the
 * tq.host property, runs the registration service with the sender from tq.sender, and prints the
 * stored push token. It then adds three inbox alerts, fetches each alert's content from the back
 * end and marks and tags one message. Last, it queues geo events and prints the location switch.
 * init runs first because TQ keeps the context that getUdid and the preferences lookups need; each
 * fetch waits on a latch, so the printed inbox comes after all the answers.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.analytics.SAGeoEventQueue;
import nornedex.android.sdk.analytics.TQLocationInfo;
import nornedex.android.sdk.push.TQInbox;
import nornedex.android.sdk.push.TQInboxMessage;
import nornedex.android.sdk.push.TQRegistrationIntentService;

/**
 * The library's start: does an app's part under Robolectric against the back end at -Dtq.host,
 * registering for push with the sender id -Dtq.sender, and prints what comes back.
 * Run: mvn -B test -Pexample -Dtq.host=http://localhost:8080 -Dtq.sender=1234567890
 */
@RunWith(RobolectricTestRunner.class)
public class TQExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// getProperty with a default never returns null here, so init never takes its early-return
		// branches, which would only log and leave TQ unset.
		TQ.shared().init(app, "example-app", System.getProperty("tq.host", "http://localhost:8080"));

		// Register for push; Robolectric handles the started intent as Android would.
		app.startService(new Intent(app, TQRegistrationIntentService.class)
				.putExtra("senderId", System.getProperty("tq.sender", "1234567890")));
		// Under Robolectric startService only records the intent; getNextStartedService takes it
		// back and handleIntent runs the service's work on this thread, so the token is stored
		// before the next line reads it.
		Robolectric.buildIntentService(TQRegistrationIntentService.class, shadowOf(app).getNextStartedService())
				.create().handleIntent();
		// Prints null when registration stored no registrationId in the "tq" preferences, for
		// example when the sender is empty.
		System.out.println("push token: " + app.getSharedPreferences("tq", Context.MODE_PRIVATE).getString("registrationId", null));

		TQInbox inbox = new TQInbox(app);
		inbox.addAlert("1001", "Sale this weekend", "2026-12-01 10:00:00", "open");
		inbox.addAlert("1002", "A new offer", "2026-12-02 10:00:00", "open");
		// Going by TQInboxTest, a push id with no content on the back end reaches onError, so 1003
		// shows the error path.
		inbox.addAlert("1003", "Not on the back end", "2026-12-03 10:00:00", "open");
		for( String pushId : new String[]{"1001", "1002", "1003"} ){
			retrieve(inbox, pushId);
		}

		System.out.println("inbox:");
		// TQInboxTest expects alerts whose content was never fetched to be left out, so a failed
		// id such as 1003 does not appear here.
		for( TQInboxMessage message : inbox.getInboxMessageList() ){
			System.out.println("  " + message.getId() + " " + message.getType() + " " + message.getContent()
					+ " scheduled=" + message.getScheduled() + " " + message.getStatus());
		}
		System.out.println("unread: " + inbox.getInboxMessageCount(TQInbox.TQInboxMessageStatus.UNREAD));

		inbox.markAsRead("1001");
		inbox.addCustomStatus("1001", "opened");
		TQInboxMessage read = inbox.getInboxMessage("1001");
		System.out.println("1001 now " + read.getStatus() + ", custom statuses " + read.getCustomSentStatusList());

		SAGeoEventQueue geoEvents = new SAGeoEventQueue();
		Map<String, String> trigger = new HashMap<String, String>();
		trigger.put("zone", "harbour");
		geoEvents.recordGeoSwipeThroughEvent("winter", trigger, 1);
		geoEvents.recordGeoTapThroughEvent("winter", trigger, 2);
		geoEvents.recordGeoTapThroughEvent("spring", trigger, 1);
		// Going by SAGeoEventQueueTest, entries with equal campaign and trigger merge and add
		// their counts, so the two winter records become one event of count 3; events() also
		// drains the queue.
		System.out.println("geo events (" + geoEvents.size() + "): " + geoEvents.events());

		System.out.println("location enabled: " + TQLocationInfo.shared().isLocationEnabled());
	}

	/**
	 * Blocks until either callback counts the latch down or ten seconds pass; the await result is
	 * ignored, so a timeout just moves on with nothing printed for that id.
	 */
	private void retrieve(TQInbox inbox, final String pushId) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		inbox.retrieveCustomContent(pushId, new TQInbox.TQInboxCustomContentCallback() {
			@Override
			public void onSuccess(TQInboxMessage inboxMessage) {
				System.out.println("content of " + pushId + ": " + inboxMessage.getType() + " " + inboxMessage.getContent());
				done.countDown();
			}

			@Override
			public void onError() {
				System.out.println("content of " + pushId + ": error");
				done.countDown();
			}
		});
		done.await(10, TimeUnit.SECONDS);
	}
}
