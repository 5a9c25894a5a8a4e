/*
 * Runs one HTTP request per background thread and reports status text, progress and completion
 * back to a listener through an Android Handler. MakeHTTPCall builds a key from the listener
 * class, request id and query string. It reuses a live thread for that key from the shared static
 * table or starts a new one, and attaches a fresh handler. run arms a timeout on that handler.
 * connect then makes up to three attempts by GET, by POST of form parameters, or by POST of the
 * Utilities.EAEB64 result, and reads the body into a byte array. The volatile running state is
 * shared between the worker, the timeout runnable and callers of cancel and abort, and notifyDone
 * removes the table entry before the done message is sent.
 */
package com.calvolin.android_wiki2_library.net;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;

public class HTTPRequestThread extends Thread
{
    /**
     * The states are ordered so that CREATED and RUNNING are the only values not above RUNNING;
     * every stop check in this class tests mRunningState > RUNNING, so any of the four terminal
     * states halts work.
     */
    public static final int CREATED = -1;
    public static final int RUNNING = 0;
    public static final int USER_CANCELLED = 1;
    public static final int SYSTEM_ABORTED = 2;
    public static final int TIMED_OUT = 3;
    public static final int FINISHED_NORMALLY = 4;

    /**
     * Stream over mRawBytes, set only after the body has been read and dropped by ClearMemory once
     * the done message has been handled.
     */
    private DataInputStream mReturnedData = null;

    // vars
    public boolean mUseEPost;
    public boolean mExternalServer;
    public String mURL, mQueryString;
    /**
     * Form parameters; when non-null they select the POST branch in connect and take priority over
     * mUseEPost and mQueryString.
     */
    public Hashtable<String, String> mPostParams;
    public String mKey;
    private HTTPResponseHandler mHandler;
    /**
     * Delay in milliseconds before the timeout runnable posted in run marks the request TIMED_OUT.
     */
    private long mTimeoutThreshold;
    private byte[] mRawBytes;
    /**
     * Body length: the Content-Length, else the fallback header value, else the count of bytes
     * actually read when neither is positive.
     */
    private int mReturnedDataLength;
    private long mRequestId;

    // static vars
    private static Hashtable<String, HTTPRequestThread> mCurrentlyRunningThreads = new Hashtable<String, HTTPRequestThread>();

    /**
     * Replacing the handler sends all later status, progress and done messages to the newest
     * listener; messages already queued on the old handler still reach its listener.
     */
    public void SetHandler(HTTPResponseHandler handler)
    {
        mHandler = handler;
    }

    /**
     * An external server always turns mUseEPost off, so such requests go only by plain GET or by
     * form POST.
     */
    public HTTPRequestThread(String key, String url, String queryString, Hashtable<String, String> postParams, boolean useEPost, boolean externalServer, long timeoutThreshold, long requestId)
    {
        mKey = key;
        mURL = url;
        mQueryString = queryString;
        mPostParams = postParams;
        mUseEPost = useEPost;
        mExternalServer = externalServer;
        if (mExternalServer)
        {
            mUseEPost = false;
        }
        mRunningState = CREATED;
        mTimeoutThreshold = timeoutThreshold;
        mRequestId = requestId;
    }

    /**
     * Must be called on a thread with a Looper, since the handler made here is bound to the
     * calling thread and all listener callbacks run there. The returned thread may already be
     * running for an earlier caller, in which case it is not restarted and only its handler is
     * swapped.
     */
    public static HTTPRequestThread MakeHTTPCall(HTTPResultListener hrl, Activity activityForUI, String url, String queryString, Hashtable<String, String> postParams, boolean useEPost, boolean externalServer, int timeoutThreshold, long requestId)
    {
        String extendedQueryString = queryString;
        if (externalServer == false)
        {
            extendedQueryString = Utilities.AddParameters(queryString);
        }
        // the key is built from the caller's query string, before extra parameters are added
        String key = hrl.getClass().toString() + requestId + queryString;
        // A thread is reused only while CREATED or RUNNING; a finished, cancelled, aborted or
        // timed-out entry is replaced by a new thread under the same key.
        HTTPRequestThread existingHRT = mCurrentlyRunningThreads.get(key);
        HTTPRequestThread hrt;
        boolean reusing = false;
        if ((existingHRT == null) || (existingHRT.getRunningState() > RUNNING))
        {
            hrt = new HTTPRequestThread(key, url, extendedQueryString, postParams, useEPost, externalServer, timeoutThreshold, requestId);
            mCurrentlyRunningThreads.put(key, hrt);
        }
        else
        {
            hrt = existingHRT;
            reusing = true;
        }

        HTTPResponseHandler handler = new HTTPResponseHandler(hrt, hrl, activityForUI)
        {
                @Override
                public void handleMessage(Message msg)
                {
                    HTTPRequestThread hrt = mHTTPRequestThread.get();
                    HTTPResultListener hrl = mHTTPResultListener.get();
                    Activity a = null;
                    if (mActivity != null)
                    {
                        a = mActivity.get();
                    }

                    if (hrl == null)
                    {
                        Log.e("android_wiki2_library", "hrl was somehow null!");
                        if (a != null)
                        {
                            Toast.makeText(a, "hrl was somehow null!", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Log.e("android_wiki2_library", "a was somehow null too!");
                        }
                    }
                    else if (hrt == null)
                    {
                        Log.e("android_wiki2_library", "hrt was somehow null!");
                        if (a != null)
                        {
                            Toast.makeText(a, "hrt was somehow null!", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Log.e("android_wiki2_library", "a was somehow null too!");
                        }
                    }
                    else
                    {
                        String statusMessage = msg.getData().getString("text");
                        if (statusMessage != null)
                        {
                            // pass the status text on to the listener
                            hrl.onHTTPStatusMessage(hrt, statusMessage);
                        }

                        // Utilities.INT_NONE is the default returned when the bundle holds no
                        // progress key, so the progress callback fires only for progress messages.
                        int progress = msg.getData().getInt("progress", Utilities.INT_NONE);
                        if (progress != Utilities.INT_NONE)
                        {
                            hrl.onHTTPNotifyProgress(hrt, progress);
                        }

                        Boolean done = msg.getData().getBoolean("done", false);
                        if (done == true)
                        {
                            // The listener must read getRawBytes or getReturnedData during this
                            // callback, because ClearMemory below drops both buffers right after
                            // it.
                            hrl.onHTTPRequestDone(hrt);
                            if (a != null)
                            {
                                // notifyDone removed this thread's key before sending done, so an
                                // empty table means no other request is left and the indeterminate
                                // progress indicator can be hidden.
                                if (HTTPRequestThread.mCurrentlyRunningThreads.size() == 0)
                                {
                                    a.setProgressBarIndeterminateVisibility(false);
                                }
                            }

                            hrt.ClearMemory();
                        }
                    }
                }
        };
        // Set before start so run finds a handler to arm the timeout on and to send messages
        // through.
        hrt.SetHandler(handler);

        if (activityForUI != null)
        {
            activityForUI.setProgressBarIndeterminateVisibility(true);
        }

        // the HRT had already been going somewhere else, so since we returned it, we'll just use it
        if (reusing == false)
        {
            hrt.start();
        }

        return hrt;
    }

    /**
     * Drops the references to the body so the memory can be reclaimed; both getters return null
     * afterwards.
     */
    public void ClearMemory()
    {
        mReturnedData = null;
        mRawBytes = null;
    }

    public DataInputStream getReturnedData()
    {
        return mReturnedData;
    }

    public byte[] getRawBytes()
    {
        return mRawBytes;
    }

    public int getReturnedDataLength()
    {
        return mReturnedDataLength;
    }

    // always kept up to date
    private volatile int mRunningState = CREATED;
    public int getRunningState()
    {
        return mRunningState;
    }
    public long getRequestId()
    {
        return mRequestId;
    }
    public static Hashtable<String, HTTPRequestThread> getActiveThreads()
    {
        return mCurrentlyRunningThreads;
    }

    /**
     * Only sets the state; connect sees it at its next check and returns, after which run still
     * calls notifyDone because the state is not TIMED_OUT.
     */
    public void cancel()
    {
        mRunningState = USER_CANCELLED;
    }

    /**
     * Like cancel, but records SYSTEM_ABORTED, the same state connect uses for HTTP and I/O
     * failures.
     */
    public void abort()
    {
        mRunningState = SYSTEM_ABORTED;
    }



    // notify main thread of our progress
    private void updateStatusMessage(String text)
    {
        // Posted to the handler's thread rather than calling the listener here, since this runs on
        // the worker thread.
        if (mHandler != null)
        {
            Message msg = mHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("text", text);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }

    // notify main thread of our progress
    private void updateProgress(int progress)
    {
        if (mHandler != null)
        {
            Message msg = mHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("progress", progress);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }

    // notify main thread of our results
    private void notifyDone()
    {
        // Removed first, even when no done message can be sent, so MakeHTTPCall never hands out a
        // finished thread and the done handler can see an empty table.
        mCurrentlyRunningThreads.remove(mKey);

        if (mHandler == null)
            Log.e("android_wiki2_library", "notifyDone() mHandler was null");
        else
        {
            // A Handler delivers messages in order, so listeners get progress 100 before the done
            // message.
            updateProgress(100);

            if (mHandler.mHTTPResultListener == null)
                Log.e("android_wiki2_library", "notifyDone() mHandler.mHTTPResultListener was null");
            else
            {
                // If the listener has been collected, no done message is sent and the state is
                // left unchanged.
                if (mHandler.mHTTPResultListener.get() == null)
                    Log.w("android_wiki2_library", "notifyDone() mHandler.mHTTPResultListener.get() was null");
                else
                {
                    // Only RUNNING becomes FINISHED_NORMALLY; cancelled, aborted or timed-out
                    // states are kept so the listener can tell through getRunningState how the
                    // request ended.
                    switch (mRunningState)
                    {
                        case RUNNING:
                        {
                            mRunningState = FINISHED_NORMALLY;
                            break;
                        }
                    }

                    Message msg = mHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("done", true);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    // opens the connection, sends the request and reads the response
    public void connect()
    {
        // Progress milestones: 1 at start, 10 before connecting, 20 after the request is sent, 50
        // after the response code, 50 to 100 while reading a body of known length, and 100 again
        // in notifyDone.
        updateProgress(1);

        String connecting = wikiApplication.mContext.getString(R.string.connecting);
        updateStatusMessage(connecting + "...");
        // tries starts at -1 so the pre-increment gives attempts 0, 1 and 2, three in all.
        int tries = -1;
        int rc = -1;
        HttpURLConnection uc = null;
        URL url = null;
        try
        {
            while (++tries < 3)
            {
                // From the second attempt on, the proxy is switched off through the shared
                // wikiApplication.disableProxy flag, which nothing in this class sets back to
                // false, so later requests also skip it.
                if (tries >= 1)
                {
                    wikiApplication.disableProxy = true;
                }
                if (mExternalServer == true)
                {
                    wikiApplication.disableProxy = true;
                }

                // Form POST body: key=value pairs joined by &, with each value passed through
                // URLEncoder, so {q: "a b"} becomes q=a+b; pair order follows Hashtable iteration.
                if (mPostParams != null)
                {
                    // process post parameters
                    String queryString = "";
                    boolean firstTime = true;
                    for (Iterator itr = mPostParams.keySet().iterator(); itr.hasNext();)
                    {
                        String key = (String) itr.next();
                        queryString += (firstTime ? "" : "&") + key + "=" + URLEncoder.encode(mPostParams.get(key));
                        firstTime = false;
                    }

                    url = new URL(mURL);
                    uc = (HttpURLConnection) url.openConnection();
                    uc.setInstanceFollowRedirects(true);
                    uc.setRequestMethod("POST");
                    uc.setRequestProperty("Content-Type", "plain/text");
                    uc.setRequestProperty("Content-Length", Integer.toString(queryString.length()));
                    uc.setUseCaches(false);
                    uc.setDoInput(true);
                    uc.setDoOutput(true);
                    updateProgress(10);
                    // NOTE: apparently the getOutputStream causes the actual connection, and this blocks until connection established
                    OutputStream out = uc.getOutputStream();
                    DataOutputStream wr = new DataOutputStream(out);
                    wr.writeBytes(queryString);
                    wr.flush();
                    wr.close();
                    updateProgress(20);
                }
                else if ((mUseEPost == false))
                {
                    // process get parameters
                    url = null;
                    // With the proxy in use, the full target URL becomes the path part of a
                    // request to the fixed proxy host on its default port (-1).
                    if (UseATTProxyServer() == true)
                    {
                        String fullURL = mURL + "?" + mQueryString;
                        url = new URL("http", "wireless.cingular.com", -1, fullURL);
                    }
                    else
                    {
                        // A null or empty query string leaves the URL bare instead of adding a
                        // trailing question mark.
                        if ((mQueryString != null) && (mQueryString.length() > 0))
                        {
                            String fullURL = mURL + "?" + mQueryString;
                            url = new URL(fullURL);
                        }
                        else
                        {
                            url = new URL(mURL);
                        }
                    }
                    updateProgress(10);
                    uc = (HttpURLConnection) url.openConnection();
                    uc.setInstanceFollowRedirects(true);
                    uc.setRequestMethod("GET");
                    uc.connect();
                    updateProgress(20);
                }
                else
                {

                    // post a base64 string
                    String theEQueryString = Utilities.EAEB64(mQueryString);

                    // A URL ending in /Ctrl or /Controller posts to /CP instead; the first replace
                    // cannot match /Controller, so the two calls do not interfere.
                    String postURL = mURL.replace("/Ctrl", "/CP");
                    postURL = postURL.replace("/Controller", "/CP");

                    url = null;
                    if (UseATTProxyServer() == true)
                    {
                        url = new URL("http", "wireless.cingular.com", -1, postURL);
                    }
                    else
                    {
                        url = new URL(postURL);
                    }
                    uc = (HttpURLConnection) url.openConnection();
                    uc.setInstanceFollowRedirects(true);
                    uc.setRequestMethod("POST");
                    uc.setRequestProperty("Content-Type", "plain/text");
                    uc.setRequestProperty("Content-Length", Integer.toString(theEQueryString.length()));
                    uc.setUseCaches(false);
                    uc.setDoInput(true);
                    uc.setDoOutput(true);
                    updateProgress(10);
                    // NOTE: apparently the getOutputStream causes the actual connection, and this blocks until connection established
                    OutputStream out = uc.getOutputStream();
                    DataOutputStream wr = new DataOutputStream(out);
                    wr.writeBytes(theEQueryString);
                    wr.flush();
                    wr.close();
                    updateProgress(20);
                }

                // wait for connection
                if (mRunningState > RUNNING)
                    return; // we quit if already timed out or cancelled!
                // Blocks until the status line arrives; HttpURLConnection returns -1 when the
                // response is not valid HTTP, the only case that leads to another attempt.
                rc = uc.getResponseCode();
                updateProgress(50);

                if (mRunningState > RUNNING)
                    return; // we quit if already timed out or cancelled!
                if (rc != -1)
                    break;
                uc.disconnect();
            }
            // After the loop rc is either a real status code or -1 from three failed attempts;
            // anything other than 200 aborts without reading a body.
            if (rc != HttpURLConnection.HTTP_OK)
            {
                updateStatusMessage("ERROR: rc=" + rc);
                mRunningState = SYSTEM_ABORTED;
                return;
            }
            
            // read data
            mReturnedDataLength = uc.getContentLength();
            if (mReturnedDataLength < 0) // fall back to the server's own length header
                mReturnedDataLength = uc.getHeaderFieldInt("bonfire-content-length", -1);

            // A positive length reads straight into an exact-size array; zero or unknown lengths
            // take the else branch, which reads byte by byte into a bounded buffer.
            if (mReturnedDataLength > 0)
            {
                String fetching = wikiApplication.mContext.getString(R.string.fetching);
                updateStatusMessage(fetching + " " + Country.mNumberFormatter.format(mReturnedDataLength) + " " + wikiApplication.mContext.getString(R.string.bytes));

                // Bodies over 10,000,000 bytes throw into the outer catch and end as
                // SYSTEM_ABORTED; the cap also keeps i * 50 in the progress formula below within
                // int range (at most 500,000,000).
                if (mReturnedDataLength > 10000000)
                {
                    throw new Exception();
                }

                mRawBytes = new byte[mReturnedDataLength];
                InputStream ris = uc.getInputStream();
                DataInputStream dis = new DataInputStream(ris);
                int mybyte = 0;
                int i = 0;
                // read until the buffer is full, -1 (or error)
                try
                {
                    while (mybyte != -1 && i < mReturnedDataLength)
                    {
                        // At end of stream read returns -1, which takes i down by 1.
                        mybyte = dis.read(mRawBytes, i, mReturnedDataLength - i);
                        i += mybyte;
                        // Maps bytes read onto 50 to 100; for a 1,000-byte body, 500 bytes read
                        // gives 500 * 50 / 1000 + 50 = 75.
                        updateProgress(i * 50 / mReturnedDataLength + 50);
                    }
                }
                catch(Exception e)
                {
                    String refetching = wikiApplication.mContext.getString(R.string.refetching);
                    updateStatusMessage(refetching + " " + Country.mNumberFormatter.format(mReturnedDataLength) + " " + wikiApplication.mContext.getString(R.string.bytes) + " due to " + e.toString());
                    
                    // the bulk read failed; read the rest one byte at a time, after the i bytes it
                    // got, and see how far we make it
                    mybyte = dis.read();
                    while (mybyte != -1)
                    {
                        // A byte beyond the declared length throws into the outer catch, so a body
                        // longer than its header aborts instead of writing past the array.
                        if (i >= mReturnedDataLength)
                        {
                            throw new Exception();
                        }
                        mRawBytes[i++] = (byte) mybyte;
                        mybyte = dis.read();
                        if (mRunningState > RUNNING)
                            return; // we quit if already timed out or cancelled!
                    }
                }
                if (mRunningState > RUNNING)
                    return; // we quit if already timed out or cancelled!
                // Wraps the array so the listener can read typed values through getReturnedData,
                // while getRawBytes still exposes the same bytes.
                ByteArrayInputStream bais = new ByteArrayInputStream(mRawBytes);
                mReturnedData = new DataInputStream(bais);
                dis.close();
            }
            else
            {
                updateStatusMessage(wikiApplication.mContext.getString(R.string.fetching));
                // With no usable length the body is capped at 300,000 bytes; one more byte throws
                // into the outer catch and aborts the request.
                final int maxRawBytesLength = 300000;
                int i = 0;
                byte[] paddedRawBytes = new byte[maxRawBytesLength];
                InputStream ris = uc.getInputStream();
                DataInputStream dis = new DataInputStream(ris);
                int nextByte = dis.read();
                while (nextByte != -1)
                {
                    if (i >= maxRawBytesLength)
                    {
                        throw new Exception();
                    }
                    paddedRawBytes[i++] = (byte) nextByte;
                    nextByte = dis.read();
                    if (mRunningState > RUNNING)
                    {
                        return; // we quit if already timed out or cancelled!
                    }
                }
                // Copies only the i bytes read, so getRawBytes returns an exact-length array and
                // mReturnedDataLength matches it; an empty body gives a zero-length array.
                mRawBytes = new byte[i];
                for (int c = 0; c < i; c++)
                    mRawBytes[c] = paddedRawBytes[c];
                paddedRawBytes = null;
                mReturnedDataLength = i;

                ByteArrayInputStream bais = new ByteArrayInputStream(mRawBytes);
                mReturnedData = new DataInputStream(bais);
                dis.close();
            }
            String fetched = wikiApplication.mContext.getString(R.string.fetched);
            updateStatusMessage(fetched + " " + Country.mNumberFormatter.format(mReturnedDataLength) + " " + wikiApplication.mContext.getString(R.string.bytes));
        }
        catch (Exception e)
        {
            // Any failure, including the size-cap throws above, is reported as a status message
            // and marks the request SYSTEM_ABORTED; run then still sends done.
            String connectionFailed = wikiApplication.mContext.getString(R.string.connection_failed);
            updateStatusMessage(connectionFailed + " Exception: " + e);
            Log.e("android_wiki2_library", "HTTPRequestThread.connect() " + e);
            mRunningState = SYSTEM_ABORTED;
        }
        finally
        {
            // Runs on every exit, including the early returns for cancel and timeout.
            if (uc != null)
                uc.disconnect();
        }
    }

    /**
     * Thread entry point; with connections disabled globally the request is cancelled and
     * completion is reported without any network use.
     */
    public void run()
    {
        if (wikiApplication.disableConnections)
        {
            cancel();
            notifyDone();
            return;
        }

        // Runs on the handler's thread after mTimeoutThreshold; synchronizing on this thread
        // object keeps its state check and notifyDone from interleaving with the block at the end
        // of run.
        final Runnable killSelf = new Runnable()
        {
            public void run()
            {
                // we timed out
                synchronized (HTTPRequestThread.this)
                {
                    if (mRunningState == RUNNING)
                    {
                        // A timeout also turns off the proxy for all later requests.
                        wikiApplication.disableProxy = true;
                        mRunningState = TIMED_OUT;
                        updateStatusMessage(wikiApplication.mContext.getString(R.string.connection_timed_out));
                        notifyDone();
                    }
                }
            }
        };

        // Without a handler there is nowhere to post the timeout or messages, so the entry is
        // dropped from the table and the listener is never told.
        if (mHandler == null)
        {
            Log.w("android_wiki2_library", "HTTPRequestThread.run(): hrt " + this.mKey + " had mHandler null before we even started connection");
            mCurrentlyRunningThreads.remove(mKey);
        }
        else
        {
            mHandler.removeCallbacks(killSelf);
            mHandler.postDelayed(killSelf, mTimeoutThreshold);

            // connect and the timeout runnable both act only while the state is RUNNING.
            mRunningState = RUNNING;
            connect(); // blocking call

            // send message to main UI thread that connection was successful or failed
            // unless we already fired due to timeout
            synchronized (this)
            {
                // Skipped after a timeout because the timeout runnable has already sent done.
                if (mRunningState != TIMED_OUT)
                {
                    // set to FINISHED_NORMALLY in notifyDone()
                    notifyDone();
                }
            }
        }
    }

    /**
     * Returns true only when the shared disableProxy flag is off, wikiApplication.mCarrier equals
     * 131 and the active network's description contains a fixed marker. connect checks it again on
     * each attempt, so setting disableProxy mid-loop takes effect on the next try.
     */
    public static boolean UseATTProxyServer()
    {
        boolean returnValue = false;
        if (wikiApplication.disableProxy == false)
        {
            if (wikiApplication.mCarrier == 131)
            {
                ConnectivityManager conMan = (ConnectivityManager) wikiApplication.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
                if (networkInfo != null)
                {
                    if (networkInfo.toString().contains("wap.cingular"))
                    {
                        returnValue = true;
                    }
                }
            }
        }
        return returnValue;
    }

}
