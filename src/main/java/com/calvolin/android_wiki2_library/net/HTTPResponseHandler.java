/*
 * Carries the listener, the request thread and an optional activity through weak references, so
 * queued messages do not keep them alive; mActivity stays null when no activity is passed, which
 * handleMessage checks before use.
 */
package com.calvolin.android_wiki2_library.net;

import android.app.Activity;
import android.os.Handler;

import java.lang.ref.WeakReference;

public class HTTPResponseHandler extends Handler
{
    public WeakReference<HTTPResultListener> mHTTPResultListener;
    public WeakReference<HTTPRequestThread> mHTTPRequestThread;
    public WeakReference<Activity> mActivity;

    public HTTPResponseHandler(HTTPRequestThread hrt, HTTPResultListener hrl, Activity activity)
    {
        mHTTPRequestThread = new WeakReference<HTTPRequestThread>(hrt);
        mHTTPResultListener = new WeakReference<HTTPResultListener>(hrl);

        if (activity != null)
        {
            mActivity = new WeakReference<Activity>(activity);
        }
    }
}
