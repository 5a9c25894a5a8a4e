/*
 * Handles an install-referrer broadcast: it URL-decodes the "referrer" extra, adds campaign
 * parameters when it has none, and passes the broadcast on to the Tapjoy, Mdotm and Google
 * Analytics receivers. It then saves the referrer in the "Prefs" preferences and in
 * wikiApplication.mMarketInstallReferrer, labels the install as new or an update, logs events and
 * dispatches them. The only state it shares with other code is the static fields of
 * wikiApplication. Every use of the tracker is guarded because it may be null.
 */
package com.calvolin.android_wiki2_library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.tapjoy.TapjoyReferralTracker;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.net.URLDecoder;
import java.util.Date;

public class BonfireReferralTracker extends BroadcastReceiver {
    public BonfireReferralTracker() {
    }

    @Override
    public void onReceive(Context context, Intent data) {
        if (wikiApplication.mGoogleAnalyticsTracker != null) {
            wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "BonfireReferralTracker.onReceive()", wikiApplication.mPackageName, wikiApplication.mSiteId);
        }

        String origReferrer = data.getStringExtra("referrer");

        if(origReferrer == null)
            origReferrer = "";

        // A missing extra becomes "" first, so decode never sees null and the blank-referrer
        // events fire instead. A malformed escape, such as a lone "%", leaves it as it came.
        try {
            origReferrer = URLDecoder.decode(origReferrer);
        } catch (IllegalArgumentException e) {
        }

        // Wrap referrers without campaign parameters so Google Analytics still records them
        if(!origReferrer.contains("utm_source") && origReferrer.length() > 0) {
            // For example, "abc" becomes "utm_source=Other&utm_medium=Unknown&utm_campaign=abc",
            // while "" stays empty and leads to the blank-referrer events further down.
            origReferrer = "utm_source=Other&utm_medium=Unknown&utm_campaign=" + origReferrer;
        }

        // cloneFilter copies only the action, data, type, component and categories, not the
        // extras, so the Google Analytics intent carries just the rewritten referrer.
        Intent gaIntent = data.cloneFilter();
        gaIntent.putExtra("referrer", origReferrer);

        // Tapjoy and Mdotm get the original intent, whose referrer extra has not been decoded or
        // rewritten.
        TapjoyReferralTracker tjrt = new TapjoyReferralTracker();
        tjrt.onReceive(context, data);

        MdotmReceiver mdotmReceiver = new MdotmReceiver();
        mdotmReceiver.onReceive(context, data);

        AnalyticsReceiver googleAnalyticsReceiver = new AnalyticsReceiver();
        // Any exception from the Analytics receiver is logged as an Error event, so the referrer
        // is still saved below.
        try {
            googleAnalyticsReceiver.onReceive(context, gaIntent);
        } catch (Exception e) {
            if (wikiApplication.mGoogleAnalyticsTracker != null) {
                wikiApplication.mGoogleAnalyticsTracker.trackEvent("Error", "BonfireReferralTracker.onReceive.GA - " + e.toString(), data.toURI(), wikiApplication.mCarrier);
            }
        }

        final SharedPreferences sp = context.getSharedPreferences("Prefs", 0);
        boolean mAgreed = sp.getBoolean("EULA_Agreed", false);

        boolean previouslyInstalled = true;
        if(sp.getString("referrer", null) == null && mAgreed == false) {
            previouslyInstalled = false;
        }

        SharedPreferences.Editor spe = sp.edit();
        // Any earlier referrer is replaced, even by "".
        spe.putString("referrer", origReferrer);
        spe.commit();

        wikiApplication.mMarketInstallReferrer = origReferrer;

        String installCat = null;
        if(previouslyInstalled) {
            installCat = "Update Install";
        } else {
            installCat = "New Install";
        }

        if(wikiApplication.mGoogleAnalyticsTracker != null) {
            if(origReferrer.length() > 0) {
                wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", installCat + " with referrer saved", data.toURI(), wikiApplication.mCarrier);
                wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", installCat + " with referrer saved - SiteId " + wikiApplication.mSiteId, data.toURI(), wikiApplication.mCarrier);
            } else {
                wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", installCat + " with blank referrer saved", data.toURI(), wikiApplication.mCarrier);
                wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", installCat + " with blank referrer saved - SiteId " + wikiApplication.mSiteId, data.toURI(), wikiApplication.mCarrier);
            }
            Date now = new Date();
            wikiApplication.mGoogleAnalyticsTracker.trackEvent("Misc", "Install Date Time ", now.toString() + " v" + wikiApplication.mAppVersion, wikiApplication.mCarrier);
        }

        // Events queued above are sent only when dispatch is called.
        if (wikiApplication.mGoogleAnalyticsTracker != null) {
            wikiApplication.mGoogleAnalyticsTracker.dispatch();
        }
    }
}
