package nornedex.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Holds what the app hands in (its context, app key and back-end host) and the device id; every
 * other part of the SDK reads them from here.
 */
public class TQ {

	private static final String TAG = TQ.class.getSimpleName();
	private static final String PROPERTY_UDID = "udid";

	private static TQ sShared;

	private Context mContext;
	private String mAppKey;
	private String mAppHost;

	/**
	 * Lazy singleton without locking.
	 */
	public static TQ shared(){
		if( sShared == null ){
			sShared = new TQ();
		}
		return sShared;
	}

	private TQ(){
	}

	/**
	 * The app's set-up: appHost is the back end's address, such as http://localhost:8080.
	 */
	public void init(Context context, String appKey, String appHost){
		// A null argument leaves any earlier set-up in place. Before a good init, every getter
		// returns null.
		if( context == null ){
			Log.e(TAG, "TQ not set up. Missing context parameter.");
			return;
		}
		if( appKey == null ){
			Log.e(TAG, "TQ not set up. Missing appKey parameter.");
			return;
		}
		if( appHost == null ){
			Log.e(TAG, "TQ not set up. Missing appHost parameter.");
			return;
		}
		// The singleton keeps the application context, so it never holds on to an activity.
		mContext = context.getApplicationContext();
		mAppKey = appKey;
		mAppHost = appHost;
	}

	public Context getContext(){
		return mContext;
	}

	public String getAppKey(){
		return mAppKey;
	}

	public String getAppHost(){
		return mAppHost;
	}

	/**
	 * Made once and kept in the "tq" preferences, so it stays the same for the install.
	 */
	public String getUdid(){
		// Needs init first; with mContext still null this throws NullPointerException.
		SharedPreferences prefs = mContext.getSharedPreferences("tq", Context.MODE_PRIVATE);
		String udid = prefs.getString(PROPERTY_UDID, null);
		if( udid == null ){
			udid = UUID.randomUUID().toString();
			// apply() writes to disk later, but the in-memory preferences change at once, so the
			// next call reads this id.
			prefs.edit().putString(PROPERTY_UDID, udid).apply();
		}
		return udid;
	}
}
