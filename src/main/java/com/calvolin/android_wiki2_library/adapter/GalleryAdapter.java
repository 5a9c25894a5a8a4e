/*
 * Supplies a Gallery with one fixed-size image cell per entry and downloads each entry's picture
 * the first time its position is drawn. Every Image holds a status that getView reads to choose a
 * placeholder or start a request, and onHTTPRequestDone moves it forward. When a request finishes,
 * onHTTPRequestDone decodes the bytes, scales a thumbnail and calls notifyDataSetChanged so
 * getView runs again and shows the result. A failed full-size download is retried once from the
 * thumbnail URL. Positions at or past wikiApplication.mFreeLimit, when not all features are on,
 * get a dimmed picture with a lock icon layered over it. setImageURLs must run before getView,
 * because it sizes the per-position drawable cache.
 */
package com.calvolin.android_wiki2_library.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.activity.wiki_GoogleImages;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.util._WrapperForNewAPIs_Level4;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class GalleryAdapter extends BaseAdapter implements HTTPResultListener {
	/**
	 * Cleared in getView on SDK level 3 and below and never set back, so from then on every cell
	 * takes the plain setImage path.
	 */
	boolean USE_LAYERS_FOR_LOCK_ICON = true;
	
	/**
	 * Held weakly so the adapter does not keep the activity alive; getView and onHTTPRequestDone
	 * do nothing while the reference is cleared, and ReconnectToActivity swaps in a new one.
	 */
	private WeakReference<Activity> mActivity;
    private int mGalleryItemBackground;

    /**
     * Every cell is 120 by 100, and decoded pictures are scaled to 120 wide with their aspect
     * ratio kept.
     */
    final int THUMB_WIDTH = 120;
    final int THUMB_HEIGHT = 100;

    public Vector<Image> mImageList = new Vector<Image>();
    /**
     * One LayerDrawable per position, built once that position's bitmap is ready and reused on
     * later getView calls.
     */
    public LayerDrawable[] mLayerDrawables = null;
    
    public GalleryAdapter(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
        final TypedArray galleryStyle = activity.obtainStyledAttributes(R.styleable.Gallery1);
        mGalleryItemBackground = galleryStyle.getResourceId(0, 0);
        galleryStyle.recycle();
    }
    
    public void ReconnectToActivity(Activity activity)
    { mActivity = new WeakReference<Activity>(activity); }
    
    public void setImageURLs(Vector<String> full_urls, Vector<String> google_thumb_urls, Vector<String> captions) {
        
        // The list is filled only while empty, so a later call keeps the existing Image objects
        // and their load status, while the drawable cache is still reallocated.
        if (mImageList.size() == 0 && full_urls != null) {
            int num = full_urls.size();

            for (int i = 0; i < num; i++) {
                // All three vectors are read at the same index, so each must have at least as many
                // entries as full_urls.
                Image image = new Image(full_urls.get(i), google_thumb_urls.get(i), captions.get(i));
                mImageList.add(image);
            }
        }

        mLayerDrawables = new LayerDrawable[full_urls.size()];

        notifyDataSetChanged();
    }
    
    public int getCount()
    {
        if (mImageList == null) { return 0; }
        return mImageList.size();
    }
    
    public Object getItem(int position)
    {
        if (mImageList == null) { return null; }
        return mImageList.get(position);
    }
    
    public long getItemId(int position) {
        if (mImageList == null) { return Utilities.LONG_NONE; }
        return position;
    }
    
    public View getView(int position, View convertView, final ViewGroup parent) 
    {
    	if (mImageList == null)
    		return null;
    	
        final Activity activity = mActivity.get();
    	if (activity == null)
    		return null;
    	
        Image image = mImageList.get(position);

        ImageView iv = new ImageView(activity);
        iv.setLayoutParams(new Gallery.LayoutParams(THUMB_WIDTH, THUMB_HEIGHT));
        iv.setBackgroundResource(mGalleryItemBackground);

        Resources res = activity.getResources();
        
        LayerDrawable dr;
        Drawable[] layers = null;

        
		// Layered lock icons are not used on SDK level 3 and below
		if (wikiApplication.mSDKLevel <= Build.VERSION_CODES.CUPCAKE)
		{ USE_LAYERS_FOR_LOCK_ICON = false; }
		
		// Layer 0 always holds the picture or placeholder, and layer 1 holds the lock icon. For
		// example, with a free limit of 10, position 9 gets one layer and position 10 gets two.
		if (USE_LAYERS_FOR_LOCK_ICON) {
			if (wikiApplication.getsAllFeatures() || position < wikiApplication.mFreeLimit) {
				layers = new Drawable[1];
			} else {
				layers = new Drawable[2];
				layers[1] = res.getDrawable(R.drawable.locked_bottom_right);
			}
		}

		switch (image.mStatus) {
        case Image.NOT_LOADED:
            if (image.mFullURL.contains("http://")) {
                if (USE_LAYERS_FOR_LOCK_ICON)
					layers[0] = res.getDrawable(R.drawable.black_pixel);
                else
                    iv.setImageResource(R.drawable.black_pixel);

                // The status changes before the request starts. A redraw during the download then
                // falls to the default case and shows the black pixel, rather than starting a
                // second request. The position is passed as the request id so the response can
                // find its Image.
                image.mStatus = Image.LOADING_FULL;
                HTTPRequestThread.MakeHTTPCall(this, activity, image.mFullURL, "",
                                               null, false, true, 5000, position);
            } else {
                if (USE_LAYERS_FOR_LOCK_ICON)
					layers[0] = res.getDrawable(R.drawable.no_image_available);
                else
                    iv.setImageResource(R.drawable.no_image_available);
            }
            break;
            
        case Image.ERRORED_FIRST:
            Log.w("android_wiki2_library", "GalleryAdapter.getView(): full image failed, trying thumb. " + position);
            if (USE_LAYERS_FOR_LOCK_ICON)
				layers[0] = res.getDrawable(R.drawable.black_pixel);
            else
                iv.setImageResource(R.drawable.black_pixel);

            // Retries from the thumbnail URL with a 30000 timeout value instead of the 5000 used
            // for the full image. If this also fails, the status becomes ERRORED_COMPLETELY.
            image.mStatus = Image.LOADING_THUMB;
            HTTPRequestThread.MakeHTTPCall(this, activity, image.mGoogleThumbURL, "",
                                           null, false, true, 30000, position);
            break;
            
        case Image.ERRORED_COMPLETELY:
            if (USE_LAYERS_FOR_LOCK_ICON)
				layers[0] = res.getDrawable(R.drawable.error);
            else
                iv.setImageResource(R.drawable.error);
            break;

        case Image.LOADED_FULL:
		case Image.LOADED_THUMB:
			if (image.mThumbBitmap != null) {
				if (USE_LAYERS_FOR_LOCK_ICON) {
					// The cached drawable is built only once per position. Later calls reach the
					// block after the switch and reuse it.
					if (mLayerDrawables[position] == null) {
						layers[0] = _WrapperForNewAPIs_Level4.newBitmapDrawable(res, image.mThumbBitmap);
	                	
	                	// An alpha of 75 out of 255 dims pictures that sit behind the lock icon.
	                	if (!wikiApplication.getsAllFeatures()
	                		 && position >= wikiApplication.mFreeLimit)
	                		layers[0].setAlpha(75);
						
						mLayerDrawables[position] = new LayerDrawable(layers);
					}
				} else {
					iv.setImageBitmap(image.mThumbBitmap);
				}
			} else {
				if (USE_LAYERS_FOR_LOCK_ICON)
					layers[0] = res.getDrawable(R.drawable.no_image_available);
				else
					iv.setImageResource(R.drawable.no_image_available);
				
				Log.e("android_wiki2_library", "GalleryAdapter.getView(): image.mThumbBitmap was null!");
			}
			break;
            
        default:
			if (USE_LAYERS_FOR_LOCK_ICON)
				layers[0] = res.getDrawable(R.drawable.black_pixel);
			else
				iv.setImageResource(R.drawable.black_pixel);
            break;
        }

		if (USE_LAYERS_FOR_LOCK_ICON) {
			if (!wikiApplication.getsAllFeatures() && position >= wikiApplication.mFreeLimit) {
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
			}

			// Placeholder layers are wrapped fresh on each call and are not cached, so the cache
			// holds only finished pictures.
			if (mLayerDrawables[position] == null)
				dr = new LayerDrawable(layers);
			else
				dr = mLayerDrawables[position];
			
			iv.setImageDrawable(dr);
		}
		
		return iv;
    }
    
    public void onHTTPStatusMessage(HTTPRequestThread hrt, String message)
    { }
    
    public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress)
    { }
    
    public void onHTTPRequestDone(HTTPRequestThread hrt) {
    	
        final Activity activity = mActivity.get();
    	if (activity == null)
    		return;
    	
		// The request id is the position that getView passed, which ties the response to its
		// Image.
		int index = (int)hrt.getRequestId();
		if (index >= mImageList.size()) {
			Log.e("android_wiki2_library", "GalleryAdapter.onHTTPRequestDone() index out of range - " + index + ". ignoring image data");
		} else {

            Image image = mImageList.get(index);

			int runningState = hrt.getRunningState();
			byte[] rawBytes = hrt.getRawBytes();
			DataInputStream dataInputStream = hrt.getReturnedData();
			
			// no returned data is treated as a failed request
			if (dataInputStream == null)
				runningState = HTTPRequestThread.SYSTEM_ABORTED;
			
			switch (runningState) {
            case HTTPRequestThread.USER_CANCELLED:
            case HTTPRequestThread.SYSTEM_ABORTED:
            case HTTPRequestThread.TIMED_OUT:
                // A failure while loading the full image sets ERRORED_FIRST, so the next getView
                // retries with the thumbnail. A failure on the thumbnail sets ERRORED_COMPLETELY.
                // Entries that already have a bitmap are left alone.
                if (image != null && image.mBitmap == null)
                    image.mStatus = (image.mStatus == Image.LOADING_THUMB)?
						Image.ERRORED_COMPLETELY : Image.ERRORED_FIRST;
                break;
				
            case HTTPRequestThread.FINISHED_NORMALLY:
                int bytesRead = hrt.getReturnedDataLength();

				if (image != null) {
					if (image.mBitmap != null) {
						Log.w("android_wiki2_library", "onHTTPRequestDone() for image " + index + ": mBitmap was not null! Ignoring data.");
					} else {

						try {
							// For example, an 800 by 600 picture gives new_height = 600 * 120 /
							// 800 = 90, so the thumbnail is 120 by 90. The integer division rounds
							// down.
							image.mBitmap = BitmapFactory.decodeByteArray(rawBytes, 0, bytesRead, wikiApplication.mBFOptions);
							int new_height = image.mBitmap.getHeight() * THUMB_WIDTH / image.mBitmap.getWidth();
							image.mThumbBitmap = Bitmap.createScaledBitmap(image.mBitmap, THUMB_WIDTH, new_height, true);
						} catch (Throwable e) {
							rawBytes = null;
							image.mBitmap = null;
							image.mStatus = (image.mStatus == Image.LOADING_THUMB)?
								Image.ERRORED_COMPLETELY : Image.ERRORED_FIRST;
							Log.e("android_wiki2_library", "Image " + index + " threw " + e);
						}

						if (image.mBitmap != null) {
							if (image.mStatus == Image.LOADING_THUMB)
								image.mStatus = Image.LOADED_THUMB;
							else
								image.mStatus = Image.LOADED_FULL;

							// The redraw makes getView read the LOADED status and build the
							// picture layers. RefreshFields is called on the activity, which is
							// cast to wiki_GoogleImages.
							notifyDataSetChanged();

							((wiki_GoogleImages)activity).RefreshFields();
						} else if (image.mStatus == Image.LOADING_THUMB || image.mStatus == Image.LOADING_FULL) {
							// Unless the catch above has marked the failure already.
							image.mStatus = (image.mStatus == Image.LOADING_THUMB)?
								Image.ERRORED_COMPLETELY : Image.ERRORED_FIRST;
						}
					}
				} else {
					Log.e("android_wiki2_library", "onHTTPRequestDone() for image " + index + " was null!");
				}

				break;

            default:
				break;
			}

		}
    }

    public class Image {
        public Bitmap mBitmap = null;
        public Bitmap mThumbBitmap = null;

        public String mFullURL;
        public String mGoogleThumbURL;
        public String mCaption;

        /**
         * Normal order: NOT_LOADED, then LOADING_FULL, then LOADED_FULL; on failure ERRORED_FIRST,
         * then LOADING_THUMB, then LOADED_THUMB or ERRORED_COMPLETELY.
         */
        public static final int NOT_LOADED = 0;
        public static final int LOADING_FULL = 1;
        public static final int LOADED_FULL = 2;
        public static final int ERRORED_FIRST = 3;
        public static final int LOADING_THUMB = 4;
        public static final int LOADED_THUMB = 5;
        public static final int ERRORED_COMPLETELY = 6;

        public int mStatus = NOT_LOADED;

        public Image(String full_url, String google_thumb_url, String caption) {
            mFullURL = full_url;
            mGoogleThumbURL = google_thumb_url;
            mCaption = caption;
        }
	}
}
