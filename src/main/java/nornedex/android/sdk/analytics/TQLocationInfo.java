/*
 * Process-wide listener that checks whether the GPS or network location provider is enabled and
 * registers itself with the platform LocationManager for updates. The singleton takes its Context
 * from TQ.shared(), so that must be usable before shared() is first called.
 * startRetrievingLocation() relies on provider flags last refreshed by the constructor or
 * isLocationEnabled(). The listener callbacks have empty bodies.
 */
package nornedex.android.sdk.analytics;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import nornedex.android.sdk.TQ;

public class TQLocationInfo implements LocationListener {

	private LocationManager mLocationManager = null;
	
	/**
	 * Cached provider states; they go stale until updateProviders() runs again.
	 */
	private Boolean mGpsEnabled = false;
	private Boolean mNetworkEnabled = false;
	
	// The minimum distance to change Updates in meters 
	public static final int MIN_DISTANCE_CHANGE_FOR_UPDATES = 1000; // 1000 meters
	
	// The minimum time between updates in milliseconds 
	private static final int MIN_TIME_BW_UPDATES = 60000;// 1 minute

	/**
	 * Created lazily by shared() with no locking.
	 */
	private static TQLocationInfo sShared;

	private Context mContext;
	
	private TQLocationInfo(){
		mContext = TQ.shared().getContext();
		if( mLocationManager == null ){
			mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		}
		
		updateProviders();
	}
	
	private void updateProviders() {
		// getting GPS status
		mGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
 
		// getting network status
		mNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Unsynchronized lazy creation; two threads calling it at once could each build an instance.
	 */
	public static TQLocationInfo shared(){
		if( sShared == null ){
			sShared = new TQLocationInfo();
		}
		return sShared;
    }
	
	/**
	 * Re-queries both providers each time, which also refreshes the flags that
	 * startRetrievingLocation() reads.
	 */
	public Boolean isLocationEnabled(){
		updateProviders();
		
		return mGpsEnabled || mNetworkEnabled;
	}
	
	/**
	 * Prefers the network provider and falls back to GPS; if neither flag is set nothing is
	 * registered. Updates come at most every 60 seconds and only after a 1000 meter move.
	 */
	public void startRetrievingLocation(){

        if( mNetworkEnabled ){
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        }
        else if( mGpsEnabled ){
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        }
        
	}
	
	/**
	 * Removes this listener from every provider it was registered with, so it is harmless to call
	 * when no request was made.
	 */
	public void stopUpdatingLocation(){
		mLocationManager.removeUpdates(this);
	}
	
	@Override
	public void onLocationChanged(Location location) {
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
