/*
 * Runs at most one current-location request at a time, tracked through static fields shared by
 * both classes. startCurrentLocationSeeker rejects a request unless mCurrentMode is idle, starts a
 * MyLocation lookup and may show a cancelable dialog. MyLocation later calls
 * LocationResultHandler.gotLocation, which stores the coordinates in wikiApplication.mLatLon, acts
 * according to the mode, then closes the dialog and returns the mode to idle. The dialog's cancel
 * button resets the mode early and marks the handler so its late result skips that cleanup.
 */
package com.calvolin.android_wiki2_library.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.activity.wiki_NearMe;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

public class WikiLocation {

	// MODES FOR CURRENT LOCATION SEEKER
	public final static int MODE_JUST_STARTING_UP = 0 ;
	public final static int MODE_NEARME_ASKED_FOR_REFRESH = 1 ;

	public static boolean mNoProvidersAvailable = false ;
	
	/**
	 * Utilities.INT_NONE marks the idle state. Any other value means a request is in progress.
	 */
	public static int mCurrentMode = Utilities.INT_NONE ;
	public static AlertDialog mAlertDialog = null ;
	static String mLocationNote = null ;
	
	static wiki_NearMe nmActivity = null ;
	

	
	
		// Fire up the process for determining current location
		public static void startCurrentLocationSeeker (final Activity activity, int mode, boolean showAlertDialog) {
			
			// The mode is reset in three places: the no-provider branch below, the dialog's cancel
			// button and the end of gotLocation.
			if (mCurrentMode != Utilities.INT_NONE) {
				//possible current in progress, reject request
				return ;
			}
			
			// We are not presently busy, accept the request !
			
			
			mCurrentMode = mode ;
			
			
			
			LocationResultHandler locationResult = new LocationResultHandler(activity) ;

			
			MyLocation myLocation = new MyLocation();                          
			
			// Network only, GPS excluded, so MyLocation's fallback timer uses its 5000 ms delay
			// rather than 20000 ms.
			mNoProvidersAvailable = !myLocation.getLocation(activity, locationResult, true, false) ;
			// Then no lookup runs and nothing calls back: back to idle, with no dialog to wait on.
			if (mNoProvidersAvailable) {
				mCurrentMode = Utilities.INT_NONE ;
				return ;
			}
			
			
			if (showAlertDialog) {
				
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.determining_location)
			.setCancelable(true)
			.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							
							// Returns to idle so a new request can start. The running lookup still
							// calls gotLocation later. That result then only updates mLatLon.
							locationResult.mCancelled = true ;
							mCurrentMode = Utilities.INT_NONE ;
							mAlertDialog = null ;
							
							dialog.cancel();
						} } ) ;
			mAlertDialog = builder.create();
			
			mAlertDialog.show() ;
			
			}

			

		}

	
	
	
	
	public static class LocationResultHandler extends MyLocation.LocationResult {
	    
		Activity mActivity ;
		/**
		 * Set only by this request's dialog cancel button; the dialog may already belong to a
		 * newer request by the time the result arrives.
		 */
		boolean mCancelled = false ;
		
	    public LocationResultHandler(Activity activity) {
	    	super () ;
	    	
	    	mActivity = activity ;
	    }
		
	    /**
	     * May run on MyLocation's timer thread rather than the UI thread, so every toast and UI
	     * call below goes through runOnUiThread.
	     */
	    public void gotLocation(Location loc, String note) {

	    	
	    	
	    	mLocationNote = note ;
	    	
	    	if (wikiApplication.mDebugGPS) {
				mActivity.runOnUiThread(new Runnable() {
	    			public void run() {
	    				Toast.makeText(mActivity, mLocationNote, Toast.LENGTH_SHORT).show() ;
	    			}
			    });
	    	}
	    	
	    	
	        if (loc != null) {
	            // A new [latitude, longitude] array replaces the old one; a null location leaves
	            // the previous coordinates in place.
	            wikiApplication.mLatLon = new double[2] ;
	            wikiApplication.mLatLon[0] = loc.getLatitude() ;
	            wikiApplication.mLatLon[1] = loc.getLongitude() ;
	            
		    	if (wikiApplication.mDebugGPS) {
					mActivity.runOnUiThread(new Runnable() {
		    			public void run() {
		    				Toast.makeText(mActivity, "LocationResultHandler.gotLocation(): Lat: " + Country.mDecimalFormatter.format(wikiApplication.mLatLon[0]) + " Lon: " + Country.mDecimalFormatter.format(wikiApplication.mLatLon[1]), Toast.LENGTH_SHORT ).show() ;
		    			}
				    });
		    	}
	            
	        } else {

		    	if (wikiApplication.mDebugGPS) {
					mActivity.runOnUiThread(new Runnable() {
		    			public void run() {
		    				Toast.makeText(mActivity, "LocationResultHandler.gotLocation(): No location returned", Toast.LENGTH_SHORT).show() ;
		    			}
				    });
		    	}

	        }
	        
	        
	        
	        // A cancelled request's mode and dialog are no longer its own.
	        if (mCancelled)
	        	return ;
	        
	        // Only the refresh mode has extra work here; MODE_JUST_STARTING_UP just reaches the
	        // cleanup below.
	        switch (mCurrentMode) {
	        
				case MODE_NEARME_ASKED_FOR_REFRESH:

					if (loc == null) {
						mActivity.runOnUiThread(new Runnable() {
			    			public void run() {
								Toast.makeText(mActivity, R.string.location_could_not_be_determined, Toast.LENGTH_LONG).show() ;
			    			}
					    });
					}
					else {
						
						// Refresh requests must come from a wiki_NearMe activity, otherwise this
						// cast throws.
						nmActivity = (wiki_NearMe) mActivity ;
						
						// While the dialog is showing it holds window focus, so losing focus alone
						// does not skip the call; without a dialog, an unfocused screen skips the
						// HTTP call and toast.
						if (nmActivity.hasWindowFocus() == false) {
							if (mAlertDialog == null) {
								break ;
							}
						}
						
						wikiApplication.mZipCode = null ;
						mActivity.runOnUiThread(new Runnable() {
			    			public final void run() {
								nmActivity.MakeHttpCall();
			    			}
					    });
						
						mActivity.runOnUiThread(new Runnable() {
			    			public final void run() {
			    				Toast.makeText (mActivity, R.string.location_found, Toast.LENGTH_SHORT).show() ;
			    			}
					    });
					}
					
					break ;
			}	
	        
	        // Reached after every break, including the unfocused skip and the null-location case,
	        // so each uncancelled result frees the seeker.
	        if (mAlertDialog != null) {
	        	mAlertDialog.cancel() ;
	        }
	        
	        mAlertDialog = null ;
	        mCurrentMode = Utilities.INT_NONE ;
	    }
	}
	
	
	
	
}
