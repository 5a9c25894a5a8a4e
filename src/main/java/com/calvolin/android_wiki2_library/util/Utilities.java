/*
 * Shared static helpers for the wiki library: result-code and sentinel constants, string and URL
 * encoding, a request builder that appends app, device, network and account state to server
 * commands, duration and date formatting, and small UI and package checks. The methods keep no
 * state of their own. AddParameters reads wikiApplication's static fields and the telephony
 * service, and uses EAEB64 to build its ss stamp; DB64AD performs the reverse steps.
 * addPlainTextTab depends on the SDK level at run time, and signedWithDebugKey on the package
 * signature.
 */
package com.calvolin.android_wiki2_library.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;
import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.billing.wiki_Billing;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.local.Language;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Utilities {

    /**
     * Result codes run from OK at 0 through 21, plus CUSTOM_RESULT_ERROR_MSG at 88; they are plain
     * ints, so callers compare them by value.
     */
    public final static int OK = 0;
    public final static int HTTP_ERROR = 1;
    public final static int MISSING_PARAMETERS = 2;
    public final static int BAD_USERID_PASSWORD = 3;
    public final static int DATABASE_ERROR = 4;
    public final static int PARSING_ERROR = 5;
    public final static int FILE_ERROR = 6;
    public final static int SUBSCRIPTION_EXPIRED = 7;
    public final static int UNKNOWN_EBAY_ERROR = 8;
    public final static int GENERIC_CUSTOM_ERROR = 9;
    public final static int BAD_PARAMETERS = 10;
    public final static int OTHER_ERROR = 11;
    public final static int JUST_IGNORE = 12;
    public final static int SERVER_MESSAGE_PUSH = 13;
    public final static int BOT_BLOCK = 14;
    public final static int USER_SUSPENDED = 15;
    public final static int C2DM_GOOGLE_OVERLOADED = 16;
    public final static int C2DM_QUOTA_EXCEEDED = 17;
    public final static int C2DM_DEVICE_QUOTA_EXCEEDED = 18;
    public final static int C2DM_INVALID_RECEIVER = 19;
    public final static int C2DM_RECEIVER_NOT_REGISTERED = 20;
    public final static int FB_API_341_FEED_ACTION_REQUEST_LIMIT = 21;
    public final static int CUSTOM_RESULT_ERROR_MSG = 88;

    public final static int ANDROID = 136;
    public final static int ANDROID_FREE = 137;
    public final static int ATT_ACTIVATION_TRIAL = 131;

    public final static int VCAST_ANDROID_FREE = 163;
    public final static int HANDMARK_ANDROID_FREE = 162;
    public final static int OTHER_ANDROID_FREE = 164;

    // Specific phones
    public final static int MOTOROLA_MOTUS_ATT_ENZO = 1485;
    public final static int HTC_LANCASTER = 1453;
    public final static int DELL_GRAPPA = 1507;
    public final static int HTC_G1 = 1319;

    // Hex form of the debug signing certificate, compared in signedWithDebugKey
    final static String DEBUGKEY = "30820317308202d3a00302010202044eaaeeb3300b06072a8648ce3804030500306d310b30090603550406130255533110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3110300e060355040a1307416e64726f69643110300e060355040b1307556e6b6e6f776e311630140603550403130d416e64726f69642044656275673020170d3131313032383138303433355a180f32313131313030343138303433355a306d310b30090603550406130255533110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3110300e060355040a1307416e64726f69643110300e060355040b1307556e6b6e6f776e311630140603550403130d416e64726f6964204465627567308201b73082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a038184000281800d9c1f4f3159d90e71d16cb4cd0336d3504143ba9a9dbd4ccac43acac79da9b186a1051c3e7ccee46e9d0d5d6eac65efabed9022063f6ec03c7ad59be26341781aee317c1f46f87b4e53bcec53907e8c839ad79e1ca6e62a30f31e78324acb7c2bc3c1fe960763c385c576a46ae46ed1f8b31879efd674f0f74923557d79b121300b06072a8648ce3804030500033100302e0215008f92a2c10ec9a9c32736eee9a0309fcfff37441d0215008dae43c0fdd900407c8a8b7ebe0523321478ae62";


    /**
     * Sentinels for absent values: the UNKNOWN forms use -99 (or -99.99, or "*" for strings) and
     * the NONE forms use -98 (or -99.98, or the empty string), so a stored value can mark
     * not-known apart from known-to-be-empty. The BOOLEAN_* constants keep a three-state flag in a
     * byte.
     */
    public final static byte BYTE_UNKNOWN = -99;
    public final static int INT_UNKNOWN = -99;
    public final static double DOUBLE_UNKNOWN = -99.99;
    public final static long LONG_UNKNOWN = -99;
    public final static double DOUBLE_NONE = -99.98;
    public final static long LONG_NONE = -98;
    public final static int INT_NONE = -98;
    public final static byte BYTE_NONE = -98;
    public final static byte BOOLEAN_FALSE = 0;
    public final static byte BOOLEAN_TRUE = 1;
    public final static byte BOOLEAN_UNKNOWN = -99;
    public final static String STRING_UNKNOWN = "*";

    public final static String STRING_NONE = "";

    public final static long MSECPERDAY = 1440 * 60 * 1000;  // 1440 minutes per day; 60 seconds a minute; 1000 ms per sec

    /**
     * Counts every '.' and ',' character; null gives 0. For "1,234.5" the result is 2.
     */
    public static int NumberOfDecimalsOrCommas(String input) {
        int num;
        if (input == null) return 0;
        num = 0;
        int i;
        int len = input.length();
        for (i=0; i<len; i++)
            if ( (input.charAt(i) == '.') || (input.charAt(i) == ','))  num++;
        return num;
    }

    public static String encode(String toBeEncoded) {
        String encoded;
        // Form-style encoding, so a space becomes '+'. If UTF-8 is refused, the deprecated
        // overload uses the platform default charset instead.
        try {encoded = URLEncoder.encode(toBeEncoded, "UTF-8");}
        catch(UnsupportedEncodingException e) {encoded = URLEncoder.encode(toBeEncoded);}
        return encoded;
    }

    /**
     * Byte-encodes the input through Utf8Encoder.encode, then Base64-encodes it; null in gives null out.
     */
    public static String EAEB64(String input) {
        if (input == null) return null;
        byte[] bytes = Utf8Encoder.encode(input);
        return B64.encodeBytes(bytes);
    }

    /**
     * Reverses the steps of EAEB64 in the opposite order: Base64-decodes first, then passes the
     * bytes through Utf8Decoder.decode.
     */
    public static String DB64AD(String input) {
        if (input == null) return null;
        byte[] bytes = B64.decode(input);
        return Utf8Decoder.decode(bytes);
    }

    /**
     * Appends the client's state as query parameters only when url begins with "Command="; any
     * other url, including one with Command= later in it, is returned unchanged. It reads
     * wikiApplication's static fields, so they must be set before the first call, and url must not
     * be null.
     */
    public static String AddParameters(String url) {
        if ( url.indexOf("Command=") == 0) {
            url += "&si=" + wikiApplication.mSiteId;
            url += "&l=" + wikiApplication.mCurrentWikiLanguage;
            url += "&av=" + wikiApplication.mAppVersion;
            url += "&mav=" + wikiApplication.mMarketVersion;
            url += "&sn=" + wikiApplication.mSubId;
            url += "&sw=" + wikiApplication.mWidth;
            url += "&sh=" + wikiApplication.mHeight;
            url += "&sdk=" + wikiApplication.mSDKLevel;
            url += "&c=" + wikiApplication.mCarrier;
            url += "&android=1";
            url += "&ngl=1";
            url += "&csn=1";
            // The flag is inverted: an active filter sends vulgar=0.
            url += "&vulgar=" + (wikiApplication.mAdultContentFilter ? 0 : 1);
            url += "&ctry=" + Country.mCountryCode;
            url += "&ptc=" + (Country.prefersTraditionalChinese() ? 1 : 0);
            url += "&nua=" + wikiApplication.mNumUserActions;
            url += "&nav=" + wikiApplication.mNumArticlesViewed;
            url += "&upg=" + (wikiApplication.mUpgraded ? 1 : 0);
            url += "&upgatt=" + (wikiApplication.mUpgradedViaATT ? 1 : 0);
            url += "&pro=" + (wikiApplication.mProSKU ? 1 : 0);
            // Network and SIM operator details
            TelephonyManager tm = (TelephonyManager)wikiApplication.mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Operator names and codes are URL-encoded because they can contain spaces or other
            // reserved characters.
            url += "&tmno=" + URLEncoder.encode(tm.getNetworkOperator());
            url += "&tmnon=" + URLEncoder.encode(tm.getNetworkOperatorName());
            url += "&tmnci=" + URLEncoder.encode(tm.getNetworkCountryIso());
            url += "&tmso=" + URLEncoder.encode(tm.getSimOperator());
            url += "&tmson=" + URLEncoder.encode(tm.getSimOperatorName());
            url += "&tmsci=" + URLEncoder.encode(tm.getSimCountryIso());
            // pn and instanceId are added together, and only when the billing helper returns a
            // number; the helper is called once for the test and again for the value.
            if (wiki_Billing.getPhoneNumberIfATT() != null) url += "&pn=" + wiki_Billing.getPhoneNumberIfATT() +
                    "&instanceId=" + URLEncoder.encode(wikiApplication.mPackageName + " upgrade");
            TimeZone usersTZ = TimeZone.getDefault();
            // Raw offset in whole hours, truncated toward zero, plus one during daylight time: a
            // raw offset of -18000000 ms gives -5, or -4 in summer.
            int tzo = usersTZ.getRawOffset()/1000/60/60;
            if (usersTZ.inDaylightTime(new Date())) tzo++;
            url += "&tz=" + tzo;
            url += "&aod=" + (wikiApplication.mArticleOfTheDay ? 1 : 0);
            // fbuid is left out entirely when no Facebook user is logged in.
            if (wikiApplication.mFB_Main.getLoggedInUserUID() != null) {
                url += "&fbuid=" + wikiApplication.mFB_Main.getLoggedInUserUID();
            }
            url += "&a_pm=" + encode(Build.MODEL);
            url += "&a_pp=" + encode(Build.PRODUCT);
            url += "&c2dm_rid=" + encode(C2DMessaging.getRegistrationId(wikiApplication.mContext));
            // The current time in ms becomes a stamp through EAEB64 and is then URL-encoded, since
            // Base64 output can hold '+', '/' and '='.
            String callExpires = Long.toString(System.currentTimeMillis());
            url += "&ss=" + encode(EAEB64(callExpires));
        }
        return url;
    }

    /**
     * True when both are null, false when only one is, otherwise String.equals.
     */
    public static boolean AreNullableStringsEqual(String a, String b) {
        if ( (a == null) && (b == null)) return true;
        if ( ((a != null) && (b == null)) || ((a == null) && (b != null)) ) return false;
        return a.equals(b);
    }

    // --------------------------------- Begin Dates and Times ----------------------------------

    public static long HashStringToLong(String text) {
        // null maps to -1 and the empty string to 0; any other string gives its int hashCode
        // widened to long, so results span only the int range.
        if (text == null) return -1;
        if (text.length() == 0) return 0;
        return text.hashCode();
    }

    public static String ConvertLongToNiceString(long dateAsLong, String format) {
        // Starts from the default locale's date-time formatter and overwrites its pattern with
        // format, so only the locale's symbols, such as month names, carry over. dateAsLong is
        // epoch milliseconds, shown in the default time zone, and a new formatter is built on each
        // call.
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance();
        sdf.applyPattern(format);
        return sdf.format(dateAsLong);
    }

    /**
     * Builds an hh:mm:ss string with each part zero-padded to two digits and the hour part dropped
     * when it is zero: 3725 gives "01:02:05", 65 gives "01:05" and 5 gives "05".
     */
    public static String NiceColonedDuration(int durationInSec) {
        String niceDuration = "";
        int hours = durationInSec / 3600;
        if (hours > 0) {
            niceDuration = niceDuration + (hours < 10 ? "0" : "") + hours + ":";
        }
        int minutes = (durationInSec - (hours*3600)) / 60;
        if (minutes > 0) {
            niceDuration = niceDuration + (minutes < 10 ? "0" : "") + minutes + ":";
        }
        int seconds = durationInSec % 60;
        niceDuration = niceDuration + (seconds < 10 ? "0" : "") + seconds;
        return niceDuration;
    }

    /**
     * Formats ms as up to max_parts space-separated units, largest first, with suffixes chosen by
     * language. Units that are zero are skipped, except seconds.
     */
    public static String ConvertMsTimeToString(long ms, int max_parts, int language) {
        String days, hours,mins,secs;
        switch (language) {
            case Language.LANGUAGE_FR:
            case Language.LANGUAGE_IT:
                days = "j"; hours = "h"; mins = "m"; secs = "s"; break;
            case Language.LANGUAGE_DE:
                days = "T"; hours = "Std"; mins = "Min"; secs = "Sek"; break;
            case Language.LANGUAGE_NL:
                days = "d"; hours = "u"; mins = "m"; secs = "s"; break;
            case Language.LANGUAGE_PL:
                days = "d"; hours = "g"; mins = "m"; secs = "s"; break;
            case Language.LANGUAGE_KO:
                days = "일"; hours = "시간"; mins = "분"; secs = "초"; break;
            case Language.LANGUAGE_JA:
                days = "日"; hours = "時間"; mins = "分"; secs = "秒"; break;
            case Language.LANGUAGE_ZH:
                // Chinese uses the traditional forms when the country code contains "TW" and the
                // simplified forms otherwise; each branch leaves the switch with its own break.
                if (Country.mCountryCode.contains("TW")) {
                    days = "天"; hours = "小時"; mins = "分鐘"; secs = "秒"; break;
                } else {
                    days = "天"; hours = "小时"; mins = "分钟"; secs = "秒"; break;
                }
            case Language.LANGUAGE_RU:
                days = "д"; hours = "ч"; mins = "м"; secs = "с"; break;
            case Language.LANGUAGE_SV:
                days = "d"; hours = "t"; mins = "m"; secs = "s"; break;
            default:
                days = "d"; hours = "h"; mins = "m"; secs = "s"; break;
        }
        // Works on the magnitude, and the sign is added separately below. Example: 90061000 ms is
        // 90061 s, which splits into 1 day, 1 hour, 1 minute and 1 second.
        int sec = (int)Math.ceil(Math.abs(ms)/1000);
        int numdays = sec / (60 * 60 * 24);
        int numsecleft = sec % (60 * 60 * 24);
        int numhours = numsecleft / (60 * 60);
        numsecleft = numsecleft % (60*60);
        int nummins = numsecleft / (60);
        numsecleft = numsecleft % 60;
        int numsecs = numsecleft;
        int num_parts = 0;
        String fullString = "";
        // A non-positive duration gets a leading "-" before the parts of its magnitude.
        if (ms <= 0) fullString = "-";
        // Each unit is taken only while fewer than max_parts have been used, so with max_parts 2
        // the example above gives "1d 1h". A max_parts of 0 or less leaves just the sign or an
        // empty string.
        if ( (numdays > 0) && (num_parts < max_parts) ) {
            fullString = fullString + numdays + days + " ";
            num_parts++;
        }
        if ( (numhours > 0) && (num_parts < max_parts) ) {
            fullString = fullString + numhours + hours + " ";
            num_parts++;
        }
        if ( (nummins > 0) && (num_parts < max_parts) ) {
            fullString = fullString + nummins + mins + " ";
            num_parts++;
        }
        // Because the test is >=, seconds are listed even when zero if a part is still free: 60000
        // ms with max_parts 3 gives "1m 0s".
        if ( (numsecs >= 0) && (num_parts < max_parts) ) {
            fullString = fullString + numsecs + secs + " ";
            num_parts++;
        }
        // Drops the trailing space left by the last unit.
        fullString = fullString.trim();
        return fullString;
    }

    // --------------------------------- Start UI stuff ----------------------------------

    public static boolean isIntentHandlerAvailable(Context context, Intent intent) {
        // True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY, meaning it
        // declares the default category that startActivity needs for an implicit intent.
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Adds a tab to tabHost and returns its spec; on SDK 4 and later it uses an inflated custom
     * view, and below that a plain text label.
     */
    public static TabHost.TabSpec addPlainTextTab(Activity activity, TabHost tabHost, String tag, Intent content, String text) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setContent(content);
        if (wikiApplication.mSDKLevel >= 4) {
            // Inflated without a parent, so the view takes no layout params from the tab widget.
            View v = LayoutInflater.from(activity).inflate(R.layout.custom_tab_plain, null);
            TextView tv = (TextView) v.findViewById(R.id.tabsText);
            // If the layout has no tabsText view, the tab is still added, just without its label.
            if(tv!=null){
                tv.setText(text);
            }
            // The View overload of setIndicator is reached through the level-4 wrapper, and only
            // on this branch.
            _WrapperForNewAPIs_Level4.tabSpecSetIndicatorWithView(tabSpec, v);
        } else {
            tabSpec.setIndicator(text);
        }
        tabHost.addTab(tabSpec);
        return tabSpec;
    }

    public static void showAlert(Context context, String title, String text) {
        // The dialog gets a title and a message only, with no buttons.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle( title);
        alertBuilder.setMessage(text);
        alertBuilder.create().show();
    }

    // --------------------------------- Begin Android main app ----------------------------------

    public static boolean signedWithDebugKey(Context context, Class<?> cls) {
        boolean debuggable = false;

        try {
            ComponentName comp = new ComponentName(context, cls);
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature of cls's package is compared, as a hex character string,
            // with DEBUGKEY. A package that cannot be found leaves the result false.
            if(DEBUGKEY.equals(pinfo.signatures[0].toCharsString())) {
                debuggable = true;
                Log.d("android_wiki2_library", "package has been signed with the debug key");
            }else {
                Log.d("android_wiki2_library", "package signed with a key other than the debug key");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return debuggable;
    }
}
