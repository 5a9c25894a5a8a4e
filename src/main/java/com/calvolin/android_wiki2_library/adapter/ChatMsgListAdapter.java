/*
 * Binds Wiki2ChatMsg entries to chat rows in a ListActivity, showing the sender name in bold
 * black, a bold red posted-ago line, the message text or "<ignored>", and a profile picture.
 * getView starts an HTTP fetch of the picture URL, tagged with the message's mId, when a row has
 * no bitmap, no error and no earlier attempt. onHTTPRequestDone finds the message by that id,
 * decodes the bytes or marks an error, and refreshes the list. Scroll state changes set
 * mActivelyScrolling, which holds fetches back while scrolling; when the list comes to rest,
 * errors on the visible rows are cleared so they are fetched again.
 */
package com.calvolin.android_wiki2_library.adapter;

import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.data.Wiki2ChatMsg;
import com.calvolin.android_wiki2_library.db.IgnoreItem;
import com.calvolin.android_wiki2_library.local.Language;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class ChatMsgListAdapter extends BaseAdapter implements HTTPResultListener, AbsListView.OnScrollListener, View.OnClickListener {

    /**
     * Set by DestroyAdapter as the record that the adapter has released its activity.
     */
    public boolean mDestroyed = false;
    public int mNumSkipped = 0;
    public boolean mIsFocused = false;    
    /**
     * True from the start of a touch scroll or fling until the list comes to rest; while it is
     * set, getView starts picture fetches only on a millisecond count that is a multiple of ten.
     */
    private boolean mActivelyScrolling = false;
    public boolean mGetPreviousMsgs = false;

    
    /**
     * Child views of one chatmsg_row kept as the row's tag so a recycled row skips findViewById;
     * position records the row it was last bound to.
     */
    static class ViewHolderForChatMsg {
        ImageView profilepic;
        TextView userid;
        TextView time;
        TextView msg;
        Button profileBtn;
        int position;
    }
    
    /**
     * Messages in display order; each one's mId is both its item id and the request id of its
     * picture fetch.
     */
    public Vector<Wiki2ChatMsg> mChatMsgList = new Vector<Wiki2ChatMsg>();
    private WeakReference<ListActivity> mListActivity;
    private LayoutInflater mInflater;
    public int mFirstVisiblePosition;
    public int mYCoordOfFirstVisibleView;

    /**
     * Every row returns the same type, matching getViewTypeCount of 1.
     */
    public int getItemViewType(int index) {
        return CHAT_MSG;
    }

    private static int CHAT_MSG = 0;
    private LayerDrawable layerDrawable;

    
    /**
     * Holds the activity weakly and takes the row inflater from it.
     */
    public ChatMsgListAdapter(ListActivity listactivity) {
        mListActivity = new WeakReference<ListActivity>(listactivity);
        mInflater = LayoutInflater.from(listactivity);
    }

    /**
     * Releases the activity and inflater, so no new rows can be inflated afterwards, and sets
     * mDestroyed.
     */
    public void DestroyAdapter() {
        mListActivity = null;
        mInflater = null;
        
        mDestroyed = true;
    }

    public void clearList() {
        mChatMsgList.clear();
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        if (mChatMsgList != null) {
            return mChatMsgList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int index) {
        // Indexes at or past the size give null instead of throwing.
        if (mChatMsgList != null && index < mChatMsgList.size()) {
            return mChatMsgList.get(index);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        long id = Utilities.LONG_NONE;

        if (mChatMsgList != null) {
            if (position < mChatMsgList.size()) {
                id = mChatMsgList.get(position).mId;
            }
        }

        return id;
    }

    /**
     * All rows use the same layout.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderForChatMsg holder = null;        
        ListActivity listactivity = mListActivity.get();
        
        if (mChatMsgList != null) {
    
            Object tag = (convertView == null) ? null : convertView.getTag();
    
            // A recycled view is reused only when its tag is exactly a ViewHolderForChatMsg.
            if (tag != null && tag.getClass() == ViewHolderForChatMsg.class) {
                // use an existing view
                holder = (ViewHolderForChatMsg) convertView.getTag();
            } else {
                // create a new view
                convertView = mInflater.inflate(R.layout.chatmsg_row, null);
                holder = new ViewHolderForChatMsg();
                holder.profilepic = 
                    (ImageView) convertView.findViewById(R.id.profile_pic);
                holder.userid = (TextView) 
                    convertView.findViewById(R.id.userid);
                holder.time = (TextView) 
                    convertView.findViewById(R.id.time);
                holder.msg = (TextView) 
                    convertView.findViewById(R.id.msg);
                
                convertView.setTag(holder);
            }
    
            if (mChatMsgList.size() > position) {
            
                Wiki2ChatMsg cm = mChatMsgList.get(position);
    
                listactivity.getResources();

                // set the userid in black
                final String userDisplayName = cm.mUserDisplayName;
                // The SPANNABLE buffer type makes getText return a Spannable, so the black span
                // can cover the whole name.
                holder.userid.setText(userDisplayName, TextView.BufferType.SPANNABLE);
                Spannable sp = (Spannable)holder.userid.getText();
                sp.setSpan(new ForegroundColorSpan(0xFF000000), 0, userDisplayName.length(), 0);
                holder.userid.setTypeface(Typeface.DEFAULT_BOLD);
                
                holder.position = position;

                // tell the user how long ago the chat message was posted
                long millis = System.currentTimeMillis();
                // Age is now minus the server sync offset minus mCreated, plus one second: now
                // 1,000,000, offset 2,000 and created 990,000 give 9,000 ms. The text is always
                // built in English with 2 as the second argument.
                String howLongAgo = Utilities.ConvertMsTimeToString((millis - wikiApplication.mServerTimeSyncOffset) - cm.mCreated + 1000, 2, Language.LANGUAGE_EN);
                String posted_XX_ago = listactivity.getString(R.string.posted_XX_ago);

                // set the "time since" text in red
                if (holder.time != null) {
                    // XX in the localized template becomes the age text, and the span then colours
                    // all of it red.
                    String postedText = posted_XX_ago.replace("XX", howLongAgo);
                    holder.time.setText(postedText, TextView.BufferType.SPANNABLE);
                    holder.time.setTypeface(Typeface.DEFAULT_BOLD);                        
                    sp = (Spannable)holder.time.getText();
                    sp.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, postedText.length(), 0);
                }

                // set the text
                final String ignoreId = IgnoreItem.GetIgnoreItem(cm.mUserDisplayName);
                // A non-null result for the sender's display name means the sender is ignored and
                // the text is hidden.
                if (ignoreId != null) {
                    holder.msg.setText("<ignored>");
                } else {
                    holder.msg.setText(cm.mText);
                }

                Bitmap bitmap;

                // 1. determine the bitmap
                if (cm.mProfilePicBitmap != null) {
                    bitmap = cm.mProfilePicBitmap;
                } else {
                    // The error and placeholder images are decoded from resources on every bind.
                    if (cm.mProfilePicBitmapError) {
                        bitmap = BitmapFactory.decodeResource(listactivity.getResources(), R.drawable.error);
                    } else if (cm.mProfilePicURL != null && cm.mProfilePicURL.length() > 0
                                && (cm.mProfilePicURL.contains("http://") || cm.mProfilePicURL.contains("https://"))) {
                        bitmap = BitmapFactory.decodeResource(listactivity.getResources(), R.drawable.white_pixel);                            

                        boolean exception = false;

                        // 10% chance we always update vs. waiting for the update
                        if (System.currentTimeMillis() % 10 == 0) {
                            exception = true;
                        }
                        
                        // only refresh icon whenever no touch to the screen to scroll, with small exceptions
                        if (!mActivelyScrolling || exception) {
                            // Each message is requested once; only the idle scroll handler clears
                            // the flag, and only after an error.
                            if (!wikiApplication.mDebugNoImages && cm.mListAdapterTriedFetching == false) {
                                cm.mListAdapterTriedFetching = true;
                                // The URL is fetched as given with an empty query, a 30000 ms
                                // timeout and the message's mId as the request id.
                                HTTPRequestThread.MakeHTTPCall(this, listactivity, cm.mProfilePicURL, "", null, false, true, 30000, cm.mId);
                            }
                        }
                    } else {
                        bitmap = BitmapFactory.decodeResource(listactivity.getResources(), R.drawable.no_profile_image);
                    }
                }

                // 2. actually set the bitmap in the UI
                holder.profilepic.setImageBitmap(bitmap);
                // The name and picture views carry the bound row position as an Integer tag,
                // replacing any tag from the row's earlier use.
                holder.userid.setTag(new Integer((position)));
                holder.profilepic.setTag(new Integer((position)));                    
            }
        }

        return convertView;
    }    
    
    @Override
    public void onHTTPRequestDone(HTTPRequestThread hrt) {
        Wiki2ChatMsg cm;
        long uniqueId = hrt.getRequestId();
        // Only mChatMsgList is searched, so a message removed before its response arrives gives
        // null and is logged below.
        cm = Wiki2ChatMsg.FindByUniquedId(mChatMsgList, uniqueId);
        
        int runningState = hrt.getRunningState();
        int imageDataLength = 0;
        byte[] imageData = null;
        imageData = hrt.getRawBytes();
        DataInputStream dis = hrt.getReturnedData();
        // No data stream is handled as an abort whatever state was reported, which marks the
        // picture as failed.
        if (dis == null) {
            // this commonly happens, so we don't want to log this as an error
            runningState = HTTPRequestThread.SYSTEM_ABORTED;
        }
        
        switch (runningState) {
            case HTTPRequestThread.FINISHED_NORMALLY:
                // new image
                imageDataLength = hrt.getReturnedDataLength();
                if (cm != null) {
                    // A bitmap already present keeps the new bytes from replacing it; unlike the
                    // other failure cases, the list is still refreshed.
                    if (cm.mProfilePicBitmap != null) {
                        Log.e("android_wiki2_library", "ChatMsgListAdapter.onHTTPRequestDone: for Chat Msg id " + uniqueId + ": mProfilePicBitmap was not null! Ignoring data.");
                    } else {
                        if (imageData == null) {
                            cm.mProfilePicBitmap = null;
                            cm.mProfilePicBitmapError = true;
                            Log.w("android_wiki2_library", "ChatMsgListAdapter.onHTTPRequestDone: msg id " + cm.mId + " of size " + imageDataLength + " had null imageData.");
                        } else if (imageDataLength > 80000 || imageDataLength < 5) { 
                            cm.mProfilePicBitmap = null;
                            cm.mProfilePicBitmapError = true;
                            Log.w("android_wiki2_library", "ChatMsgListAdapter.onHTTPRequestDone: msg id " + cm.mId + " of size " + imageDataLength + " is odd. Ignoring.");
                        } else {                                            
                            // Catching Throwable also covers decode errors such as running out of
                            // memory.
                            try {
                                cm.mProfilePicBitmap = 
                                    BitmapFactory.decodeByteArray(imageData, 
                                            0, imageDataLength, wikiApplication.mBFOptions);
                            } catch (Throwable t) {
                                cm.mProfilePicBitmap = null;
                                cm.mProfilePicBitmapError = true;
                                Log.e("android_wiki2_library", "Image " + uniqueId + " threw " + t);
                            }
                            
                            // decodeByteArray returns null for bytes it cannot decode, and that is
                            // marked as an error too.
                            if (cm.mProfilePicBitmap == null) {
                                cm.mProfilePicBitmapError = true;
                            }
                        }
                    }
                } else {
                    Log.e("android_wiki2_library", "onHTTPRequestDone() for msg  was null!");
                }
                break;
            case HTTPRequestThread.USER_CANCELLED:
            case HTTPRequestThread.SYSTEM_ABORTED:
            case HTTPRequestThread.TIMED_OUT:
                // Only a message still lacking a bitmap is marked; the idle scroll handler can
                // clear the mark to retry.
                if (cm != null && cm.mProfilePicBitmap == null) {
                    cm.mProfilePicBitmapError = true;
                }
                break;
        }
        
        // Rebinds rows so the new picture or the error image shows.
        if (mChatMsgList != null) {
            notifyDataSetChanged();        
        }
    }

    @Override
    public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {}

    @Override
    public void onHTTPStatusMessage(HTTPRequestThread hrt, String status) {}

    private int lastVisibleItem;
    private int lastVisibleItemCount;

    /**
     * Called as we scroll the listview; nothing to do here.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }
  
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                mActivelyScrolling = false;
                // Saves where the list came to rest before the rows are bound again.
                SaveScrollPosition();
    
                int first = view.getFirstVisiblePosition();
                int last = view.getLastVisiblePosition();

                // let failed images on screen be fetched again
                for (int i = first; i <= last; i++) {
                    Wiki2ChatMsg cm;
                    // Clearing both flags lets the coming getView request the picture again, now
                    // that scrolling has stopped.
                    if ((i < mChatMsgList.size()) && (cm = mChatMsgList.get(i)) != null && cm.mProfilePicBitmapError) {
                        cm.mProfilePicBitmapError = false;
                        cm.mListAdapterTriedFetching = false;
                    }
                }
            
                // Rebinds the visible rows so fetches held back while scrolling start now.
                notifyDataSetChanged();
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                // the user's finger is scrolling the list
                mActivelyScrolling = true;
                break;
            case SCROLL_STATE_FLING:
                // the list is flinging
                mActivelyScrolling = true;
                break;
        }
    }
    
    @Override
    public void onClick(View v) {}
    
    /**
     * Records the first visible position and its view's top, negative when partly scrolled off,
     * e.g. -40 when its top 40 px are hidden; both stay unchanged when the activity is gone.
     */
    public void SaveScrollPosition() {
        if (mListActivity != null) {
            ListActivity listactivity = mListActivity.get();
            if (listactivity != null) {
                mFirstVisiblePosition = listactivity.getListView().getFirstVisiblePosition();
                View firstVisibleView = listactivity.getListView().getChildAt(0);
                if (firstVisibleView != null) {
                    mYCoordOfFirstVisibleView = firstVisibleView.getTop(); // top can be a negative number                        
                } else {
                    // With no child views the offset goes back to zero.
                    mYCoordOfFirstVisibleView = 0;
                }
            }
        }            
    }
}
