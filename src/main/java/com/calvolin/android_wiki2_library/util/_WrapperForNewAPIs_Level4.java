/*
 * Wraps members added in Android API level 4 in static methods, so callers reach them only through
 * this class, after checking the SDK level as addPlainTextTab does.
 */
package com.calvolin.android_wiki2_library.util;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TabHost;

// note: Android API 4
public class _WrapperForNewAPIs_Level4 {

   /**
    * Marks decoded bitmaps purgeable and their input shareable; opts is changed in place.
    */
   public static void fillInAdvancedBitmapFactoryOptions(BitmapFactory.Options opts) {
      opts.inPurgeable = true;
      opts.inInputShareable = true;
   }

   public static void tabSpecSetIndicatorWithView(TabHost.TabSpec tab, View view) {tab.setIndicator(view);}

   @SuppressWarnings("deprecation")
   public static BitmapDrawable newBitmapDrawable(Resources res, Bitmap tmpBitmap) {return new BitmapDrawable(res, tmpBitmap);}

   public static IntentSender pendingIntentGetIntentSender(PendingIntent pendingIntent) {return pendingIntent.getIntentSender();}

   /**
    * Returns the parameter types (IntentSender, Intent, int, int, int) in the array form that
    * Class.getMethod takes.
    */
   public static Class[] getClassArrayWithIntentSender() {return new Class[] { IntentSender.class, Intent.class, int.class, int.class, int.class} ;}
}
