/*
 * Wraps the API level 5 call ListView.setScrollbarFadingEnabled in a static method, so callers
 * reach it only through here.
 */
package com.calvolin.android_wiki2_library.util;

import android.widget.ListView;

// note: Android API 5
public class _WrapperForNewAPIs_Level5 {

   public static void setScrollbarFadingEnabled(ListView listView, boolean fadeScrollbars) {
      listView.setScrollbarFadingEnabled(fadeScrollbars);
   }
}
