/*
 * Wraps the API level 8 call ListView.smoothScrollToPosition in a static method for callers to
 * use.
 */
package com.calvolin.android_wiki2_library.util;

import android.widget.ListView;

// note: Android API 8
public class _WrapperForNewAPIs_Level8 {

   public static void smoothScrollToPosition (ListView listView, int position) {
      listView.smoothScrollToPosition(position);
   }
}
