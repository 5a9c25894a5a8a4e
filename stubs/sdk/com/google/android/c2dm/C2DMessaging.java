// Stand-in for the C2DM push library: gives the registration id stored on the device, "" when none.
package com.google.android.c2dm;

import android.content.Context;

public class C2DMessaging {

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences("c2dm", Context.MODE_PRIVATE).getString("registration_id", "");
	}
}
