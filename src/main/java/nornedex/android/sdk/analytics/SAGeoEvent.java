/*
 * Mutable record of one geo event: campaign, trigger map, accumulated count, type and a timestamp
 * in seconds.
 */
package nornedex.android.sdk.analytics;

import java.util.Map;

public class SAGeoEvent {
	public String campaign	 	= null;
	public Map<String,String> 	trigger		= null;
	public int count        	= 0;
	public GeoEventType type   	= GeoEventType.GeoEventTypeNone;
	public double timestamp 		= 0;

    public SAGeoEvent(){
    }
}
