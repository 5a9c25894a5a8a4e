package com.calvolin.android_wiki2_library.adapter;

import android.app.ListActivity;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.activity.wiki_TwitterTweets;
import com.calvolin.android_wiki2_library.billing.wiki_Billing;
import com.calvolin.android_wiki2_library.data.WikiTweet;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Adapter for tweets. When the user is limited, it shows mFreeLimit tweets followed by one upgrade
 * row.
 */
public class TwitterListAdapter extends BaseAdapter implements HTTPResultListener, AbsListView.OnScrollListener {

	private static int	TWEET = 0;
	private static int	UPGRADE = 1;
	
	// The list of WikiTweet objects that this LISTVIEW will display.
	public Vector <WikiTweet> mList = new Vector <WikiTweet>();
	
	// Whether the LISTVIEW's containing activity is currently focused
	public boolean mIsFocused = false;
	
	// Set by onScrollStateChanged() to let us know whether the user is currently scrolling the list or not.
	// Thumbnail downloads are mostly skipped while scrolling.
	public boolean mActivelyScrolling = false;
	
	// Used by ReconnectToActivity() and DestroyItemListAdapter() so we don't leak memory
	// when the Android framework destroys the original icicle activity and creates a new one.
	private WeakReference<ListActivity> mListActivity;
	
	// Used to maintain position between icicles
	public int mFirstVisiblePosition;
	public int mYCoordOfFirstVisibleView;
		
	public long mTimeListWasGeneratedByServer;
	public long mHandsetTimeWhenReadingServletResponse;
	
	private LayoutInflater mInflater;
	
	//
	// Constructor for TwitterListAdapter()
	//
	public TwitterListAdapter(ListActivity activity) {
		mListActivity = new WeakReference<ListActivity>(activity);
		mInflater = LayoutInflater.from (activity);
	}

	//
	// ReconnectToActivity()
	//
	public void ReconnectToActivity(ListActivity activity) {
		mListActivity = new WeakReference<ListActivity>(activity);
		mInflater = LayoutInflater.from (activity);
	}	

	//
	// DestroyItemListAdapter()
	//
	public void DestroyItemListAdapter() {
		mListActivity = null;
		mInflater = null;
	}
	
	//
	// clearList()
	//
	public void clearList () {
		mList.clear();
		
		// Notify our LISTVIEW that its list of underlying data has changed
		notifyDataSetChanged();

	}

	//
	// getCount()
	//
	@Override
	public int getCount() {
	  	if (mList == null)
    		return 0;		
        else {
    		// When limited, the count is mFreeLimit plus one. For example, with mFreeLimit 10 and
    		// 25 tweets, the list shows 11 rows and row 10 is the upgrade row.
    		return (!userBeingLimited() ? mList.size() : wikiApplication.mFreeLimit + 1);    		
        }
	}

	//
	// getItem()
	//
	@Override
	public Object getItem(int position) {
		if (mList == null)
			return null;
		else {
			if ((mList == null) || (position >= mList.size()))
				return null;
			else
				return mList.get(position);
		}
	}

	//
	// getItemId()
	//
	@Override
	public long getItemId(int position) {
		if (mList == null)
			return Utilities.LONG_NONE;
		
		else {
			// The upgrade row gets a special billing id instead of a tweet id. mList.get throws if
			// position is past the end.
			return (!userBeingLimited() ? mList.get(position).mUniqueId : (position >= wikiApplication.mFreeLimit
					? wiki_Billing.SPECIAL_ITEM_ID_FOR_UPGRADE : mList.get(position).mUniqueId));
		}
	}
	
	//
	// getItemViewType()
	//
	public int getItemViewType(int position) {
		if (mList == null)
			return TWEET;
		else {
			// Returns UPGRADE only for positions from mFreeLimit onward, and only while the user
			// is limited.
			return (!userBeingLimited() ? TWEET : (position >= wikiApplication.mFreeLimit ? UPGRADE : TWEET));
		}
	}
	
	// userBeingLimited()
	private boolean userBeingLimited() {
		// Only counts as limited when the list actually holds more than mFreeLimit tweets. With
		// exactly mFreeLimit or fewer, every tweet shows.
		return (!wikiApplication.getsAllFeatures() && (mList != null) && (mList.size() > wikiApplication.mFreeLimit));
	}
	
	//
	// getView()
	//
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	if ((mList == null) || (mListActivity == null))
    		return convertView;
    	
    	ListActivity activity = mListActivity.get();
    	if (activity == null)
    		return convertView;

		// The time is read once so that every age calculation in this row uses the same instant.
		final long currentHandsetTime = System.currentTimeMillis();
		
		Object tag = (convertView == null ? null : convertView.getTag());

		if (getItemViewType(position) == UPGRADE) {

			// XX becomes the total tweet count, not the number of hidden tweets.
			final String upgradeString = activity.getString(R.string.upgrade_to_see_all_XX_tweets).replace("XX", Integer.toString(mList.size()));

			ViewHolderForUpgradeRow holder;
    		if ((tag != null) && (tag.getClass() == ViewHolderForUpgradeRow.class)) {
                holder = (ViewHolderForUpgradeRow)tag;
    		}
    		
    		else {
    			holder = new ViewHolderForUpgradeRow();
    			convertView = mInflater.inflate(R.layout.itemlist_upgrade_row, null);
    			holder.msg = (TextView)convertView.findViewById(R.id.upgrade_msg);
    			holder.msg.setText(upgradeString);
    			convertView.setTag(holder);
    		}

			// Text is set again on reuse because a recycled upgrade row may have been built when
			// the list size was different.
			holder.msg.setText(upgradeString);
			
		}
		
		else {
    		ViewHolderForTweet holder;
    		// Checking the exact class makes sure an upgrade row's view is never reused as a tweet
    		// row, or the other way round.
    		if ((tag != null) && (tag.getClass() == ViewHolderForTweet.class)) {
                holder = (ViewHolderForTweet)convertView.getTag();
    		}
    		else {
        			convertView = mInflater.inflate(R.layout.tweet_list_row, null);
        			holder = new ViewHolderForTweet();
                    holder.gallery_icon = (ImageView)convertView.findViewById(R.id.gallery_icon);
                    holder.title = (TextView)convertView.findViewById(R.id.title);
                    holder.author = (TextView)convertView.findViewById(R.id.author);
    				holder.published = (TextView)convertView.findViewById(R.id.published);
    				convertView.setTag(holder);
    		}

    		// The list may have shrunk since this row was requested
    		if (mList.size() <= position)
				return convertView;

    		// If this tweet has a bitmap, display it
    		final WikiTweet tweet = mList.get(position);
    		if (tweet.mGalleryBitmap != null) {
    			holder.gallery_icon.setImageBitmap(tweet.mGalleryBitmap);
    		}

    		// Otherwise, if downloading its image failed, display the error icon
    		else if (tweet.mGalleryBitmapError) {
    			holder.gallery_icon.setImageResource(R.drawable.error);
    		}

    		// Otherwise, if there is an author picture URL, download it...
    		else if (tweet.mAuthorPicURL.contains("http://")) {

    			// Display no image until our bitmap is ready
    			holder.gallery_icon.setImageBitmap(null);

    			// If the user is in the middle of a fling and it's not time to rebuild the list yet, then skip this step.
    			boolean itsTimeToRebuild = ((System.currentTimeMillis() % 10L) == 0L);

    			// Same throttle as the news list: skip while scrolling, except about one
    			// millisecond in ten, and fetch each tweet at most once until a failure reset.
    			if ((!mActivelyScrolling || itsTimeToRebuild) && !wikiApplication.mDebugNoImages && (tweet.mListAdapterTriedFetching == false)) {
    				tweet.mListAdapterTriedFetching = true;

    				// Appending "" gives a String equal to mAuthorPicURL.
    				final String pullQualifiedURL = tweet.mAuthorPicURL + "";
    				// The picture is fetched directly, with an empty parameter string. The tweet's
    				// mUniqueId is used as the request id.
    				HTTPRequestThread.MakeHTTPCall(this, activity, pullQualifiedURL, ""
    						, null, false, true, 30000, tweet.mUniqueId);
    			}
    		}

    		// Otherwise, use the generic thumbnail icon
    		else {
    			holder.gallery_icon.setImageResource(R.drawable.no_image_available);
    		}

    		if (wikiApplication.mSDKLevel <= 3)
    			holder.title.setText(tweet.mTitle);

    		else {
    			// SPANNABLE buffer type is required so getText() can be cast to Spannable and
    			// styled in place.
    			holder.title.setText(tweet.mTitle, TextView.BufferType.SPANNABLE);
    			final Spannable str = (Spannable)holder.title.getText();

    			// Make the HyperLink blue if needed

    				if (tweet.mEmbeddedLink != null && (tweet.mEmbeddedLink.contains("http://") || tweet.mEmbeddedLink.contains("https://"))) {
    					WikiTweet.makeLinkBlue(str, tweet);
    				}

	    			// This cast requires the adapter's activity to be a wiki_TwitterTweets; any
	    			// other ListActivity throws ClassCastException.
	    			WikiTweet.boldQueryKeywords(str, tweet, ((wiki_TwitterTweets)activity).mQueryForTwitter);
    		}

    		holder.author.setText(tweet.mAuthor);
    		// Tweets younger than 30 days show how long ago they were sent
    		if ((currentHandsetTime - wikiApplication.mServerTimeSyncOffset - tweet.mPublishedDate) < 30L*24*3600*1000) {	
    			// The value 2 and the wiki language are passed straight through to
    			// ConvertMsTimeToString.
    			final String howLongAgo = Utilities.ConvertMsTimeToString((currentHandsetTime - wikiApplication.mServerTimeSyncOffset - tweet.mPublishedDate),
    					2, wikiApplication.mCurrentWikiLanguage);
    			holder.published.setText(activity.getString(R.string.tweeted_XX_ago).replace("XX", howLongAgo));
    		}
    		else
    			holder.published.setText(activity.getString(R.string.tweeted)
    					.replace("XX", Utilities.ConvertLongToNiceString(tweet.mPublishedDate, "MMMMM d, yyyy")));

		}

        return convertView;
    }

	//
	// onHTTPRequestDone()
	//
	// Called by HTTPRequestThread when an HTTP request finishes.
	//
	@Override
	public void onHTTPRequestDone (HTTPRequestThread hrt) {

		final long uid = hrt.getRequestId();
		// The result is null if the tweet is no longer in mList.
		final WikiTweet wt = WikiTweet.FindByUniquedId (mList, uid);
		int runningState = hrt.getRunningState();
		byte imageData[] = hrt.getRawBytes();
		DataInputStream dis = hrt.getReturnedData();			

		// No data is treated as an error
		if (dis == null)
			runningState = HTTPRequestThread.SYSTEM_ABORTED;
		
		switch (runningState) {						

		// The request was cancelled or failed.
		case HTTPRequestThread.USER_CANCELLED:
		case HTTPRequestThread.SYSTEM_ABORTED:
		case HTTPRequestThread.TIMED_OUT:
			// But if we already have a bitmap, then use the bitmap.
			if ((wt != null) && (wt.mGalleryBitmap == null))
				wt.mGalleryBitmapError = true;
			break;
			
		// The request ran to completion.
		case HTTPRequestThread.FINISHED_NORMALLY:
		{
			final int imageDataLength = hrt.getReturnedDataLength();

			// If we received image data successfully, decode the image into a bitmap object
			if (wt != null) {
				// A bitmap already decoded by an earlier response is kept, and this response is
				// dropped without a repaint.
				if (wt.mGalleryBitmap != null) {
					Log.e("android_wiki2_library", "onHTTPRequestDone() for WikiTweet id " + uid + ": mGalleryBitmap was not null! Ignoring data.");
					return;
				}
				
				else if (imageData == null) {	
					wt.mGalleryBitmap = null;
					wt.mGalleryBitmapError = true;
					Log.e ("android_wiki2_library", "TwitterListAdapter.onHTTPRequestDone: Tweet " + wt.mTitle + " of size " + imageDataLength + " had null imageData.");
				}
				
				else if ((imageDataLength > 120000) || (imageDataLength < 5)) {
					Log.e ("android_wiki2_library", "TwitterListAdapter.onHTTPRequestDone: Tweet " + wt.mTitle + " of size " + imageDataLength + " is odd. Ignoring.");
					wt.mGalleryBitmap = null;
					wt.mGalleryBitmapError = true;
				}
				else {
					try {
						wt.mGalleryBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageDataLength,wikiApplication.mBFOptions);
					}
					catch (Throwable e) {
						wt.mGalleryBitmap = null;
						wt.mGalleryBitmapError = true;
						Log.e ("android_wiki2_library", "Image " + uid + " threw " + e);
					}

					// If we still can't find a bitmap, show the error icon instead
					if (wt.mGalleryBitmap == null)
						wt.mGalleryBitmapError = true;
				}
			}
			else {
				Log.e("android_wiki2_library", "onHTTPRequestDone() for WikiTweet id " + uid + " was null!");
			}
			
			break;
		}
	
		default:
			break;
		}

		// notifyDataSetChanged() will cause a list repaint, which calls getView() again.
		if (mList != null)
			notifyDataSetChanged();
		
	} // onHTTPRequestDone


	//
	// onHTTPStatusMessage()
	//
	// Called by the HTTP request thread when
	// there is a message to display to the user.
	//
	@Override
	public void onHTTPStatusMessage (HTTPRequestThread hrt, String statusMessage) {
	}

	//
	// onHTTPNotifyProgress()
	//
	// Called by the HTTP request thread to update our UI about its progress
	// reading an HTTP stream from the server.
	//
	@Override
	public void onHTTPNotifyProgress (HTTPRequestThread hrt, int _percentComplete) {
	}

	
	//
	// onScroll()
	//
	// Not used.
	//
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	//
	// onScrollStateChanged()
	//
	// Called when the user's finger or trackball goes up/down/sideways.
	//
	@Override
	public void onScrollStateChanged(AbsListView view, final int scrollState) {

		switch (scrollState) {

		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// Clearing the flag here is what lets the next getView calls start downloads freely
			// again.
			mActivelyScrolling = false;

			// Make a note of where we are, to resume from after pausing the program.
			SaveScrollPosition();

			// Reset any gallery bitmaps that failed so they can try again.
			final int firstVisibleItem = view.getFirstVisiblePosition();
			final int lastVisibleItem = view.getLastVisiblePosition();
			// Visible positions can include the upgrade row or go past mList's end, so
			// out-of-range indices are skipped.
			for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
				if (i >= mList.size())
					continue;
				final WikiTweet wt = mList.get (i);
				if ((wt != null) && (wt.mGalleryBitmapError)) {
					wt.mGalleryBitmapError = false;
					wt.mListAdapterTriedFetching = false;	// reset
				}
			}
			// Repainting makes getView retry the fetches that were just reset.
			notifyDataSetChanged(); 
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mActivelyScrolling = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mActivelyScrolling = true;
			break;
		}	// switch
	}

	//
	// SaveScrollPosition()
	//
	public void SaveScrollPosition() {

		if (mListActivity == null)
			return;
		
		ListActivity activity = mListActivity.get();
		if (activity == null)
			return;

		// Stores the first visible position and its top offset, so scrolling can be restored after
		// the activity is recreated.
		mFirstVisiblePosition = activity.getListView().getFirstVisiblePosition();
		View v = activity.getListView().getChildAt(0);
		mYCoordOfFirstVisibleView = (v == null ? 0 : v.getTop());
	}

	
	/**
	 * Holds the views of a single tweet row, so they are looked up only once
	 * and stored in the row's tag.
	 */
	static class ViewHolderForTweet {
		ImageView gallery_icon;
		TextView title;
		TextView author;
		TextView published;
	}

	static class ViewHolderForUpgradeRow {
		TextView msg;
	}
	
}
