/*
 * Stand-in for the push service's client (com.umeng.message.PushAgent), which this build can't
 * have: it keeps the calls the app makes and registers with no push server.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
	private static PushAgent instance;

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void onAppStart() {
		// no push server to register with
	}
}
