/*
 * Records geo events and checks that entries with the same campaign and equal trigger map merge
 * into one with summed counts. It also checks that events() empties the queue and returns a
 * URL-encoded JSON array in first-recorded order.
 */
package nornedex.android.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SAGeoEventQueueTest {

	@Test
	public void equalCampaignAndTriggerMergeAndEventsDrainAsEncodedJson() throws Exception {
		SAGeoEventQueue queue = new SAGeoEventQueue();
		Map<String, String> beach = Map.of("zone", "beach");
		queue.recordGeoSwipeThroughEvent("summer", beach, 1);
		queue.recordGeoTapThroughEvent("summer", Map.of("zone", "park"), 2);
		queue.recordGeoTapThroughEvent("winter", beach, 1);
		// A new map equal to beach still merges with the first summer entry, so matching goes by
		// map equality; counts add (1 + 3 = 4) and the type stays swipe-through from the first
		// record.
		queue.recordGeoTapThroughEvent("summer", Map.of("zone", "beach"), 3);
		assertEquals(3, queue.size());

		// Taken in seconds before draining, so the event timestamp can be checked to within a
		// minute.
		long now = System.currentTimeMillis() / 1000;
		String encoded = queue.events();
		assertEquals(0, queue.size());
		// The percent-encoded opening bracket and brace show the JSON array is URL-encoded rather
		// than raw.
		assertTrue(encoded.startsWith("%5B%7B"));
		JSONArray events = new JSONArray(URLDecoder.decode(encoded, "UTF-8"));
		assertEquals(3, events.length());
		assertEvent(events.getJSONObject(0), "summer", "beach", 4, GeoEventType.GeoEventTypeSwipeThrough);
		assertEvent(events.getJSONObject(1), "summer", "park", 2, GeoEventType.GeoEventTypeTapThrough);
		assertEvent(events.getJSONObject(2), "winter", "beach", 1, GeoEventType.GeoEventTypeTapThrough);
		String timestamp = events.getJSONObject(0).get("timestamp").toString();
		assertTrue(timestamp.matches("\\d+"));
		assertTrue(Math.abs(Long.parseLong(timestamp) - now) < 60);
	}

	private void assertEvent(JSONObject event, String campaign, String zone, int count, GeoEventType type) throws Exception {
		assertEquals(campaign, event.getString("campaign"));
		assertEquals(zone, event.getJSONObject("trigger").getString("zone"));
		assertEquals(count, event.getInt("count"));
		// The type is sent as the enum's ordinal number, not its name.
		assertEquals(type.ordinal(), event.getInt("type"));
	}
}
