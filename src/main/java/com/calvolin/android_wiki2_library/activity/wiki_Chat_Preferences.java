/*
 * Lets the user choose a chat identity and profile message, checks them, saves them to the server
 * and then closes. The identity is either the logged-in account's name from mFB_Main or the typed
 * "chat_user_id", chosen by the "use_facebook_persona" checkbox. onCreate and onResume enable the
 * name field only when that checkbox is off. The OK button and Back both go through onClick, which
 * validates and then either calls makeServerCall, defers it through ServerCallAction until login
 * finishes, or closes at once. The reply reaches onHTTPRequestDone, where
 * handleSaveSettingsHTTPResponse copies the saved values into wikiApplication and finishes with
 * RESULT_OK.
 */
package com.calvolin.android_wiki2_library.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;

/**
 * PreferenceScreen for User Chat Settings
 */

public class wiki_Chat_Preferences extends PreferenceActivity implements View.OnClickListener, HTTPResultListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set true only by a server OK in handleSaveSettingsHTTPResponse; once true, onClick and
     * onHTTPRequestDone just finish the activity.
     */
    boolean mSaveSettingsWorked = false;
    boolean mGetSettingsWorked = false; 
    boolean useFacebookPersona = false;
    String userId = null;
    String profMsg = null;
    Button mBtnOk;
	HTTPRequestThread mHTTPRequestThread;
	/**
	 * Static so it outlives the login round trip; shown in onActivityResult, and cancelled and
	 * cleared at the end of every handleSaveSettingsHTTPResponse call.
	 */
	public static AlertDialog mWaitDialog;
   
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so these come before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.chatpreferences);
        setContentView(R.layout.settingpref);
        // The "createUserName" extra forces a typed name: the persona checkbox is unchecked and
        // the name editor is opened straight away.
        boolean popUpCreateNewUser = false;
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
        	popUpCreateNewUser = extras.getBoolean("createUserName");
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit();
        boolean useFacebookPersona = false;
        if( !popUpCreateNewUser ){
	        // Defaults to true, so the account name is used until the user unchecks the box.
	        useFacebookPersona = sp.getBoolean("use_facebook_persona", true);
        } else {
			((CheckBoxPreference)findPreference("use_facebook_persona")).setChecked(false);
        }
		if(useFacebookPersona){
			findPreference("chat_user_id").setEnabled(false);
		} else {
			findPreference("chat_user_id").setEnabled(true);
			if( popUpCreateNewUser ){
				PreferenceScreen screen = this.getPreferenceScreen();
				if(screen != null){
					// The position passed is one past the preference's order, so order 1 gives
					// position 2; onItemClick then opens that item's editor as if it had been
					// tapped.
					int pos = findPreference("chat_user_id").getOrder();
					pos++;
					screen.onItemClick(null, null, pos, 0);
				}
			}
		}
	    mBtnOk=(Button) findViewById(R.id.btn_ok);        
	    mBtnOk.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit();
        // Read again on each resume so the enabled state matches the stored value after any change
        // made while paused.
        boolean useFacebookPersona = sp.getBoolean("use_facebook_persona", true);
        if( useFacebookPersona ){
        	findPreference("chat_user_id").setEnabled(false);
        } else {
        	findPreference("chat_user_id").setEnabled(true);
        }
        // Toggles the name field the moment the checkbox changes; returning true lets the new
        // value be stored.
        findPreference("use_facebook_persona").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				if(newValue instanceof Boolean){
					Boolean checked = (Boolean)newValue;
					if(checked){
						findPreference("chat_user_id").setEnabled(false);
					} else {
						findPreference("chat_user_id").setEnabled(true);
					}
				}
				return true;
			}
		});
		wikiApplication.mGoogleAnalyticsTracker.trackPageView(getLocalClassName());
        
    }
 
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key){
    	if(key.equals("use_facebook_persona")){
    		if( !findPreference("use_facebook_persona").isEnabled() ){
    			findPreference("chat_user_id").setEnabled(true);
    		}
    	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
   
    /**
     * Counts lines by splitting on newlines and reports true when there are more than maxCount.
     * For "a\nb\nc\nd" and a limit of 3, four rows give true. String.split drops trailing empty
     * strings, so trailing newlines are not counted, and an empty string counts as one row.
     */
    private boolean lineBreakLimitCheck( String str, int maxCount ){
        String [] rows = str.split("\\n");
        int rowCount = rows.length;
        if( rowCount > maxCount ){
    		return true;
        }
        return false;
    }

	private void showGenericErrorDialog( String text ){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text)
		     .setCancelable(false)
		     .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		               }
		     });
		AlertDialog alert = builder.create();
		alert.show();
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back takes the same path as OK, so leaving the screen first validates and tries to save;
		// returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClick(mBtnOk);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {

		// After a successful save, a second press only closes the screen.
		if(mSaveSettingsWorked){
			weAreDone();
			return;
		}
		if (v == mBtnOk) {
	        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	        sp.edit();
	        boolean useFacebookPersona = sp.getBoolean("use_facebook_persona", true);
			String userId = null;
			String picUrl = null;
	        if( useFacebookPersona ){
				// The account name is filled in only when logged in; otherwise userId stays null
				// and the login branch below handles it.
				if(wikiApplication.mFB_Main.getLoggedInUserUID() !=null){
					userId = wikiApplication.mFB_Main.getLoggedInUserName();
					if(userId == null){
						userId = wikiApplication.mFB_Main.getLoggedInName();
					}
					picUrl = wikiApplication.mFB_Main.getLoggedInUserPicURL();
					
				}
	        } else {
	        	userId = sp.getString("chat_user_id", null);
	        }
	        String profMsg = sp.getString("chat_prof_msg", "");
	        // Checks run in order: more than 3 profile lines, a newline in the name, a name over
	        // 20 characters. The first failure shows a dialog and the screen stays open.
	        if( lineBreakLimitCheck(profMsg, 3)){
	        	showGenericErrorDialog(getString(R.string.profile_msg_too_many_linefeeds));
	        } else if( userId != null && userId.indexOf("\n") != -1){
		        showGenericErrorDialog(getString(R.string.name_no_linefeeds));
	        } else if( userId != null && userId.length() > 20 ){
		        showGenericErrorDialog(getString(R.string.name_too_long));
	        } else{
	        	// With a name present, the save goes to the server and the reply decides whether
	        	// the screen closes.
	        	if( userId != null ){
	        		makeServerCall(userId, profMsg, picUrl);
	        	} else {
		        	if( useFacebookPersona ){
		        		// Not logged in: Login receives the deferred save as ServerCallAction. If
		        		// already logged in but both account name getters gave null, the screen
		        		// closes without saving.
		        		ServerCallAction action = new ServerCallAction(userId, profMsg, this);
		        		if(wikiApplication.mFB_Main.getLoggedInUserUID() == null){
		        			wikiApplication.mFB_Main.Login(this, action);
		        		} else {
		        			Return(RESULT_OK);
		        		}
		        	} else {
		        		// Persona off and no typed name: the null id is stored locally and the
		        		// screen closes without a server call.
		        		wikiApplication.mChatUserId = userId;
		        		wikiApplication.mChatUseFacebookPersona = useFacebookPersona;
		        		Return(RESULT_OK);
		        	}
	        	}
	        }
	        
		}
	}

	/**
	 * Builds the form-encoded request. userId and profMsg must be non-null because both are
	 * trimmed, while picURL is optional. The account flags are added only when the persona is on
	 * and a user is logged in.
	 */
	public void makeServerCall( String userId, String profMsg, String picURL ){
		String vars = "Command=Wiki2_SaveChatSettings&sid=" + wikiApplication.mSiteId + "&sn=" + wikiApplication.mSubId + 
        "&l=" + 
        wikiApplication.mCurrentWikiLanguage +
        "&top=" + Utilities.encode(wikiApplication.mFanApp_TopicName) +
        "&uid=" + Utilities.encode(userId.trim());

		vars+="&pmsg=" + Utilities.encode(profMsg.trim());
		if(picURL != null){
			vars+="&upic=" + Utilities.encode(picURL.trim());
		}
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useFacebookPersona = sp.getBoolean("use_facebook_persona", true);
		if( useFacebookPersona && wikiApplication.mFB_Main.getLoggedInUserUID() != null ){
			vars+="&fb=1";
			vars+="&udis=";
			if(wikiApplication.mFB_Main.getLoggedInUserName()!=null){
				vars+=Utilities.encode(wikiApplication.mFB_Main.getLoggedInUserName());
			} else {
				vars+=Utilities.encode(wikiApplication.mFB_Main.getLoggedInName());
			}
		}
		// The request id HTTP_PREFERENCE_RESPONSE_SETTINGS is what routes the reply in
		// onHTTPRequestDone.
		mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this, "https://wm2.wiki-server.example/es/s/Ctrl?", vars, null, true, false, 60000, HTTP_PREFERENCE_RESPONSE_SETTINGS);
	}

	/**
	 * Deferred save that runs after login. run ignores the constructor's user id, which is null
	 * when it comes from onClick, and reads the name and picture from mFB_Main instead.
	 */
	private class ServerCallAction implements Runnable { 
		private String mUserId; 
		private String mProfMsg;
		wiki_Chat_Preferences mActivity;
		
		public ServerCallAction(String userId, String profMsg, wiki_Chat_Preferences activity){
			mUserId = userId; 
			mProfMsg = profMsg;
			mActivity = activity;
			
		}
		public void run() {
			mUserId = wikiApplication.mFB_Main.getLoggedInUserName();
			if(mUserId == null){
				mUserId = wikiApplication.mFB_Main.getLoggedInName();
			} 
			String picURL = wikiApplication.mFB_Main.getLoggedInUserPicURL();
			makeServerCall(mUserId, mProfMsg, picURL);
		} 
	} 
		
	
	/*
	 * Server communication related
	 */

	private static final long HTTP_PREFERENCE_RESPONSE_SETTINGS = 1;
	private static final long HTTP_PREFERENCE_GET_SETTINGS = 2;

	/**
	 * Parse errors are only logged; the flag check afterwards runs whatever the request id was.
	 */
	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();
		if (hrt.getRequestId() == HTTP_PREFERENCE_RESPONSE_SETTINGS) {
			try {
				handleSaveSettingsHTTPResponse(dis, runningState);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		if(mSaveSettingsWorked){
			weAreDone();
		}
	}

	private void weAreDone(){
		Return(RESULT_OK);
	}

	/**
	 * The reply starts with a status byte; a GENERIC_CUSTOM_ERROR status is followed by a UTF
	 * string to show the user.
	 */
	private void handleSaveSettingsHTTPResponse(DataInputStream dis, int runningState) throws Exception {
		byte status;

		// running states 1-3 are failures, 4 is done; a missing stream counts as failed
		switch (dis == null ? HTTPRequestThread.SYSTEM_ABORTED : runningState) {
		case HTTPRequestThread.USER_CANCELLED:
		case HTTPRequestThread.SYSTEM_ABORTED:
		case HTTPRequestThread.TIMED_OUT:
			mSaveSettingsWorked = false;
			break;

		case HTTPRequestThread.FINISHED_NORMALLY:

			try {
				status = dis.readByte();

				switch (status) {
				// Copies the stored settings into wikiApplication so other code sees the new
				// identity. With the persona on, the id is the account name, falling back to
				// getLoggedInName.
				case Utilities.OK:
					mSaveSettingsWorked = true;
			        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			        sp.edit();
			        wikiApplication.mChatUseFacebookPersona = sp.getBoolean("use_facebook_persona", true);
			        wikiApplication.mChatProfileMsg = sp.getString("chat_prof_msg", null);
					if(wikiApplication.mChatUseFacebookPersona){
						if(wikiApplication.mFB_Main.getLoggedInUserUID() !=null){
							if(wikiApplication.mFB_Main.getLoggedInUserName() !=null){
								wikiApplication.mChatUserId = wikiApplication.mFB_Main.getLoggedInUserName();
							}
							else {
								wikiApplication.mChatUserId = wikiApplication.mFB_Main.getLoggedInName();
							}
						}
					} else {
						wikiApplication.mChatUserId = sp.getString("chat_user_id", null);
					}
					
					Return(RESULT_OK);
					break;


				case Utilities.GENERIC_CUSTOM_ERROR:
					// server sent an error message to display
					mSaveSettingsWorked = false;
			    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
					String promptStr = dis.readUTF();
					builder.setMessage(promptStr)
					     .setCancelable(false)
					     .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {
					                    dialog.cancel();
					               }
					     });
					AlertDialog alert = builder.create();
					alert.show();
					break;

				// Any other status shows its numeric value in a toast and leaves
				// mSaveSettingsWorked unchanged.
				default:
					Toast.makeText(this, "Failed with status=" + status, Toast.LENGTH_LONG).show();
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
			break;

			
		default:
			break;
		}
		// The wait dialog is dismissed after success, failure or a read error alike.
		if(mWaitDialog != null){
			mWaitDialog.cancel();
			mWaitDialog = null;
		}

	}

	/**
	 * Sets the result with an empty extras bundle and finishes.
	 */
	private void Return(int resultCode) {

		Bundle returnBundle = new Bundle();
		Intent intent = new Intent();
		intent.putExtras(returnBundle);
		setResult(resultCode, intent);
		finish();
	}

	public void onHTTPStatusMessage(HTTPRequestThread hrt, String statusMessage) {
	}

	/**
	 * Activity.setProgress takes 0 to 10000, so a progress value of 50 becomes 5000, which is a
	 * half-full bar.
	 */
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
		if ((hrt.getRequestId() == HTTP_PREFERENCE_GET_SETTINGS)) {
			setProgress(progress * 100);
		}
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (intent != null) {
			intent.getExtras();
		}
		// Request code 5 shows a cancellable wait dialog unless the result was RESULT_CANCELED,
		// then passes the result to mFB_Main.authorizeCallback.
		switch (requestCode) {
		case 5:
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.please_wait).setCancelable(true).setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
					     public void onClick(DialogInterface dialog, int id) {
					          dialog.cancel();
					     }
				});
				if( resultCode != RESULT_CANCELED ){
		        	mWaitDialog = builder.create();
		        	mWaitDialog.show();
				}        	
            wikiApplication.mFB_Main.authorizeCallback(requestCode, resultCode, intent);
		}
	}
}
