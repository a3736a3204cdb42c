/*
 * Collects geo swipe-through and tap-through events in memory and hands them out as one
 * URL-encoded JSON array. The two record methods merge a new event into an existing entry with the
 * same campaign and trigger, adding the counts and blending the timestamps, or append a new entry.
 * events() drains the queue, so each recorded entry is serialized once. Every access to the list
 * is synchronized on the queue instance.
 */
package nornedex.android.sdk.analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class SAGeoEventQueue {

	/**
	 * Guarded by the queue's own monitor; also read and written by events() and both record
	 * methods.
	 */
	private ArrayList<SAGeoEvent> events_ = new ArrayList<SAGeoEvent>();

	public int size(){
		synchronized (this) {
			return this.events_.size();
		}
	}

	/**
	 * Builds one map per event under the lock and clears the list in the same block, so an event
	 * recorded meanwhile lands in the next batch rather than being lost. JSON building and
	 * encoding run outside the lock. With no events the result is the encoded empty array.
	 */
	public String events(){
		ArrayList<HashMap> resultList = new ArrayList<HashMap>();
		synchronized (this) {
			for(int i=0; i< this.events_.size(); i++) {
				SAGeoEvent saEvent = this.events_.get(i);

				HashMap resultMap = new HashMap();

				resultMap.put("campaign", saEvent.campaign);

				if( saEvent.trigger != null) {
					HashMap triggerMap = new HashMap();
					// The trigger entries are copied into a fresh map, so the serialized batch
					// does not hold the caller's map.
					String[] keys = saEvent.trigger.keySet().toArray(new String[0]);
					for(int j=0; j < keys.length; j++) {
						String key   = keys[j];
						String value = saEvent.trigger.get(key);
						triggerMap.put(key, value);
					}
					resultMap.put("trigger", triggerMap);
				}
				resultMap.put("count", saEvent.count);
				// Sent as a number, so reordering GeoEventType changes what the receiver sees; for
				// example GeoEventTypeTapThrough is 2.
				resultMap.put("type", saEvent.type.ordinal() );
				// The cast drops the fraction of a second, so 123.9 is sent as 123.
				resultMap.put("timestamp", (long)saEvent.timestamp );
				resultList.add(resultMap);
			}
			this.events_.clear();
		}
		
		String result = new JSONArray(resultList).toString();
		try
		{
			// UTF-8 is a charset every Java platform must support, so the catch is not reached in
			// practice; if it were, the raw JSON would be returned instead.
			result = URLEncoder.encode(result, "UTF-8");
		}
		catch(UnsupportedEncodingException ex)
		{

		}
		return result;
	}

    /**
     * Matches on campaign and trigger only; an entry with a null trigger never matches, so a null
     * trigger always appends a new entry.
     */
    public void recordGeoSwipeThroughEvent(String campaign, Map<String,String> trigger, int count){

        synchronized (this) {
            for(int i=0; i< this.events_.size(); i++) {
                SAGeoEvent saEvent = this.events_.get(i);
                if( saEvent.campaign.equals(campaign) && saEvent.trigger != null && saEvent.trigger.equals(trigger) ) {
                    saEvent.count += count;
                    // The merged timestamp is the mean of the stored one and now, in seconds: a
                    // stored 100.0 merged at 200.0 becomes 150.0, and a later merge at 300.0 gives
                    // 225.0.
                    saEvent.timestamp = (saEvent.timestamp + System.currentTimeMillis() / 1000.0 ) / 2.0;
                    return;
                }
            }
            SAGeoEvent saEvent = new SAGeoEvent();
            saEvent.campaign = campaign;
            saEvent.type = GeoEventType.GeoEventTypeSwipeThrough;
            saEvent.trigger = trigger;
            saEvent.count = count;
            saEvent.timestamp = System.currentTimeMillis() / 1000.0;

            this.events_.add(saEvent);
        }
    }

    /**
     * Same merge-or-append rule as the swipe-through method; only a newly created entry gets the
     * tap-through type.
     */
    public void recordGeoTapThroughEvent(String campaign, Map<String,String> trigger, int count){

        synchronized (this) {
            for(int i=0; i< this.events_.size(); i++) {
                SAGeoEvent saEvent = this.events_.get(i);
                if( saEvent.campaign.equals(campaign) && saEvent.trigger != null && saEvent.trigger.equals(trigger) ) {
                    saEvent.count += count;
                    saEvent.timestamp = (saEvent.timestamp + System.currentTimeMillis() / 1000.0 ) / 2.0;
                    return;
                }
            }
            SAGeoEvent saEvent = new SAGeoEvent();
            saEvent.campaign = campaign;
            saEvent.type = GeoEventType.GeoEventTypeTapThrough;
            saEvent.trigger = trigger;
            saEvent.count = count;
            saEvent.timestamp = System.currentTimeMillis() / 1000.0;

            this.events_.add(saEvent);
        }
    }

}
