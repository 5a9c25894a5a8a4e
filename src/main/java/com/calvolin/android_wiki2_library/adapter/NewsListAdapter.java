package com.calvolin.android_wiki2_library.adapter;

import android.app.ListActivity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.data.NewsArticleLink;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.util._WrapperForNewAPIs_Level4;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Adapter for a list of news articles with one row type; it also listens for thumbnail downloads
 * and list scrolling.
 */
public class NewsListAdapter extends BaseAdapter implements HTTPResultListener, AbsListView.OnScrollListener {

	private static int	NEWS_ARTICLE = 0;
		
	// The list of NewsArticleLink objects that this LISTVIEW will display.
	public Vector <NewsArticleLink> mList = new Vector <NewsArticleLink>();

	// Whether the LISTVIEW's containing activity is currently focused
	public boolean mIsFocused = false;

	// Set by onScrollStateChanged(); thumbnail downloads are mostly skipped while the user scrolls.
	private boolean mActivelyScrolling = false;
	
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
	// Constructor for NewsListAdapter()
	//
	public NewsListAdapter(ListActivity activity) {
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
		return (mList == null ? 0 : mList.size());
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
	        return mList.get(position).mUniqueId;
		}
	}
	
	//
	// getItemViewType()
	//
	public int getItemViewType(int position) {
		return NEWS_ARTICLE;
	}
	
	//
	// getViewTypeCount()
	//
	public int getViewTypeCount() {
		return 1;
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

		System.currentTimeMillis();
        
		Resources res;
		
		Object tag = (convertView == null ? null : convertView.getTag());
		
		ViewHolderForNewsArticle holder;
		// If we are reusing a row
		if ((tag != null) && (tag.getClass() == ViewHolderForNewsArticle.class)) {
			holder = (ViewHolderForNewsArticle)convertView.getTag();
		}
		// Otherwise we are creating a new row...
		else {
			convertView = mInflater.inflate (R.layout.news_article_list_row, null);
			
			// We use the "ViewHolder" pattern so the row's views are looked up only once.
			holder = new ViewHolderForNewsArticle();
			holder.gallery_icon = (ImageView)convertView.findViewById(R.id.gallery_icon);
			holder.shareButton = (Button) convertView.findViewById(R.id.fb_share_button);
			holder.details_row = (LinearLayout) convertView.findViewById(R.id.details_row);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.description = (TextView)convertView.findViewById(R.id.description);
			holder.published = (TextView)convertView.findViewById(R.id.published);

			// Save our "ViewHolder"
			convertView.setTag (holder);	
		}


		// The list may have shrunk since this row was requested
		if (mList.size() <= position) {
			return convertView;
		}

		final NewsArticleLink news = mList.get(position);

		// On SDK 3 and below, remove the share button and make the row's parts non-clickable.
		if (wikiApplication.mSDKLevel <= 3) {
			// The button is taken out of its parent, so on these SDK levels a recycled row no
			// longer has it in its layout.
			final ViewGroup shareButtonParent = (ViewGroup)holder.shareButton.getParent();
			if (shareButtonParent != null) {
				shareButtonParent.removeView(holder.shareButton);
			}
			holder.title.setClickable(false);
			holder.title.setFocusable(false);
			holder.gallery_icon.setClickable(false);
			holder.gallery_icon.setFocusable(false);
			holder.details_row.setClickable(false);
			holder.details_row.setFocusable(false);

		}
		
		//====================================================================
		//  THUMBNAIL ICON
		//====================================================================
		// Store the position where we are.
		holder.gallery_icon.setTag(position);

		// Everything below needs Resources, so it only runs while the activity is still reachable.
		res = activity.getResources();

		// On SDK 4 and up the icon is a layered drawable; items past the free limit
		// get a small "locked" icon as a second layer.
		Drawable[] layers = null;
		// With one layer, every branch below must fill layers[0], or LayerDrawable gets a null
		// entry. With two layers, layer 1 is already the lock overlay.
		if (wikiApplication.mSDKLevel >= 4) {
			// Positions from mFreeLimit onward are locked. For example, with mFreeLimit 10, rows 0
			// to 9 get one layer and row 10 on get two.
			if (wikiApplication.getsAllFeatures() || (position < wikiApplication.mFreeLimit)) {
				layers = new Drawable[1];
			}
			else {
				layers = new Drawable[2];
				layers[1] = res.getDrawable(R.drawable.locked_bottom_right); // Add small "locked" icon
			}
		}

		// If this list item has a thumbnail, display it
		if (news.mGalleryBitmap != null) {
			if (wikiApplication.mSDKLevel >= 4) {
				// layers is only non-null when mSDKLevel is 4 or more, so this branch and the else
				// must test the same level.
				layers[0] = _WrapperForNewAPIs_Level4.newBitmapDrawable(res, news.mGalleryBitmap);
				// Reduce the opacity of the image
				if (!wikiApplication.getsAllFeatures() && (position >= wikiApplication.mFreeLimit))
					layers[0].setAlpha(75);
			}
			else {
				holder.gallery_icon.setImageBitmap(news.mGalleryBitmap);
			}
		}

		// Otherwise, if downloading its image failed, display the error icon
		else if (news.mGalleryBitmapError) {

			if (wikiApplication.mSDKLevel >= 4) {
				layers[0] = res.getDrawable(R.drawable.error);
			}
			else {
				holder.gallery_icon.setImageResource(R.drawable.error);
			}
		}

		// Otherwise, if there is a thumbnail URL, download it...
		else if (news.mThumbnailURL.contains("http://")) {

			// Display an all-white image until our bitmap is ready
			if (wikiApplication.mSDKLevel >= 4) {
				layers[0] = res.getDrawable(R.drawable.white_pixel);
			}
			else {
				holder.gallery_icon.setImageResource(R.drawable.white_pixel);
			}

			// If the user is in the middle of a fling and it's not time to rebuild the list yet, then skip this step.
			boolean itsTimeToRebuild = ((System.currentTimeMillis() % 10L) == 0L);
			
			// mListAdapterTriedFetching makes sure each article is requested only once.
			// onScrollStateChanged clears it again after a failure.
			if ((!mActivelyScrolling || itsTimeToRebuild) &&
				!wikiApplication.mDebugNoImages && (news.mListAdapterTriedFetching == false)) {

				// Mark that we've tried fetching this thumbnail
				news.mListAdapterTriedFetching = true;

				// Have the server scale the image down before sending it
				HTTPRequestThread.MakeHTTPCall (this, activity, "http://imgscale.example/es/s/Ctrl",
						"Command=ScaleImage&usecache=1&maxw=150&maxh=100&if=jpg&imgurl=" + Utilities.encode(news.mThumbnailURL),
						null, false, false, 30000,
						news.mUniqueId);
			}
		}

		// Otherwise, use the generic thumbnail icon
		else {
			if (wikiApplication.mSDKLevel >= 4) {
				layers[0] = res.getDrawable(R.drawable.no_image_available);
			}
			else {
				holder.gallery_icon.setImageResource(R.drawable.no_image_available);
			}
		}
		
		// On SDK 4 and up, show the layered images.
		if (wikiApplication.mSDKLevel >= 4) {
			LayerDrawable layerDrawable = new LayerDrawable (layers);
			holder.gallery_icon.setImageDrawable (layerDrawable);
		}

		//====================================================================			
		//  TITLE, DESCRIPTION AND PUBLISHED DATE
		//====================================================================			
		holder.shareButton.setTag (position);
		holder.details_row.setTag (position);
		holder.title.setText(news.mTitle);

		// The full description is shown as is; no truncation happens here.
		holder.description.setText(news.mDescription);
		// The localized string must contain "XX", which is replaced by the formatted publish date.
		holder.published.setText(activity.getString(R.string.published).replace("XX", Utilities.ConvertLongToNiceString(news.mPublishedDate, "MMMMM d, yyyy")));

		return convertView;
	}


	//
	// onHTTPRequestDone()
	//
	// Called by HTTPRequestThread when an HTTP request finishes. 
	//
	@Override
	public void onHTTPRequestDone (HTTPRequestThread hrt) {

		long uniqueId = hrt.getRequestId();
		// This lookup can return null if the list was cleared or replaced while the request was
		// running.
		NewsArticleLink theNewsArticle = NewsArticleLink.FindByUniquedId(mList, uniqueId);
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
			if ((theNewsArticle != null) && (theNewsArticle.mGalleryBitmap == null))
				theNewsArticle.mGalleryBitmapError = true;
			break;

		// The request ran to completion.
		case HTTPRequestThread.FINISHED_NORMALLY:
		{
			int imageDataLength = hrt.getReturnedDataLength();
			if (theNewsArticle != null) {
				if (theNewsArticle.mGalleryBitmap != null) {
					Log.e ("android_wiki2_library", "onHTTPRequestDone() for NewsArticleLink id " + uniqueId + ": mGalleryBitmap was not null! Ignoring data.");
					// Returning early skips notifyDataSetChanged, which is fine because the
					// visible row has not changed.
					return;
				}
				else if (imageData == null) {	
					theNewsArticle.mGalleryBitmap = null;
					theNewsArticle.mGalleryBitmapError = true;
					Log.w ("android_wiki2_library", "YouTubeListAdapter.onHTTPRequestDone: Video " + theNewsArticle.mTitle + " of size " + imageDataLength + " had null imageData.");
				}
				else if ((imageDataLength > 80000) || (imageDataLength < 5)) {
					theNewsArticle.mGalleryBitmap = null;
					theNewsArticle.mGalleryBitmapError = true;
					Log.w ("android_wiki2_library", "YouTubeListAdapter.onHTTPRequestDone: Video " + theNewsArticle.mTitle + " of size " + imageDataLength + " is odd. Ignoring.");
				}
				else {
					try {
						theNewsArticle.mGalleryBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageDataLength, wikiApplication.mBFOptions);
					}
					catch (Throwable e) {
						theNewsArticle.mGalleryBitmap = null;
						theNewsArticle.mGalleryBitmapError = true;
						Log.e ("android_wiki2_library", "Image " + uniqueId + " threw " + e);
					}

					// If we still can't find a bitmap, show the error icon instead
					if (theNewsArticle.mGalleryBitmap == null)
						theNewsArticle.mGalleryBitmapError = true;
				}
			}
			else {
				Log.e("android_wiki2_library", "onHTTPRequestDone() for NewsArticleLink id " + uniqueId + " was null!");
			}

			break;
		}

		default:
			break;
		}

		// notifyDataSetChanged() will cause a list repaint, which calls getView() again.
		if (mList != null)
				notifyDataSetChanged();
		
	}	// onHTTPRequestDone

	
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
	public void onScrollStateChanged (AbsListView view, int scrollState) {

		switch (scrollState){

		// The list has stopped flinging, so let failed thumbnails be fetched again.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			mActivelyScrolling = false;

			// Whenever the user stops scrolling, make a note of where we are,
			// because this is the ideal place to resume from after pausing the program.
			SaveScrollPosition();

			// Reset any gallery bitmaps that failed so they can try again.
			final int firstVisibleItem = view.getFirstVisiblePosition();
			final int lastVisibleItem = view.getLastVisiblePosition();
			// getLastVisiblePosition can be past mList's end, for example for a footer, so those
			// indices are skipped.
			for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
				if (i >= mList.size())
					continue;
				final NewsArticleLink newsArticle = mList.get (i);
				// If this article previously failed downloading its thumbnail, try resetting.
				if ((newsArticle != null) && (newsArticle.mGalleryBitmapError)) {
					// Clearing both flags makes getView issue the download again on the repaint
					// below.
					newsArticle.mGalleryBitmapError = false;
					newsArticle.mListAdapterTriedFetching = false;	// reset
				}

			}
			notifyDataSetChanged();
			break;

			// The user just started touching the screen or the trackball.
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mActivelyScrolling = true;
			break;

			// The list has started a quick-fling-and-let-go motion.
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mActivelyScrolling = true;
			break;

		}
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

		// The saved position and pixel offset of the first child let the list be restored to the
		// same place.
		mFirstVisiblePosition = activity.getListView().getFirstVisiblePosition();
		View v = activity.getListView().getChildAt(0);
		// getChildAt(0) is null when the list has no children, so the offset falls back to 0.
		mYCoordOfFirstVisibleView = (v == null ? 0 : v.getTop());
	}
	
	
	/**
	 * Holds the views of a single news article row, so they are looked up only once
	 * and stored in the row's tag.
	 */
	static class ViewHolderForNewsArticle {
		/**
		 * lock_icon is never assigned in getView.
		 */
		ImageView gallery_icon;
		Button shareButton;
		ImageView lock_icon;
		LinearLayout details_row;
		TextView title;
		TextView description;
		TextView published;
	}

}
