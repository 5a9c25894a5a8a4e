/*
 * Backs a ListActivity's list of YouTube videos. getView reuses or inflates a row with a
 * ViewHolderForVideo and fills it from the video at that position. When a video has no thumbnail
 * yet, it starts an HTTP fetch keyed by the video's unique id. onHTTPRequestDone decodes the reply
 * into that video's bitmap or marks an error, then redraws the list. Scroll-state changes throttle
 * fetches while the list moves; when scrolling stops, failed visible thumbnails are reset for
 * retry and the scroll position is recorded. The activity is held weakly and must be re-attached
 * with ReconnectToActivity when it is recreated.
 */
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.data.YouTubeVideo;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.util._WrapperForNewAPIs_Level4;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class YouTubeListAdapter extends BaseAdapter implements HTTPResultListener, AbsListView.OnScrollListener {
	
	/**
	 * Weak, so the adapter does not keep a destroyed activity alive; every use calls get() and
	 * handles a null result.
	 */
	private WeakReference<ListActivity> mListActivity;
	private LayoutInflater mInflater;
	/**
	 * Shared with onHTTPRequestDone, which looks videos up here by unique id, so items must stay
	 * in this vector while their fetches are pending.
	 */
	public Vector<YouTubeVideo> mList = new Vector<YouTubeVideo>();
	/**
	 * The only view type getItemViewType returns, matching the count of 1 from getViewTypeCount.
	 */
	private static int VIDEO = 0;
	private static int UPGRADE = 1;
	/**
	 * Together with the next field, written by SaveScrollPosition: the first visible row index and
	 * the pixel top of that row.
	 */
	public int mFirstVisiblePosition;
	public int mYCoordOfFirstVisibleView;
	public long  mHandsetTimeWhenReadingServletResponse;
	public long  mTimeListWasGeneratedByServer;
	public boolean mIsFocused = false;
	/**
	 * True during fling or touch scroll, false once idle; getView starts thumbnail fetches only
	 * when this is false, or on a roughly one-in-ten chance.
	 */
	private boolean mActivelyScrolling = false;

	
   /**
    * Caches the child views of one row so a recycled row skips the findViewById lookups; stored as
    * the row view's tag.
    */
   static class ViewHolderForVideo {
	    TextView title;
	    TextView description;
	    TextView duration;
	    TextView viewcount;
	    TextView rating;
	    TextView published;
	    ImageView gallery_icon;
	    LinearLayout details_row;
	    ImageView lock_icon;
	    Button shareButton;
    }
   
 
   
    /**
     * Must be called with the new activity after it is recreated, or getView keeps returning rows
     * unchanged once the old reference is cleared.
     */
    public void ReconnectToActivity(ListActivity activity) {
		// Weak reference to calling activity
		// ListActivities are recreated on orientation
		// changes.  This enables us to go back to the original
		// context.
    	   mListActivity = new WeakReference<ListActivity>(activity);
    	   mInflater = LayoutInflater.from(activity);
    }
    
    /**
     * After this, getView returns convertView untouched and SaveScrollPosition does nothing until
     * ReconnectToActivity is called.
     */
    public void DestroyItemListAdapter() {
  	   mListActivity = null;
  	   mInflater = null;
  }

 public YouTubeListAdapter(ListActivity activity) {
		// Cache the LayoutInflate to avoid asking for a new one every time.
		
		mListActivity = new WeakReference<ListActivity>(activity);
		mInflater = LayoutInflater.from(activity);
	}
 
 /**
  * Notifies observers so the ListView redraws with zero rows.
  */
 public void clearList() {
	 mList.clear();
	 notifyDataSetChanged();
 }
 
 
  public int getCount() {
    	return mList == null ? 0 : mList.size();
  }

    public Object getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        return mList == null ? null : (position < mList.size() ? mList.get(position) : null);

    }

    public long getItemId(int position) {
      	// The id is the video's mUniqueId, the same value passed as the request id when its
      	// thumbnail is fetched.
      	return mList == null ? Utilities.LONG_NONE: mList.get(position).mUniqueId;
    }


    @Override
    public int getItemViewType(int position) {
    	return VIDEO;
    }

    @Override
    public int getViewTypeCount() {
    	return 1;
    }

    /**
     * Binds row data and, where needed, starts a thumbnail fetch whose result comes back through
     * onHTTPRequestDone.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolderForVideo holderForVideo;

    	if (mList != null && mListActivity != null) {
	        ListActivity listActivity;
	        // With the activity gone there are no resources to bind with, so the recycled view
	        // (possibly null) is returned as is.
	        if( (listActivity = mListActivity.get()) == null ) 
	        	return convertView;

	        long currentTime = System.currentTimeMillis();

	        Object tag;
	        if (convertView==null)
	        	tag = null;
	        else
	        	tag = convertView.getTag();
	        
	        
    	    // A recycled row is reused only if its tag is exactly a ViewHolderForVideo; otherwise
    	    // a fresh row is inflated with no parent and tagged.
    	    if (tag == null || tag.getClass() != ViewHolderForVideo.class) {
				convertView = mInflater.inflate(R.layout.youtube_video_list_row, null);  
	            holderForVideo = new ViewHolderForVideo();
	            
	            holderForVideo.gallery_icon = (ImageView)convertView.findViewById(R.id.gallery_icon);
	            holderForVideo.shareButton = (Button)convertView.findViewById(R.id.fb_share_button);
	            holderForVideo.details_row = (LinearLayout)convertView.findViewById(R.id.details_row);
	            holderForVideo.title = (TextView)convertView.findViewById(R.id.title);
	            holderForVideo.description = (TextView)convertView.findViewById(R.id.description);
	            holderForVideo.duration = (TextView)convertView.findViewById(R.id.duration);
	            
	            holderForVideo.viewcount = (TextView)convertView.findViewById(R.id.viewcount);
	            holderForVideo.rating = (TextView)convertView.findViewById(R.id.rating);
	            holderForVideo.published = (TextView)convertView.findViewById(R.id.published);
	            
	            
	            convertView.setTag(holderForVideo);
	        } 
    	    else {
	        	holderForVideo = (ViewHolderForVideo)convertView.getTag();	
	        }
    	    
    	    // For a position past the list's end, the row is returned without new data.
    	    if (mList.size() > position) {
	        	
	        	YouTubeVideo aVideo = mList.get(position);
	        	
	        	// SDK level 3 or lower: the share button is removed from its parent and the other
	        	// children are made non-clickable and non-focusable.
	        	if (wikiApplication.mSDKLevel <= 3) {
		        	// remove the Facebook button on SDK level 3 or lower
		    		ViewGroup vg = (ViewGroup) holderForVideo.shareButton.getParent();
		    		if (vg != null)
		    			vg.removeView(holderForVideo.shareButton);
		        	holderForVideo.title.setClickable(false);
		        	holderForVideo.title.setFocusable(false);
		        	holderForVideo.gallery_icon.setClickable(false);
		        	holderForVideo.gallery_icon.setFocusable(false);
		        	holderForVideo.details_row.setClickable(false);
		        	holderForVideo.details_row.setFocusable(false);
	        	}
	        
	        	// Rows are recycled, so the position tags on the clickable children are rewritten
	        	// on every bind.
	        	holderForVideo.shareButton.setTag(Integer.valueOf(position));
	        	holderForVideo.details_row.setTag(Integer.valueOf(position));
	        	holderForVideo.gallery_icon.setTag(Integer.valueOf(position));
	        	
	            Resources rs = listActivity.getResources();
	       		Drawable[] layers = null;
                 // Need to use Bitmap class, and not BitmapDrawable class, because
                 // LayerDrawable will only accept Drawables.
	       		if (wikiApplication.mSDKLevel >= 4) {
	       			// Example: with mFreeLimit 10 and not all features, positions 10 and up get
	       			// two layers, the lock image on top; others get one layer.
	       			if (! wikiApplication.getsAllFeatures() && position >= wikiApplication.mFreeLimit) {
	       				// Free version:  paint lock doodad to overlay region with a lock dingus over it
	        			layers = new Drawable[2];
	        			layers[1] = rs.getDrawable(R.drawable.locked_bottom_right);
	       			}
	       			else
	       				// Paying user. Go all the time.
	        			layers = new Drawable[1];
	       		}
	           	
                // On SDK 4 or higher every branch below fills layers[0]; below 4 the image is set
                // directly on the ImageView instead.
                if (		aVideo.mGalleryBitmap != null
                		) {

                	// we have thumbnail
	           		if (wikiApplication.mSDKLevel >= 4) {
	           			layers[0] = _WrapperForNewAPIs_Level4.newBitmapDrawable(rs, aVideo.mGalleryBitmap);
	           			if (! wikiApplication.getsAllFeatures() && position >= wikiApplication.mFreeLimit) {
	           				// Alpha 75 of 255 dims a locked thumbnail to about 29% opacity under
	           				// the lock overlay.
	           				layers[0].setAlpha(75);
	           			}	
	           		}
	           		else {
	           			holderForVideo.gallery_icon.setImageBitmap(aVideo.mGalleryBitmap);
	           		}	
                }
                else if (aVideo.mGalleryBitmapError) {
                	// error!
	           		if (wikiApplication.mSDKLevel >= 4)
	           			layers[0] = rs.getDrawable(R.drawable.error);
	           		else
	           			holderForVideo.gallery_icon.setImageResource(R.drawable.error);
                }
                else {
                	if (aVideo.mThumbnailURL.contains("http://")) {
	                  	  if (wikiApplication.mSDKLevel >= 4)
	                  		  layers[0] = rs.getDrawable(R.drawable.white_pixel);
	                  	  else
	                  		  holderForVideo.gallery_icon.setImageResource(R.drawable.white_pixel);
	                  	  
	                  	  // get this video's thumbnail
	                  	  // while scrolling, request a thumbnail only about once in 10 calls
	                  	  boolean randomRequest = (System.currentTimeMillis() % 10) == 0;
	                  	  // This function goes into the network and fetches an HTTP icon
	                  	  if (! mActivelyScrolling || randomRequest) {
	                  		if (! wikiApplication.mDebugNoImages) {
	                  			// The flag is set before the request, so redraws before the reply
	                  			// arrive do not start a second fetch for the same video.
	                  			if (! aVideo.mListAdapterTriedFetching) {
	                  				// Never fetch the same item twice
	                  				aVideo.mListAdapterTriedFetching = true;
	                  				// The video's mUniqueId goes in as the request id;
	                  				// onHTTPRequestDone reads it back with getRequestId to find
	                  				// the video.
	                  				HTTPRequestThread.MakeHTTPCall(this, listActivity, aVideo.mThumbnailURL, "", null, false, true, 30000, aVideo.mUniqueId);
	                  			}
	                  		}
	                  	}
                	}
                	else {
              		  if (wikiApplication.mSDKLevel >= 4)
              			  layers[0] = rs.getDrawable(R.drawable.no_image_available);
              		  else
              			  holderForVideo.gallery_icon.setImageResource(R.drawable.no_image_available);
                	}
                  }

	            // LayerDrawable draws index 0 first, so the lock image at index 1 appears over the
	            // thumbnail.
	            if (wikiApplication.mSDKLevel >= 4) {
                  LayerDrawable layeredDrawable = new LayerDrawable(layers);
                  holderForVideo.gallery_icon.setImageDrawable(layeredDrawable);
	            }
            
	        	
	        	// title
	        	
	        	holderForVideo.title.setText(aVideo.mTitle);
	        	
	        	// description (abstract)
	        	holderForVideo.description.setText(aVideo.mDescription);
	        	
	        	// duration
	        	if (aVideo.mDurationInSec < 60) {
	        		// Under a minute the seconds replace XX in the duration string, e.g. 45 gives
	        		// "45" there; longer videos use NiceColonedDuration.
	        		holderForVideo.duration.setText(listActivity.getString(R.string.duration).replace("XX", Integer.toString(aVideo.mDurationInSec)));
	        	}
	        	else {
		        	holderForVideo.duration.setText(Utilities.NiceColonedDuration(aVideo.mDurationInSec));
	        	}
	        	
	        	// viewcount
	        	holderForVideo.viewcount.setText(listActivity.getString(R.string.viewcount).replace("XX", Country.mNumberFormatter.format(aVideo.mViewCount)));
	        	
	        	// rating
	        	if (aVideo.mRating > 0) {
	        		// A rating of zero or less leaves the field blank.
	        		holderForVideo.rating.setText(listActivity.getString(R.string.rating).replace("XX", Country.mDecimalFormatter.format(aVideo.mRating)));
	        	}
	        	else
	        		holderForVideo.rating.setText("");
	        		
	        	// published
	        	holderForVideo.published.setText(listActivity.getString(R.string.published).replace("XX", Utilities.ConvertLongToNiceString(aVideo.mPublishedDate, "MMMMM d, yyyy")));
	        	

	        }
    	}
    	
    	return convertView;
    }


	/**
	 * Runs when a thumbnail request ends; it updates the matching video's bitmap or error flag and
	 * redraws so getView shows the result.
	 */
	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		long videoUniqueId = hrt.getRequestId();
		int imageDataLength;
		YouTubeVideo theVideo = YouTubeVideo.FindByUniquedId(mList, videoUniqueId);
		int runningState = hrt.getRunningState();
		byte[] imageData = hrt.getRawBytes();
		// A missing stream turns any state into SYSTEM_ABORTED, so it is handled as a failure
		// below.
		DataInputStream inputStream = hrt.getReturnedData();
		// no returned stream is treated as an error
		if (inputStream == null)
			runningState = HTTPRequestThread.SYSTEM_ABORTED;
		
		
		switch (	 runningState
					 ) {
					 case HTTPRequestThread.USER_CANCELLED:
					  case HTTPRequestThread.SYSTEM_ABORTED:
					  // A bitmap already present is kept; otherwise the error flag makes getView
					  // show the error image until an idle scroll resets it.
					  case HTTPRequestThread.TIMED_OUT:
						  // there is no recovery; mark the thumbnail as failed
						  // unless a bitmap is already present.
						  if (theVideo != null && theVideo.mGalleryBitmap == null)
							  theVideo.mGalleryBitmapError = true;
												  break;
	
					  case HTTPRequestThread.FINISHED_NORMALLY:
							  imageDataLength = hrt.getReturnedDataLength();
							  if (theVideo != null) {
									// A bitmap already exists, so the new data is dropped and the
									// method returns early without notifying the list.
									if (theVideo.mGalleryBitmap != null) {
										Log.e("android_wiki2_library", "onHTTPRequestDone() for YouTubeVideo id " + Long.toString(videoUniqueId) + ": mGalleryBitmap was not null! Ignoring data.");
										return;
									}
									else {
										  // Only data 5 to 80000 bytes long is decoded; e.g. a
										  // 100000-byte or 4-byte reply is marked as an error.
										  if (imageData == null) {
											  theVideo.mGalleryBitmap = null;
											  theVideo.mGalleryBitmapError = true;
											  Log.w("android_wiki2_library", "YouTubeListAdapter.onHTTPRequestDone: Video " + theVideo.mTitle  + " of size " + imageDataLength + " had null imageData.");
										  }
										  else if (imageDataLength > 80000 || imageDataLength < 5) {
											  theVideo.mGalleryBitmap = null;
											  theVideo.mGalleryBitmapError = true;
											  Log.w("android_wiki2_library", "YouTubeListAdapter.onHTTPRequestDone: Video " + theVideo.mTitle  + " of size " + imageDataLength + " is odd. Ignoring.");
										  }
										  else {
											  try {
												  // Throwable is caught so that errors such as
												  // OutOfMemoryError while decoding also mark the
												  // thumbnail as failed.
												  theVideo.mGalleryBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageDataLength, wikiApplication.mBFOptions);
											  } catch (Throwable t) {
												  theVideo.mGalleryBitmap = null;
												  theVideo.mGalleryBitmapError = true;
												  Log.e("android_wiki2_library", "Image " + Long.toString(videoUniqueId) + " threw " + t);
											  }
											  // decodeByteArray returns null rather than throwing
											  // for data it cannot decode, so that case is flagged
											  // here too.
											  if (theVideo.mGalleryBitmap == null) {
												  // the data could not be decoded
												  theVideo.mGalleryBitmapError = true;
											  }
										  }
								  }
							  }
							  else {
								  Log.e("android_wiki2_library", "onHTTPRequestDone() for YouTubeVideo id " + Long.toString(videoUniqueId) + " was null!");
							  }
							  break;
	
					  // Any other state leaves the video unchanged, but the list is still
					  // notified.
					  default:
							  break;
		}
	          	  if (mList != null)
	        		  notifyDataSetChanged();
	}

	/**
	 * Required by HTTPResultListener; progress is not shown.
	 */
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
	}

	public void onHTTPStatusMessage(HTTPRequestThread hrt, String statusMessage) {
	}

	/**
	 * Only scroll-state changes matter here, so per-scroll updates are ignored.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	/**
	 * Scrolling states only set the flag; the idle state resets visible failures for retry and
	 * redraws.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
	         
          case OnScrollListener.SCROLL_STATE_FLING:
           mActivelyScrolling = true;
           break;
         case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
           mActivelyScrolling = true;
           break;
	         case OnScrollListener.SCROLL_STATE_IDLE:
	           mActivelyScrolling = false;
	           SaveScrollPosition();
	           int start = view.getFirstVisiblePosition();
	           int end = view.getLastVisiblePosition();
	           for (int i=start; i<=end; i++) {
	        	   // Visible positions past the end of mList are skipped so get does not throw.
	        	   if (i >= mList.size())
	        		   continue;
	             YouTubeVideo aVideo = mList.get(i);
	       		if (aVideo != null  && aVideo.mGalleryBitmapError) {
	       			// Clearing both flags lets the next getView fall through to the fetch branch
	       			// for this video.
	       			aVideo.mGalleryBitmapError = false;
	       			// Fire up a retry. This should force another get into the network.
	       			aVideo.mListAdapterTriedFetching = false;
	       		}
	           }
	           // The redraw runs getView with scrolling now false, so the visible rows without
	           // thumbnails start their fetches.
	           notifyDataSetChanged();
	           break;
	         default:
	           break;
		}
	}
	

	/**
	 * Records the first visible row and its top offset; the offset is negative when that row is
	 * partly scrolled off, e.g. -30 for 30 pixels above the top.
	 */
	public void SaveScrollPosition() {
		if (mListActivity != null) {
			ListActivity la = mListActivity.get();
			if (la != null) {
				mFirstVisiblePosition = la.getListView().getFirstVisiblePosition();
				View v = la.getListView().getChildAt(0);
				mYCoordOfFirstVisibleView = (v != null) ? v.getTop() : 0;
			}
		}
	}
}
