/*
 * Callbacks run on the thread that made the request: status text, progress, then completion.
 */
package com.calvolin.android_wiki2_library.net;

public interface HTTPResultListener
{
    public void onHTTPRequestDone(HTTPRequestThread hrt);
    public void onHTTPStatusMessage(HTTPRequestThread hrt, String text);
    public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress);
}
