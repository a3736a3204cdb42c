/*
 * Plain stand-in for Google's Instance ID (com.google.android.gms.iid), which no registry here
 * serves: only the members the SDK calls. The token is made here, not by Google's servers.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private static InstanceID sInstance;

	// The id kept for the app's instance.
	private final String mId = UUID.randomUUID().toString();

	/**
	 * The id lasts only for the process here; Google's InstanceID keeps it across restarts.
	 */
	public static InstanceID getInstance(Context context) {
		if( sInstance == null ){
			sInstance = new InstanceID();
		}
		return sInstance;
	}

	public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
		if( authorizedEntity == null || authorizedEntity.isEmpty() ){
			throw new IOException("MISSING_SENDER");
		}
		return mId + ":" + scope + ":" + authorizedEntity;
	}
}
