package com.calvolin.android_wiki2_library.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.adapter.GalleryAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * Shows images for the current query: a gallery strip with a big image and caption below. The
 * image URL list is fetched once per query and kept in a per-query adapter cache on
 * wikiApplication. Non-premium users see only positions below mFreeLimit.
 */
public class wiki_GoogleImages extends _wiki_BonfireActivity implements HTTPResultListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, View.OnClickListener
{
	// HTTP Request IDs
	private static final long HTTP_RESPONSE_IMAGE_URLS = 1;
	
	GalleryAdapter mAdapter;

	public String mQueryForGoogle = null;
	public String mHardCodedData = null;
	/**
	 * Static, so it is shared by every instance of this screen and outlives recreation.
	 * SetAdapterBasedOnArticle resets it to 0 or clamps it whenever the adapter changes.
	 */
	static int mCurrentItemPosition = 0;
	
	/**
	 * Static and only ever lowered. Once onCreate sets it to 50 on SDK level 4 or below, it stays
	 * 50 for the rest of the process.
	 */
	static int NUM_IMAGES_TO_FETCH = 100;

	LinearLayout mBigImageAndCaption, mUpgradeLayout;
	Gallery mGalleryStrip;
	ImageView mBigImageView;
	TextView mImageCaption, mStatusView, mUpgradeMessage;
	HTTPRequestThread mHTTPRequestThreadForFetchingImageURLs;
	Button mStatusBarButton;
	RelativeLayout mStatusBar;

	@Override
	View [] getAllButtonsAndImageViews()
	{
		View [] ret = {mStatusBarButton};
		return ret;
	}
	
	@Override
	public int getChanceOfShowingAd() { return Ads.mChanceOfShowingAd_GoogleImages; }
	
	@Override
	String getDefaultWindowTitle()
	{
		return wikiApplication.mFanApp ? getString(R.string.app_name) : wikiApplication.getGlobalQuery();
	}
	
	@Override
	boolean callRefreshAdOnResume() 
	{ 
		return true; 
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		
		mStatusBar = (RelativeLayout)findViewById(R.id.status_bar);
		mStatusView = (TextView)findViewById(R.id.status);
		mStatusBarButton = (Button)findViewById(R.id.status_bar_button);
		mGalleryStrip = (Gallery)findViewById(R.id.gallery_strip);
		mBigImageAndCaption = (LinearLayout)findViewById(R.id.big_image_and_caption);
		mBigImageView = (ImageView)findViewById(R.id.big_image);
		mImageCaption = (TextView)findViewById(R.id.image_caption);
		mUpgradeLayout = (LinearLayout)findViewById(R.id.upgrade_layout);
		mUpgradeMessage = (TextView)findViewById(R.id.upgrade_msg);
		
		mStatusBarButton.setOnClickListener(this);
		// Hide this button until images have been loaded.
		mStatusBarButton.setVisibility(View.INVISIBLE);

		mGalleryStrip.setOnItemClickListener(this);
		mGalleryStrip.setOnItemSelectedListener(this);
		
		mUpgradeLayout.setOnClickListener(this);
		// Fetch fewer images on old SDK levels.
		if (wikiApplication.mSDKLevel <= 4)
			NUM_IMAGES_TO_FETCH = 50;
		// Must run after the SDK check so the message shows the count actually requested, 100 or
		// 50.
		mUpgradeMessage.setText(getString(R.string.upgrade_to_see_all_XX_images).replace("XX", Integer.toString(NUM_IMAGES_TO_FETCH)));

		// On first creation the fan-app query comes from the intent extras. On recreation it comes
		// from the saved bundle written in onSaveInstanceState.
		if (savedInstanceState == null)
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				mHardCodedData = extras.getString("hardCodedData");
			}
		}
		else
		{
			// We already HAVE a bundle so just restore the previous version of vars that we added
			mHardCodedData = savedInstanceState.getString("hardCodedData");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("hardCodedData", mHardCodedData);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		if (wikiApplication.getGlobalQuery() == null)
		{
			Log.e("android_wiki2_library", getLocalClassName() + ".onResume() - getGlobalQuery()==null so calling finish().");
			this.finish();
		}
		else
		{
			if (!wikiApplication.mFanApp)
				this.setTitle(wikiApplication.getGlobalQuery());
			
			SetAdapterBasedOnArticle();

			// An empty list means nothing has been fetched for this query, or a refresh cleared
			// it. A cached, filled adapter skips the network.
			if (mAdapter.mImageList.size() == 0)
			{
				// Clear the image and caption left over from a previously viewed article.
				mBigImageView.setImageBitmap(null);
				mImageCaption.setText("");
				// Hide this until the user has at least some images for an article.
				mStatusBarButton.setVisibility(View.INVISIBLE);
				FetchImageURLs();
			}
			else
			{
				// If the list isn't empty, make sure to still refresh the caption, status, etc
				RefreshFields();
			}
		}
	}
	
	// Uses the cached adapter for the current query, or creates and caches a new one.
	private void SetAdapterBasedOnArticle()
	{
		// The cache key is the hard-coded query in fan apps and the global query otherwise. The
		// same key must be used for put and get.
		mQueryForGoogle = wikiApplication.mFanApp ? mHardCodedData : wikiApplication.getGlobalQuery();
		GalleryAdapter adapterInCache = wikiApplication.mGalleryAdapters.get(mQueryForGoogle);
		if (adapterInCache == null)
		{
			mGalleryStrip.setAdapter(mAdapter = new GalleryAdapter(this));
			adapterInCache = mAdapter;
			wikiApplication.mGalleryAdapters.put(mQueryForGoogle, adapterInCache);
			
			// Since this is a new article (for which we have no info) set the image to 0
			mCurrentItemPosition = 0;
		}
		else
		{
			// Set the new adapter.
			mAdapter = adapterInCache;
			mGalleryStrip.setAdapter(adapterInCache);
			mAdapter.ReconnectToActivity(this);
			// The position may come from another article with more images.
			if (mCurrentItemPosition >= mAdapter.mImageList.size())
				mCurrentItemPosition = 0;
		}
	}

	private void FetchImageURLs()
	{
		// Allows at most one URL fetch in flight. A new request starts only if none exists or the
		// last one is no longer RUNNING.
		if (mHTTPRequestThreadForFetchingImageURLs == null || mHTTPRequestThreadForFetchingImageURLs.getRunningState()!=HTTPRequestThread.RUNNING)
		{
			// With the default 100 images and the query "New York", the parameters are
			// "Command=Wiki2_GetGoogleImageURLs&num=100&q=New+York".
			mHTTPRequestThreadForFetchingImageURLs = HTTPRequestThread.MakeHTTPCall(this, this, 
					"http://images-service.example/es/s/Ctrl?", 
					"Command=Wiki2_GetGoogleImageURLs&num=" + NUM_IMAGES_TO_FETCH + "&q="+URLEncoder.encode(mQueryForGoogle) + (wikiApplication.mFanApp ? "&usecache=1" : ""), // Fan apps first hit the cache.
					null, true, false, 45000, HTTP_RESPONSE_IMAGE_URLS);
		}
		wikiApplication.mGoogleAnalyticsTracker.dispatch();
	}
	
	public void SetBigImage(int position)
	{
		// Stored before the checks, so the share button, Save Image and RefreshFields act on this
		// position.
		mCurrentItemPosition = position;
		
		// if my adapter hasn't loaded any images yet, then just set the caption to "" and hide the
		// share button.
		if (mAdapter == null || mAdapter.mImageList.size() == 0)
		{
			mImageCaption.setText("");
			mStatusBarButton.setVisibility(View.INVISIBLE);
		}
		// Otherwise there is at least one image.
		else
		{
			// Show the share button
			if (mStatusBarButton.getVisibility() == View.INVISIBLE)
				mStatusBarButton.setVisibility(View.VISIBLE);
			
			// If not premium, and this is an image they cannot see, then hide the big layout view.
			if (!wikiApplication.getsAllFeatures() && position >= wikiApplication.mFreeLimit)
			{
				if (mBigImageAndCaption.getVisibility() == View.VISIBLE)
				{
					mBigImageAndCaption.setVisibility(View.INVISIBLE);
				}
			}
			// otherwise if this IS a premium user OR this is an image position that they ARE allowed to see, then
			// show it.
			else
			{
				// Get the bitmap for this position and show it.
				GalleryAdapter.Image image = mAdapter.mImageList.get(position);
				if (image != null)
				{
					mBigImageView.setImageBitmap(image.mBitmap);
				}
	
				// Statuses 2 and 5 show the caption, 6 shows an error.
				GalleryAdapter.Image img = mAdapter.mImageList.get(mCurrentItemPosition);
				if (img.mStatus == GalleryAdapter.Image.LOADED_FULL || img.mStatus==GalleryAdapter.Image.LOADED_THUMB)
				{
					mImageCaption.setText(img.mCaption);
				}
				else if (img.mStatus == GalleryAdapter.Image.ERRORED_COMPLETELY)
					mImageCaption.setText(R.string.error);
				else
					mImageCaption.setText("");
				
				// Now that the caption has been set properly, make sure its showing
				if (mBigImageAndCaption.getVisibility() == View.INVISIBLE)
				{
					mBigImageAndCaption.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	public void RefreshFields()
	{
		// Set their locations
		mGalleryStrip.setSelection(mCurrentItemPosition);

		SetBigImage(mCurrentItemPosition);

		if (mAdapter != null)
		{
			// Show the total number of fetched image URLs.
			String XX_images = getString(R.string.XX_images_total);
			XX_images = XX_images.replace("XX", Country.mNumberFormatter.format(mAdapter.mImageList.size()));
			mStatusView.setText(XX_images);
		}
	}

	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) 
	{
		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();
		
		// If we never get any data, then treat it as a connection error.
		if (dis == null)
			runningState = HTTPRequestThread.SYSTEM_ABORTED;

		if (hrt.getRequestId() == HTTP_RESPONSE_IMAGE_URLS)
		{
			switch (runningState) 
			{
				case HTTPRequestThread.FINISHED_NORMALLY:
				{
					// Received image URLs so put them into our gallery adapter
					if (mAdapter != null)
					{
						try
						{
							// 0 = success.
							byte status = dis.readByte();
							if (status == Utilities.OK)
							{
								int num_images = dis.readInt();
								
								if (num_images > 0)
								{
									// The count is capped only for preallocation. If the server
									// reports 250, the vectors start at 100 and grow, and all 250
									// triples are still read.
									int initialCapacity = Math.min(num_images, NUM_IMAGES_TO_FETCH);
									Vector<String> imageList = new Vector<String>(initialCapacity);
									Vector<String> thumbsList = new Vector<String>(initialCapacity);
									Vector<String> captionsList = new Vector<String>(initialCapacity);
									for (int i=0; i<num_images; i++)
									{
										imageList.add(dis.readUTF());
										thumbsList.add(dis.readUTF());
										captionsList.add(dis.readUTF());
									}
									// The adapter is updated only after every triple has been
									// read. A stream that ends early throws in the loop and leaves
									// the adapter untouched.
									mAdapter.setImageURLs(imageList, thumbsList, captionsList);
									RefreshFields();
								}
								else
								{
									Toast.makeText(this, "No images found", Toast.LENGTH_LONG).show();
								}
							}
							// status of 9 means that there was an error
							else if (status == Utilities.GENERIC_CUSTOM_ERROR)
							{
								String err_title = dis.readUTF();
								String err_body = dis.readUTF();
								Toast.makeText(this, err_title + ": " + err_body, Toast.LENGTH_LONG).show();
							}
							else
							{
								Toast.makeText(this, "Unknown error " + status, Toast.LENGTH_LONG).show();
							}
						}
						catch (IOException e)
						{
							// A truncated stream surfaces here as an EOFException, an IOException,
							// and is shown as a toast.
							Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
			}
		}
	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) 
	{
		mStatusView.setText(message);
	}

	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) 
	{
		if (hrt.getRequestId() == HTTP_RESPONSE_IMAGE_URLS)
		{
			// Make the window title fill in partially based on our progress.
			setProgress(progress*100);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		SetBigImage(position);
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		SetBigImage(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) { }

	@Override
	public void onClick(View v) 
	{
		// Post on facebook - instantly.
		if (v == mStatusBarButton)
		{
			// Relies on the button being visible only while the list has images. SetBigImage hides
			// it when the list is empty.
			wikiApplication.mFB_Main.SaveImageAndShareInstantly(this, 
					mQueryForGoogle, 
					mAdapter.mImageList.get(mCurrentItemPosition).mFullURL,
					mAdapter.mImageList.get(mCurrentItemPosition).mGoogleThumbURL,true);
		}
		
		// Start the upgrade purchase flow.
		if (v == mUpgradeLayout)
		{
			// Only starts a purchase while the big image is hidden, that is, while a locked
			// position is selected.
			if (mBigImageAndCaption.getVisibility() == View.INVISIBLE)
			{
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "Started upgrade flow in Images tab", wikiApplication.mPackageName, wikiApplication.mCurrentWikiLanguage);
				wikiApplication.mWikiBilling.BeginPurchaseFlow(this);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null)
		{
			data.getExtras();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.googleimages, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_save_image)
		{
			if (mAdapter == null || mAdapter.mImageList.size() == 0)
			{
				return super.onOptionsItemSelected(item);
			}
			else
			{
				// If they've done a purchased then let them use this feature
				if (wikiApplication.getsAllFeatures())
				{
					saveImageToPhone();					
				}
				// Otherwise, let them start the billing flow to enable all features.
				else
				{
					Toast.makeText(this, getString(R.string.upgrade_to_enable_feature), Toast.LENGTH_LONG).show();
					wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "Clicked Save Image to start billing flow", Country.mCountryCode, wikiApplication.mCurrentWikiLanguage);
					wikiApplication.mWikiBilling.BeginPurchaseFlow(this);
				}
			}
		}
		else if (item.getItemId() == R.id.menu_refresh)
		{
			// Remove all old images so that they are fetched again.
			mAdapter.mImageList.clear();
			onResume();
		}
		else
		{
			wikiApplication.HandleGlobalMenuOptions(this, item);
		}
		
		// Every branch ends here, including the menu_save_image cases.
		return super.onOptionsItemSelected(item);
	}
	
	private void saveImageToPhone()
	{
		if (mAdapter != null && mAdapter.mImageList.size() != 0)
		{
			GalleryAdapter.Image image = mAdapter.mImageList.get(mCurrentItemPosition);
			if (image != null)
			{
				try
				{
					// Saves the decoded bitmap with no title or description. Any failure is
					// reported as a toast, a log entry and an analytics event.
					MediaStore.Images.Media.insertImage(getContentResolver(), image.mBitmap, null, null);
	
					//notify on android to rescan the sdcard because we just saved an image in it; from 4.4 on
					//that broadcast is the system's alone, and the insert above is enough.
					if (wikiApplication.mSDKLevel < 19)
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
	
					Toast.makeText(this, getString(R.string.image_saved_to_gallery), Toast.LENGTH_SHORT).show();
					wikiApplication.mGoogleAnalyticsTracker.trackEvent("wiki_GoogleImages","wiki_GoogleImages - Save image", mQueryForGoogle , 0);
				}
				catch (Exception e)
				{
					Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
					Log.e("android_wiki2_library", e.toString());
					wikiApplication.mGoogleAnalyticsTracker.trackEvent("Error","wiki_GoogleImages - Save image", e.toString(), 0);
				}
			}
		}
	}
}
