// Stand-in for the AdWhirl custom-event glue: the banner stand-in runs no custom events.
package com.calvolin.android_wiki2_library.ads;

import android.app.Activity;
import android.content.Context;

import com.adwhirl.AdWhirlLayout;

public class CustomEvents implements AdWhirlLayout.AdWhirlInterface {

	public CustomEvents(AdWhirlLayout layout, Activity activity, Context context) {
	}
}
