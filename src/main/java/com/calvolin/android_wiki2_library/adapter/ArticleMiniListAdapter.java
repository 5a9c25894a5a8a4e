/*
 * Feeds a ListActivity's list with ArticleMini rows showing a thumbnail, title, summary and an
 * extra line that depends on the list type, and fetches missing thumbnails over HTTP. getView
 * binds each row. When a row has an http picture URL, no bitmap and no earlier attempt, getView
 * starts a scale-image request tagged with the article's unique id. onHTTPRequestDone finds the
 * article by that id, decodes the bytes into its bitmap or marks an error, then calls
 * notifyDataSetChanged so the row is bound again. onScrollStateChanged sets mActivelyScrolling,
 * which holds fetches back while scrolling, and when the list comes to rest it clears the error
 * flags of the visible rows so they are tried again.
 */
package com.calvolin.android_wiki2_library.adapter;

import android.app.ListActivity;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.data.ArticleMini;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class ArticleMiniListAdapter extends BaseAdapter implements
                                        HTTPResultListener,
                                        AbsListView.OnScrollListener {

    /**
     * List type passed to the constructor; it chooses the extra_info text in getView and whether
     * image requests ask for the server cache, which only popular and trending do.
     */
    public static final int ARTICLE_MINI_LIST_TYPE_POPULAR = 0;
    public static final int ARTICLE_MINI_LIST_TYPE_LIVEFEED = 1;
    public static final int ARTICLE_MINI_LIST_TYPE_NEARME = 2;
    public static final int ARTICLE_MINI_LIST_TYPE_TRENDING = 3;

    /**
     * Rows in display order; getView, getItemId, onHTTPRequestDone and the scroll handler all
     * index it by list position or search it by unique id.
     */
    public Vector<ArticleMini> mList = new Vector<ArticleMini>();
    /**
     * Second place onHTTPRequestDone searches for the article of a finished request when mList has
     * no match.
     */
    public Vector<ArticleMini> mQueuedForFauxLiveFeed;
    /**
     * Held weakly so the adapter does not keep the activity alive; getView and SaveScrollPosition
     * do nothing when it is null or already cleared.
     */
    private WeakReference<ListActivity> mListActivity;
    private LayoutInflater mInflater;
    public long     mTimeListWasGeneratedByServer;
    public long     mHandsetTimeWhenReadingServletResponse;

    /**
     * The only view type value getItemViewType returns; it must stay below getViewTypeCount.
     */
    private static int ARTICLE_MINI = 0;

    private int mListType;
    public boolean mIsFocused = false;
    /**
     * True while the list is being touch-scrolled or flung.
     */
    public boolean mActivelyScrolling = false;
    /**
     * Filled by SaveScrollPosition: the adapter index of the first visible row and the top of its
     * view in pixels, negative when the row is partly scrolled off.
     */
    public int mFirstVisiblePosition;
    public int mYCoordOfFirstVisibleView;

    /**
     * Child views of one inflated row, stored as the row's tag so a recycled row skips
     * findViewById.
     */
    static class ViewHolderForAM {
        ImageView gallery_icon;
        TextView title;
        TextView summary;
        TextView extra_info;
    }
    
    /**
     * The inflater comes from the activity and is what getView uses to build new rows.
     */
    public ArticleMiniListAdapter(ListActivity listactivity, int listType) {
        mListActivity = new WeakReference<ListActivity>(listactivity);
        mListType = listType;

        // this makes ArticleMiniListRow
        mInflater = LayoutInflater.from(listactivity);
    }

    /**
     * Points the adapter at a new activity, replacing both the weak reference and the inflater,
     * while list contents and per-article fetch flags are kept.
     */
    public void ReconnectToActivity(ListActivity listactivity) {
        mListActivity = new WeakReference<ListActivity>(listactivity);

        // this makes ArticleMiniListRow
        mInflater = LayoutInflater.from(listactivity);
    }

    /**
     * After this getView returns convertView untouched, because mListActivity is null.
     */
    public void DestroyItemListAdapter() {
        mListActivity = null;
        mInflater = null;
    }
    
    public void clearList() {
        mList.clear();
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        if (mList != null) {
            return mList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int index) {
        // Indexes at or past the size give null instead of throwing.
        if (mList != null && index < mList.size()) {
            return mList.get(index);
        }
        return null;
    }

    /**
     * Returns the article's mUniqueId, the same value used as the request id of its image fetch,
     * or LONG_NONE when the position is out of range.
     */
    @Override
    public long getItemId(int position) {
        long id = Utilities.LONG_NONE;

        if (mList != null) {
            if (position < mList.size()) {
                id = mList.get(position).mUniqueId;
            }
        }

        return id;
    }

    /**
     * Every row is an ArticleMini row.
     */
    @Override
    public int getItemViewType(int position) {
        return ARTICLE_MINI;
    }

    /**
     * Each row has 1 layout
     * 
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Without a live activity no row can be inflated or bound, so the recycled view, possibly
        // null, is handed back as is.
        if (mList == null || mListActivity == null)
            return convertView;

        ListActivity listactivity = mListActivity.get();
        if (listactivity == null) {
            return convertView;
        }
        
        ViewHolderForAM holder = null;

        long millis = System.currentTimeMillis();
                
        // A recycled view is reused only when its tag is exactly a ViewHolderForAM; anything else
        // gets a freshly inflated row.
        Object tag = (convertView == null) ? null : convertView.getTag();
        if (tag != null && tag.getClass() == ViewHolderForAM.class) {
            // use an existing view
            holder = (ViewHolderForAM) convertView.getTag();            
        } else {
            // create a new view
            convertView = mInflater.inflate(R.layout.article_mini_list_row, null);            

            holder = new ViewHolderForAM();
            holder.gallery_icon = (ImageView) convertView.findViewById(R.id.gallery_icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.summary = (TextView) convertView.findViewById(R.id.summary);
            holder.extra_info = (TextView) convertView.findViewById(R.id.extra_info);
            
            convertView.setTag(holder);
        }

        // A position beyond the list leaves the row inflated but unbound.
        if (mList.size() > position) {
            ArticleMini am = mList.get(position);

            if (am.mGalleryBitmap != null) {
                holder.gallery_icon.setImageBitmap(am.mGalleryBitmap);
            } else {
                if (am.mGalleryBitmapError) {
                    holder.gallery_icon.setImageResource(R.drawable.error);
                } else if (am.mFirstPicURL.contains("http://")) {
                    // Clears any picture left over from a recycled row while this one is pending.
                    holder.gallery_icon.setImageBitmap(null);
                    
                    // only refresh icon whenever no touch to the screen to scroll, with small exceptions
                    boolean exception = false;
                    
                    // 10% chance we always update vs. waiting for the update
                    if (System.currentTimeMillis() % 10 == 0) {
                        exception = true;
                    }
                    
                    // While scrolling, a fetch starts only when the current millisecond count is a
                    // multiple of ten; otherwise the row waits for the idle handler's
                    // notifyDataSetChanged to bind it again.
                    if (!mActivelyScrolling || exception) {
                        // mListAdapterTriedFetching lets each article be requested once, so
                        // repeated getView calls start no duplicate requests; only the idle scroll
                        // handler clears it, and only after an error.
                        if (!wikiApplication.mDebugNoImages && am.mListAdapterTriedFetching == false) {
                            am.mListAdapterTriedFetching = true;
                            
                            // limit the height according to the picture's aspect ratio
                            int maxh = (int) (150 / (am.mFirstPicAspectRatio == 0 ? 1.5 : am.mFirstPicAspectRatio));
                            
                            // only popular and trending lists use the server's image cache
                            int usecachei = 0;
                            // Popular and trending lists send usecache=1, near-me and live feed
                            // send 0.
                            if (mListType == ARTICLE_MINI_LIST_TYPE_POPULAR || mListType == ARTICLE_MINI_LIST_TYPE_TRENDING) {
                                usecachei = 1;
                            }
                            
                            // The width is capped at 150 and the height at maxh, taken from the
                            // aspect ratio: 1.5 gives 150/1.5 = 100, 2.0 gives 75, 1.6 gives 93.75
                            // truncated to 93, and 0 is treated as 1.5. The request times out
                            // after 30000 ms and carries the article's unique id for
                            // onHTTPRequestDone.
                            HTTPRequestThread.MakeHTTPCall(this, listactivity, 
                                "http://wm2.wikiserver.example/es/s/Ctrl", 
                                "Command=ScaleImage&usecache=" + usecachei + "&maxw=150&maxh=" + maxh + "&if=jpg&imgurl=" + Utilities.encode(am.mFirstPicURL), 
                                null, false, false, 30000, am.mUniqueId);
                        }
                    }
                } else {
                    holder.gallery_icon.setImageResource(R.drawable.no_image_available);
                }
            }            

            holder.title.setText(am.mRealTitle);
            
            String summary = am.mSummary;
            if (summary.equals("null")) {
                summary = "";
            }
            
            holder.summary.setText(summary);
            
            switch(mListType) {
                case ARTICLE_MINI_LIST_TYPE_POPULAR:    // extra info is viewcount
                    // XX in the localized string becomes the popularity count formatted by
                    // Country's number formatter.
                    holder.extra_info.setText(listactivity.getString(R.string.viewcount_this_week).replace("XX", Country.mNumberFormatter.format(am.mPopularity)));
                    break;
                case ARTICLE_MINI_LIST_TYPE_LIVEFEED:   // extra info is last viewed
                    // Age is handset time corrected by the server sync offset, minus mLastViewed:
                    // now 1,000,000, offset 2,000 and last viewed 990,000 give 8,000 ms, turned
                    // into text with 2 and the current wiki language.
                    String howLongAgo = Utilities.ConvertMsTimeToString((millis - wikiApplication.mServerTimeSyncOffset) - am.mLastViewed, 2, wikiApplication.mCurrentWikiLanguage);
                    holder.extra_info.setText(listactivity.getString(R.string.viewed_XX_ago).replace("XX", howLongAgo));
                    break;
                case ARTICLE_MINI_LIST_TYPE_NEARME:     // extra info is distance away                    
                    if (Country.isUSA()) {                            
                        // mDistanceAway is treated as kilometres and converted for US users, e.g.
                        // 10 km × 0.621371192 = 6.21371192 before formatting.
                        String miles = Country.mDecimalFormatter.format(am.mDistanceAway * 0.621371192);
                        holder.extra_info.setText(listactivity.getString(R.string.XX_miles_away).replace("XX", miles));
                    } else {
                        String km = Country.mDecimalFormatter.format(am.mDistanceAway);
                        holder.extra_info.setText(listactivity.getString(R.string.XX_km_away).replace("XX", km));
                    }
                    break;
                case ARTICLE_MINI_LIST_TYPE_TRENDING:   // nothing below the summary
                    // Trending rows allow three summary lines and take extra_info out of the
                    // layout; on a recycled row the view is already detached, so a null parent is
                    // skipped.
                    holder.summary.setMaxLines(3);
                    
                    ViewGroup extraInfoParent = (ViewGroup)holder.extra_info.getParent();
                    if (extraInfoParent != null) {
                        extraInfoParent.removeView(holder.extra_info);
                    }
                    break;
            }
        }

        return convertView;
    }    

    @Override
    public void onHTTPRequestDone(HTTPRequestThread hrt) {
        ArticleMini am;
        long amUniqueId = hrt.getRequestId();
        // The request id is the row's mUniqueId; an article no longer in mList is looked for in
        // the faux live feed queue.
        am = ArticleMini.FindByUniquedId(mList, amUniqueId);
        if (am == null) {
            am = ArticleMini.FindByUniquedId(mQueuedForFauxLiveFeed, amUniqueId);
        }
        
        int runningState = hrt.getRunningState();
        int imageDataLength = 0;
        byte[] imageData = null;
        imageData = hrt.getRawBytes();
        DataInputStream dis = hrt.getReturnedData();
        // A missing data stream overrides whatever state the thread reported, so the response
        // falls into the aborted branch and marks an error.
        if (dis == null) {
            // this commonly happens, so we don't want to log this as an error
            runningState = HTTPRequestThread.SYSTEM_ABORTED;
        }
        
        // States not listed leave the article as it is but still refresh the list below.
        switch (runningState) {
            case HTTPRequestThread.FINISHED_NORMALLY:
                // new image
                imageDataLength = hrt.getReturnedDataLength();
                if (am != null) {
                    // A bitmap already present means an earlier response won; the new bytes are
                    // dropped and the method returns without refreshing the list.
                    if (am.mGalleryBitmap != null) {
                        Log.w("android_wiki2_library", 
                                "onHTTPRequestDone() for ArticleMini id " + amUniqueId + ": mGalleryBitmap was not null! Ignoring data.");
                        return;
                    } else {                   
                        if (imageData == null) {
                            am.mGalleryBitmap = null;
                            am.mGalleryBitmapError = true;
                            Log.e("android_wiki2_library", "ArticleMiniListAdapter.onHTTPRequestDone: am " + am.mRealTitle + " of size " + imageDataLength + " had null imageData.");
                        } else if (imageDataLength > 40000 || imageDataLength < 5) { 
                            am.mGalleryBitmap = null;
                            am.mGalleryBitmapError = true;
                            Log.e("android_wiki2_library", "ArticleMiniListAdapter.onHTTPRequestDone: am " + am.mRealTitle + " of size " + imageDataLength + " is odd. Ignoring.");
                        } else {
                        
                            // Catching Throwable also covers errors such as running out of memory,
                            // so one bad image only marks its own row.
                            try {
                                am.mGalleryBitmap = 
                                    BitmapFactory.decodeByteArray(imageData, 
                                            0, imageDataLength, wikiApplication.mBFOptions);
                            } catch (Throwable t) {
                                am.mGalleryBitmap = null;
                                am.mGalleryBitmapError = true;
                                Log.e("android_wiki2_library", "Image " + amUniqueId + " threw " + t);
                            }
                            
                            // decodeByteArray returns null for bytes it cannot decode, and that is
                            // marked as an error too.
                            if (am.mGalleryBitmap == null) {
                                am.mGalleryBitmapError = true;
                            }
                        }
                    }
                } else {
                    Log.e("android_wiki2_library", "onHTTPRequestDone() for ArticleMini id " + amUniqueId + " was null!");
                }
                break;
            case HTTPRequestThread.USER_CANCELLED:
            case HTTPRequestThread.SYSTEM_ABORTED:
            case HTTPRequestThread.TIMED_OUT:
                // Only a row still lacking a bitmap is marked; the idle scroll handler can later
                // clear the mark so the picture is fetched again.
                if (am != null && am.mGalleryBitmap == null) {
                    am.mGalleryBitmapError = true;
                }
                break;
        }
        
        // Rebinding the rows makes getView show the new bitmap or the error icon.
        if (mList != null) {
            notifyDataSetChanged();        
        }
    }

    @Override
    public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {}

    @Override
    public void onHTTPStatusMessage(HTTPRequestThread hrt, String status) {}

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
                // Records where the list came to rest before the rows are bound again.
                SaveScrollPosition();
    
                int first = view.getFirstVisiblePosition();
                int last = view.getLastVisiblePosition();

                // let failed images on screen be fetched again
                for (int i = first; i <= last; i++) {
                    ArticleMini am;
                    // Clearing both flags makes the next getView treat the row as never fetched
                    // and start a new request, since scrolling has just stopped.
                    if ((i < mList.size()) && (am = mList.get(i)) != null && am.mGalleryBitmapError) {
                            am.mGalleryBitmapError = false;
                            am.mListAdapterTriedFetching = false;
                    }
                }
            
                // Forces getView on the visible rows so thumbnails held back while scrolling are
                // requested now.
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
    
    /**
     * Keeps the first visible position and its view's top so the list can be put back where it
     * was; e.g. position 12 with top -40 means 40 px of row 12 are hidden above the list.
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
                    // With no child views there is no offset to keep.
                    mYCoordOfFirstVisibleView = 0;
                }
            }
        }            
    }
}
