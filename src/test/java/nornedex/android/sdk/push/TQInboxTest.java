/*
 * Checks TQInbox's local store in one test: adding, counting by status, marking read or unread,
 * and removing. Another test fetches custom content from a local back end through
 * retrieveCustomContent. The helper retrieve turns the callback into a return value by waiting on
 * a latch, then drains the main looper. The second test depends on its order of steps, since
 * request counts and list order build up across it.
 */
package nornedex.android.sdk.push;

import static nornedex.android.sdk.push.TQInbox.TQInboxMessageStatus.ALL;
import static nornedex.android.sdk.push.TQInbox.TQInboxMessageStatus.READ;
import static nornedex.android.sdk.push.TQInbox.TQInboxMessageStatus.UNREAD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import backend.TQBackend;
import nornedex.android.sdk.TQTestSupport;

@RunWith(RobolectricTestRunner.class)
public class TQInboxTest {

	private TQInbox mInbox;

	@Before
	public void setUp() {
		mInbox = new TQInbox(RuntimeEnvironment.getApplication());
	}

	@Test
	public void storeAddsCountsMarksAndRemovesAlerts() {
		assertTrue(mInbox.addAlert("1", "first", "2026-12-01 10:00:00", "open"));
		assertTrue(mInbox.addAlert("2", "second", "2026-12-02 10:00:00", "open"));
		assertTrue(mInbox.addAlert("3", "third", "2026-12-03 10:00:00", "open"));
		// A null push id, alert or scheduled time is rejected with false and adds no row, so the
		// total stays at three.
		assertFalse(mInbox.addAlert(null, "fourth", "2026-12-04 10:00:00", "open"));
		assertFalse(mInbox.addAlert("4", null, "2026-12-04 10:00:00", "open"));
		assertFalse(mInbox.addAlert("4", "fourth", null, "open"));
		assertEquals(3, mInbox.getInboxMessageCount(ALL));

		assertEquals(1, mInbox.markAsRead("1"));
		assertEquals(1, mInbox.markAsRead("2"));
		// markAsRead returns the number of rows changed: 0 for an unknown id.
		assertEquals(0, mInbox.markAsRead("9"));
		assertEquals(2, mInbox.getInboxMessageCount(READ));
		assertEquals(1, mInbox.getInboxMessageCount(UNREAD));

		// a repeated id adds no row and is unread again
		assertTrue(mInbox.addAlert("2", "second again", "2026-12-05 10:00:00", "open"));
		assertEquals(3, mInbox.getInboxMessageCount(ALL));
		assertEquals(1, mInbox.getInboxMessageCount(READ));
		// Read count drops to 0 because re-adding 2 already reset it to unread, leaving only 1 to
		// unmark.
		assertEquals(1, mInbox.markAsUnread("1"));
		assertEquals(0, mInbox.getInboxMessageCount(READ));

		assertEquals(1, mInbox.markAsRead("3"));
		// Only message 3 is read at this point, so one row goes.
		assertEquals(1, mInbox.removeMessages(READ));
		assertTrue(mInbox.removeMessage("2"));
		// Removing an id that is already gone returns false.
		assertFalse(mInbox.removeMessage("2"));
		assertEquals(1, mInbox.getInboxMessageCount(UNREAD));
		assertEquals(1, mInbox.removeMessages(ALL));
		assertEquals(0, mInbox.getInboxMessageCount(ALL));
	}

	@Test
	public void customContentIsFetchedOnceAndListedNewestFirst() throws Exception {
		// Port 0 lets the server pick a free port; content comes from files in stubs/push-content
		// named by push id.
		TQBackend backend = TQTestSupport.startBackend(0);
		try {
			mInbox.addAlert("1001", "Sale", "2026-12-01 10:00:00", "open");
			mInbox.addAlert("1002", "Offer", "2026-12-02 10:00:00", "open");
			mInbox.addAlert("1003", "Gone", "2026-12-03 10:00:00", "open");
			mInbox.addAlert("1004", "Empty", "2026-12-03 11:00:00", "open");
			// not fetched yet: neither listed nor readable
			assertTrue(mInbox.getInboxMessageList().isEmpty());

			// The content type, body and scheduled time come from the back end's answer, not from
			// what addAlert stored.
			TQInboxMessage html = (TQInboxMessage) retrieve("1001");
			assertEquals(TQInbox.TQInboxMessageType.HTML, html.getType());
			assertTrue(html.getContent().startsWith("<h1>"));
			assertEquals("2026-12-24 09:00:00", html.getScheduled());
			TQInboxMessage tag = (TQInboxMessage) retrieve("1002");
			assertEquals(TQInbox.TQInboxMessageType.TAG, tag.getType());
			assertEquals("offers", new JSONObject(tag.getContent()).getString("screen"));
			// With no content for this id the back end answers 404 and the callback gets onError.
			assertEquals("error", retrieve("1003"));
			// answered, but with no content object
			assertEquals("error", retrieve("1004"));
			// Four requests, one per id, failures included.
			assertEquals(4, backend.getContentRequests());

			// answered from the store
			assertEquals("1001", ((TQInboxMessage) retrieve("1001")).getId());
			// Still four: content already fetched is answered from the store without a request.
			assertEquals(4, backend.getContentRequests());

			List<TQInboxMessage> list = mInbox.getInboxMessageList();
			// Only the two fetched messages are listed, with 1002 ahead of 1001.
			assertEquals(2, list.size());
			assertEquals("1002", list.get(0).getId());
			assertEquals("1001", list.get(1).getId());

			// a repeated id keeps its alert
			mInbox.markAsRead("1001");
			// Re-adding an id keeps the stored alert text, resets the status to unread, and, as
			// the next lines check, moves the message to the head of the list.
			mInbox.addAlert("1001", "Other", "2026-12-04 10:00:00", "open");
			TQInboxMessage repeated = mInbox.getInboxMessage("1001");
			assertEquals("Sale", repeated.getAlert());
			assertEquals(UNREAD, repeated.getStatus());
			assertEquals("1001", mInbox.getInboxMessageList().get(0).getId());

			assertTrue(mInbox.addCustomStatus("1001", "opened"));
			assertTrue(mInbox.addCustomStatus("1001", "clicked"));
			TQInboxMessage withStatus = mInbox.getInboxMessage("1001");
			// Custom statuses are kept in the order they were added.
			assertEquals(List.of("opened", "clicked"), withStatus.getCustomSentStatusList());
			assertTrue(withStatus.isCustomStatusSent("clicked"));
			assertFalse(withStatus.isCustomStatusSent("dismissed"));
		} finally {
			backend.stop();
		}
	}

	/**
	 * The message the callback gets, or "error".
	 */
	private Object retrieve(String pushId) throws InterruptedException {
		// A one-slot array carries the result out, since the anonymous callback can only capture
		// effectively final locals.
		final Object[] result = new Object[1];
		final CountDownLatch done = new CountDownLatch(1);
		mInbox.retrieveCustomContent(pushId, new TQInbox.TQInboxCustomContentCallback() {
			@Override
			public void onSuccess(TQInboxMessage inboxMessage) {
				result[0] = inboxMessage;
				done.countDown();
			}

			@Override
			public void onError() {
				result[0] = "error";
				done.countDown();
			}
		});
		// Fails the test if neither callback fires within ten seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Runs whatever is queued on the Robolectric main looper, so work posted there during the
		// fetch has finished before the caller's next assertion.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}
}
