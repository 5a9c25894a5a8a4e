// Stand-in for the Leadbolt SDK's notification ad controller: it shows no notification.
package com.Leadbolt;

import android.content.Context;

public class AdController {

	public AdController(Context context, String sectionId) {
	}

	public void setAsynchTask(boolean asynch) {
	}

	public void loadNotification() {
	}
}
