// Stand-in for the MdotM SDK's install referrer receiver: it ignores the broadcast.
package com.calvolin.android_wiki2_library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MdotmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
