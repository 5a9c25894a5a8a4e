/*
 * Logs an App event on each broadcast it receives, then starts ad services when
 * wikiApplication.mFanApp is set and Ads.shouldSeeAds() allows ads. The SDK level decides which
 * services start: at level 5 only Airpush starts, at 7 both Airpush and the Leadbolt notification
 * start, and at 3 neither starts.
 */
package com.calvolin.android_wiki2_library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Leadbolt.AdController;
import com.airpush.android.Airpush;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.wikiApplication;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (wikiApplication.mGoogleAnalyticsTracker != null) {
            wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "BootReceiver.onReceive()", wikiApplication.mPackageName, wikiApplication.mSiteId);
        }

        if(wikiApplication.mFanApp && wikiApplication.mSDKLevel > 3 && Ads.shouldSeeAds()) {
            new Airpush(context, wikiApplication.mFanApp ? "AIRPUSH_FAN_APP_ID" : "AIRPUSH_APP_ID", "AIRPUSH_API_KEY", false, true, true);
        }
        // The Leadbolt notification needs SDK level 7 or higher, while Airpush only needs a level
        // above 3.
        if(wikiApplication.mFanApp && wikiApplication.mSDKLevel >= 7 && Ads.shouldSeeAds()) {
            AdController mycontroller = new AdController(context, "LEADBOLT_SECTION_ID");
            mycontroller.setAsynchTask(true);
            mycontroller.loadNotification();
        }
    }
}
