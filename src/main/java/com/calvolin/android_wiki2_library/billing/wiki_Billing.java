/*
 * Runs the app's upgrade purchase through one of two paths: Market in-app billing through
 * BillingService and a PurchaseObserver, or a carrier direct-bill request to the app's billing
 * server through HTTPRequestThread. BeginPurchaseFlow picks the carrier path when CanUpgradeViaATT
 * holds and no carrier attempt has failed yet; otherwise it uses the Market path when
 * CanUpgradeViaMarket holds. Market results arrive asynchronously in WikiPurchaseObserver, and
 * server results arrive in onHTTPRequestDone, routed by request id. Upgrade state lives in static
 * fields of wikiApplication, and the held activity is reached through a weak reference that each
 * callback checks for null.
 */
package com.calvolin.android_wiki2_library.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Handles upgrading via Android Market in-app billing or via AT&T direct billing.
 */
public class wiki_Billing implements HTTPResultListener{
	private static final String TAG = "wiki_Billing";
	/**
	 * Receives the Market callbacks; it is registered with ResponseHandler in the constructor and
	 * through RegisterObserver, and removed through UnRegisterObserver.
	 */
	private WikiPurchaseObserver mWikiPurchaseObserver;
    private Handler mHandler;
    private BillingService mBillingService;
    private static final String SHARED_PREFS_RESTORED_TRANSACTIONS_KEY = "onRestoreTransactionsResponse";
    
    /**
     * Set only by onBillingSupported. CanUpgradeViaMarket reads it through
     * wikiApplication.mWikiBilling, so it stays false until the Market answers the support check.
     */
    public boolean mMarketBillingEnabled = false; //default to false
    /**
     * Weak so this object does not keep the activity alive; every callback that needs it calls
     * get() and stops when the result is null.
     */
    private WeakReference<Activity> mActivity;
    
    /**
     * Sent as the "a" query parameter: grant when the user confirms an upgrade, conclude when the
     * user cancels one.
     */
    public static int ACTION_ISSUED_GRANT 		= 1;
    public static int ACTION_ISSUED_CONCLUDE 	= 2;
    
    /**
     * Passed to MakeHTTPCall as the request id and read back with getRequestId, so
     * onHTTPRequestDone can tell a purchase reply from a conclude reply.
     */
    private static final int HTTP_RESPONSE_ATT_DIRECT_BILL_PURCHASE 		= 0;
    private static final int HTTP_RESPONSE_ATT_DIRECT_BILL_CONCLUDE 		= 1;
    HTTPRequestThread mHTTPRequestThread;
    
    /**
     * Set after a carrier attempt fails so the retry in BeginPurchaseFlow skips the carrier
     * branch. The shown code only ever sets it to true, so it holds for the life of this object.
     */
    private boolean mATTUpgradeFailedOnceAlready = false;
    
    public static long SPECIAL_ITEM_ID_FOR_UPGRADE = -1234;
    
    /**
     * The activity passed here is later cast to wiki_MainMenu in onBillingSupported, so that
     * callback expects this type.
     */
    public wiki_Billing(Activity activity){    	
    	mActivity = new WeakReference<Activity>(activity);
    	
    	// The Handler allows us to update the UI from the main thread.
        mHandler = new Handler();
        // The observer is built with the same Handler, so Market callbacks that go through it run
        // on the thread that created this object.
        mWikiPurchaseObserver = new WikiPurchaseObserver(activity, mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(activity);
        
        // Check if billing is supported.
        ResponseHandler.register(mWikiPurchaseObserver);
        // The returned value is only logged. mMarketBillingEnabled is set later by
        // onBillingSupported, not from this result.
        boolean result = mBillingService.checkBillingSupported();
        
        //log to google analytics
        wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "wiki_Billing: result = " + result, Country.mCountryCode, wikiApplication.mSDKLevel);
    }
    
    public void RegisterObserver(){
    	ResponseHandler.register(mWikiPurchaseObserver);
    }
    
    public void UnRegisterObserver(){
    	ResponseHandler.unregister(mWikiPurchaseObserver);
    }
    
    /**
     * Returns without a dialog if the app is already upgraded by either path. If neither
     * CanUpgradeViaATT nor CanUpgradeViaMarket holds, the method does nothing.
     */
    public void BeginPurchaseFlow(Activity activity){   		
    	//quick sanity check... shouldn't happen because of checks outside, but just to make sure.
    	if(wikiApplication.mUpgraded || wikiApplication.mUpgradedViaATT){
    		Log.e(TAG, "wikiBilling.BeingPurchaseFlow(): not going to show purchase flow because already upgraded!");
    		return;
    	}
    	
    	//show purchase flow (either via market, or ATT direct pay)
    	if(CanUpgradeViaATT() && !mATTUpgradeFailedOnceAlready){
        	// Formats the monthly price, held in cents. For example, 499 gives decimal 4 and
        	// fractional 99, so "$4.99"; 105 gives 1 and 5, padded to "$1.05"; 50 stays as
        	// "50cents".
        	String MRCString;
        	if(wikiApplication.mMRC >= 100){
        		int decimal = wikiApplication.mMRC/100;
        		int fractional = wikiApplication.mMRC%100;
        		MRCString = "$" + decimal + "." + (fractional < 10?"0":"") + fractional;
    		}else{
    			MRCString = Integer.toString(wikiApplication.mMRC) + "cents";
    		}
        	
        	// The string resource holds the placeholder "XX", which is replaced with the formatted
        	// price for the dialog title.
        	String pleaseUpgradeStr = activity.getString(R.string.upgrade_for_only_XX_month);
        	pleaseUpgradeStr = pleaseUpgradeStr.replace("XX", MRCString);

        	// custom dialog
        	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        	builder.setTitle(pleaseUpgradeStr);
        	builder.setMessage(R.string.upgrade_description2)
        	       .setCancelable(false)
        	       .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
        	           // Confirming sends the grant request with the current price. The reply
        	           // comes back to onHTTPRequestDone under
        	           // HTTP_RESPONSE_ATT_DIRECT_BILL_PURCHASE.
        	           public void onClick(DialogInterface dialog, int id) {
        	        	   mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(
        	        			   wiki_Billing.this,
        	        			   activity,
        	        			   "http://wm2.billing-server.example/es/s/Ctrl?",
        	        			   "Command=ATTDirectBill&a="+ACTION_ISSUED_GRANT+"&buyType=MRC&price=" + wikiApplication.mMRC, 
        	        			   null, true, false, 45000, HTTP_RESPONSE_ATT_DIRECT_BILL_PURCHASE);
        	           }
        	       })
        	       .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	                dialog.cancel();
        	           }
        	       });
        	AlertDialog alert = builder.create();
	        alert.show();
        	
        }else if(CanUpgradeViaMarket()){        	
        	// Starts a Market purchase of the item "upgrade_001"; the result arrives later through
        	// the observer callbacks.
        	mBillingService.requestPurchase("upgrade_001", null); //normal upgrade
        	
        }
    }
    
    //asks the server to conclude an AT&T direct bill upgrade
    public void BeginDowngradeFlow(Activity activity){
    	//quick sanity check... shouldn't happen because of checks outside, but just to make sure.
    	if(!wikiApplication.mUpgradedViaATT){
    		// Only a carrier upgrade is undone here. Market cancellations and refunds reach
    		// onPurchaseStateChange instead.
    		Log.e(TAG, "wikiBilling.BeginDowngradeFlow(): not going to show downgrade flow because not even upgraded!");
    		return;
    	}
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setMessage(R.string.cancel_upgrade_description)
    	       .setCancelable(false)
    	       .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   // Sends the conclude request; its reply is handled under
    	        	   // HTTP_RESPONSE_ATT_DIRECT_BILL_CONCLUDE.
    	        	   mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(
    	        			   wiki_Billing.this,
    	        			   activity,
    	        			   "http://wm2.billing-server.example/es/s/Ctrl?",
    	        			   "Command=ATTDirectBill&a="+ACTION_ISSUED_CONCLUDE+"&buyType=MRC&price=" + wikiApplication.mMRC, 
    	        			   null, true, false, 45000, HTTP_RESPONSE_ATT_DIRECT_BILL_CONCLUDE);
    	           }
    	       })
    	       .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	AlertDialog alert = builder.create();
        alert.show();
    }
    
    public void UnbindFromService(){
        mBillingService.unbind();
    }
    
    /**
     * Asks the Market to resend past purchases once per activity preferences. The flag is written
     * only when onRestoreTransactionsResponse gets RESULT_OK, so a failed restore is tried again
     * the next time billing is reported supported.
     */
    private void restoreDatabase() {
    	Activity a = mActivity.get();
    	if(a == null){
    		Log.e(TAG, "restoreDatabase(): a = " + a);
    		return;
    	}
        
        SharedPreferences prefs = a.getPreferences(Context.MODE_PRIVATE);
        boolean restored = prefs.getBoolean(SHARED_PREFS_RESTORED_TRANSACTIONS_KEY, false);
        if (!restored) {
        	mBillingService.restoreTransactions();
        }
    }
    
    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that we can update the UI.
     */
    private class WikiPurchaseObserver extends PurchaseObserver {
        public WikiPurchaseObserver(Activity activity, Handler handler) {
            super(activity, handler);
        }
        
        @Override
        public void onBillingSupported(boolean supported) {
            // Restore is requested before the flag is set, so purchases replayed by the Market
            // still reach onPurchaseStateChange whatever the flag says.
            if (supported) {
            	restoreDatabase();
            	mMarketBillingEnabled = true;
            	
            	//log to google analytics
            	wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onBillingSupported - true", Country.mCountryCode, wikiApplication.mSDKLevel);
            }else{
            	mMarketBillingEnabled = false;
            	
            	//log to google analytics
            	wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onBillingSupported - false", Country.mCountryCode, wikiApplication.mSDKLevel);
            }
            
            //update upgrade button if billing works
            wiki_MainMenu mainMenu = (wiki_MainMenu)mActivity.get();
            if(mainMenu == null){
            	Log.e(TAG, "onBillingSupported(): a = " + mainMenu);
            	return;
            }
            // The flag is already updated above, so the menu refresh sees the new billing state.
            mainMenu.changeMainMenuButtonsBasedOnBilling();
        }

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,	String developerPayload) {
			Activity a = (Activity)mActivity.get();
			if(a == null){
				Log.e(TAG, "onPurchaseStateChange(): a = " + a);
				return;
			}
			
			// PURCHASED saves an upgrade; CANCELED and REFUNDED both save a downgrade. Any other
			// state saves nothing, but still runs the refresh below.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
	        	((wikiApplication)a.getApplication()).SaveUserUpgrade(false); //save user upgrade
	        	//log to google analytics
            	wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onPurchaseStateChange - PURCHASED", Country.mCountryCode, wikiApplication.mSDKLevel);
	        } else if (purchaseState == Consts.PurchaseState.CANCELED) {
	        	((wikiApplication)a.getApplication()).SaveUserDowngrade(false); //save user downgrade
	        	//log to google analytics
            	wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onPurchaseStateChange - CANCELED", Country.mCountryCode, wikiApplication.mSDKLevel);
	        } else if (purchaseState == Consts.PurchaseState.REFUNDED) {
	        	((wikiApplication)a.getApplication()).SaveUserDowngrade(false); //downgrade
	        	//log to google analytics
            	wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onPurchaseStateChange - REFUNDED", Country.mCountryCode, wikiApplication.mSDKLevel);
	        }
			
			//update menu tabs
			wikiApplication.mFanAppTabs = null;
        	wikiApplication.UserChangedSettings(a);
        	wikiApplication.JumpToMainMenu(a);
		}

		/**
	     * Called when Android Market responds to a purchase request.
	     */
	    @Override
	    public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
	        Consts.ResponseCode responseCode) {
	        // Only logs the outcome. The actual upgrade is saved when onPurchaseStateChange
	        // reports PURCHASED.
	        if (responseCode == Consts.ResponseCode.RESULT_OK) {
	        	//log to google analytics
            	wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onRequestPurchaseResponse - RESULT_OK", Country.mCountryCode, wikiApplication.mSDKLevel);
	        } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
	        	//log to google analytics
            	wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onRequestPurchaseResponse - RESULT_USER_CANCELED", Country.mCountryCode, wikiApplication.mSDKLevel);
	        } else {
	        	//log to google analytics
            	wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onRequestPurchaseResponse - " + responseCode, Country.mCountryCode, wikiApplication.mSDKLevel);
	        }
	    }

	    /**
	     * Called when the UI is restoring the state of previous purchase
	     * requests.
	     */
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			// Only RESULT_OK marks the restore as done. Any other code leaves the flag unset so
			// restoreDatabase tries again.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
	            // Update the shared preferences so that we don't perform
	        	//log to google analytics
            	wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onRestoreTransactionsResponse - RESULT_OK", Country.mCountryCode, wikiApplication.mSDKLevel);
	            
	            // a RestoreTransactions request next time the application
	            // starts up.
	        	Activity a = (Activity)mActivity.get();
	        	if(a == null){
	        		Log.e(TAG, "onRestoreTransactionsResponse(): a = " + a);
	        		return;
	        	}
	            SharedPreferences prefs = a.getPreferences(Context.MODE_PRIVATE);
	            SharedPreferences.Editor edit = prefs.edit();
	            edit.putBoolean(SHARED_PREFS_RESTORED_TRANSACTIONS_KEY, true);
	            // commit writes synchronously, so the flag is stored before the callback returns.
	            edit.commit();
	        } else {
	        	//log to google analytics
            	wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "onRestoreTransactionsResponse - " + responseCode, Country.mCountryCode, wikiApplication.mSDKLevel);
	        }
		}
    }
    
	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread requestThread,
			int progress) {
	}

	@Override
	public void onHTTPRequestDone(HTTPRequestThread requestThread) {
		// If the activity is gone, the reply is dropped without feedback.
		Activity a = (Activity)mActivity.get();
    	if(a == null){
    		return;
    	}
    	
	  	DataInputStream dataInputStream = requestThread.getReturnedData();
	  	int runningState = requestThread.getRunningState();
	  	//no data returned: handle like a request that did not complete
	  	if(dataInputStream == null)
	  		runningState = 2;
	  	// Chooses the handling branch by the id given to MakeHTTPCall, not by the content of the
	  	// reply.
	  	long http_response_type = requestThread.getRequestId();
    	
	  	if(http_response_type == HTTP_RESPONSE_ATT_DIRECT_BILL_PURCHASE){
			  switch (runningState) {
			  	//states 1-3: the request did not complete
			  	case 1:
				case 2:
				case 3:
					// With the flag set, the carrier branch in BeginPurchaseFlow is skipped, so
					// the call either starts a Market purchase or does nothing, and never sends
					// this request again.
					mATTUpgradeFailedOnceAlready = true; //this promises infinite loop not to happen
					BeginPurchaseFlow(a);
					break;
					
			  	// Only this state reads the reply. Its first byte is a status code, and any
			  	// further data is left in the stream for the error reader.
			  	case 4: {
			  		try {
						byte attAction = dataInputStream.readByte();
			         	final int ATTDirectBillStatus_Success 		= 0;
			         	final int ATTDirectBillStatus_InvalidStore 	= 9;
						switch(attAction){
			         		case ATTDirectBillStatus_Success: {
			         			// The shown code saves no upgrade here; it shows a message, clears
			         			// the tabs and refreshes settings before returning to the main
			         			// menu.
			         			Toast.makeText(a, a.getString(R.string.upgrade_succeeded), Toast.LENGTH_SHORT).show();
					         	
								wikiApplication.mFanAppTabs = null;
					        	wikiApplication.UserChangedSettings(a);
					        	wikiApplication.JumpToMainMenu(a);	    				
								break;
			         		}case ATTDirectBillStatus_InvalidStore: {
				         		((wikiApplication)a.getApplication()).ReadAndToastGenericErrorStatus(a, dataInputStream);
				         		mATTUpgradeFailedOnceAlready = true; //this promises infinite loop not to happen
				         		BeginPurchaseFlow(a);
								break;
			         		}default:
			         			Toast.makeText(a, "Failed with status=" + attAction, Toast.LENGTH_LONG).show();
		            			break;
			         	}//end switch(attAction)
				  	}catch (IOException e1) {
						// Raised, for example, when the stream ends before the status byte can be
						// read; the exception text is shown as is.
						Toast.makeText(a, e1.toString(), Toast.LENGTH_LONG).show();
				  	}
			  	}//end case 4
			  }//end switch (runningState)
	  	}else if(http_response_type == HTTP_RESPONSE_ATT_DIRECT_BILL_CONCLUDE){
	  		switch (runningState) {
	  			//states 1-3: the request did not complete
	  			case 1:
				case 2:
				case 3:
					// A failed conclude only reports the failure; no retry or fallback follows.
					Toast.makeText(a, a.getString(R.string.cancel_upgrade_failed), Toast.LENGTH_LONG).show();
					break;
					
			  	case 4: {
			  		try {
						byte attAction = dataInputStream.readByte();
			         	final int ATTDirectBillStatus_Success 		= 0;
			         	final int ATTDirectBillStatus_InvalidStore 	= 9;
						switch(attAction){
			         		case ATTDirectBillStatus_Success: {
			         			Toast.makeText(a, a.getString(R.string.cancel_upgrade_succeeded), Toast.LENGTH_SHORT).show();
					         	
								wikiApplication.mFanAppTabs = null;
					        	wikiApplication.UserChangedSettings(a);
					        	wikiApplication.JumpToMainMenu(a);						
								break;
			         		}case ATTDirectBillStatus_InvalidStore: {
				         		((wikiApplication)a.getApplication()).ReadAndToastGenericErrorStatus(a, dataInputStream);
								break;
			         		}default:
			         			Toast.makeText(a, "Failed with status=" + attAction, Toast.LENGTH_LONG).show();
		            			break;
			         	}//end switch(attAction)
				  	}catch (IOException e1) {
						Toast.makeText(a, e1.toString(), Toast.LENGTH_LONG).show();
				  	}
			  	}//end case 4
	  		}//end switch (runningState)
	  	}//end if(http_response_type == HTTP_RESPONSE_ATT_DIRECT_BILL_CONCLUDE)
	  	
	}//end onHTTPRequestDone

	/**
	 * Status messages from the request thread are ignored.
	 */
	@Override
	public void onHTTPStatusMessage(HTTPRequestThread requestThread,
			String statusMessage) {
	}
	
	/**
	 * All conditions must hold: not upgraded by either path, not the pro build, billing enabled by
	 * the server, the carrier code equal to 137, and a billing instance whose Market support check
	 * succeeded.
	 */
	public static boolean CanUpgradeViaMarket(){
    	return !wikiApplication.mUpgraded && 
    		!wikiApplication.mUpgradedViaATT && 
    		!wikiApplication.mProSKU &&
    		wikiApplication.mServerEnabledInAppBilling && 
    		wikiApplication.mCarrier == 137 &&
    		wikiApplication.mWikiBilling != null && 
    		wikiApplication.mWikiBilling.mMarketBillingEnabled;
    }
	
	/**
	 * Shares the first four conditions with CanUpgradeViaMarket, but needs a phone number from
	 * getPhoneNumberIfATT in place of the carrier code and Market checks.
	 */
	public static boolean CanUpgradeViaATT(){
    	return !wikiApplication.mUpgraded && 
    		!wikiApplication.mUpgradedViaATT && 
    		!wikiApplication.mProSKU &&
    		wikiApplication.mServerEnabledInAppBilling && 
    		getPhoneNumberIfATT() != null;
    }
	
    /**
     * Returns the line number only when the country code is "US" and at least one of the four
     * operator checks matches. Otherwise it returns null, and it can also be null if the line
     * number itself is unavailable.
     */
    public static String getPhoneNumberIfATT(){
		String phoneNumberIfATT = null; //null = not att
		
		if(Country.mCountryCode != null && Country.mCountryCode.equals("US")){
			TelephonyManager tm = (TelephonyManager) wikiApplication.mContext.getSystemService(Context.TELEPHONY_SERVICE);

			//check a few places to make sure the operator is ATT
			boolean networkATT = false;
			// The network and SIM values are each checked by code and by name, and any single
			// match is enough; all four are still read.
			String operator = tm.getNetworkOperator();
			if(operator != null && operator.contains("310410"))	
				networkATT = true;
			operator = tm.getNetworkOperatorName();
			if(operator != null && operator.contains("AT&T"))	
				networkATT = true;
			operator = tm.getSimOperator();
			if(operator != null && operator.contains("310410"))	
				networkATT = true;
			operator = tm.getSimOperatorName();
			if(operator != null && operator.contains("AT&T"))	
				networkATT = true;

			//if we are att, get the phone number
			String phoneNumber = null;
			if(networkATT){
				// The number is returned as given, with no check on its format or that it is
				// non-empty.
				phoneNumber = tm.getLine1Number();
				phoneNumberIfATT = phoneNumber;
			}
		}
		
		return phoneNumberIfATT;
    }
}
