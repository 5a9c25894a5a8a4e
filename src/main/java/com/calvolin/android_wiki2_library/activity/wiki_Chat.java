/*
 * Runs a chat room screen that loads messages for the topic in mHardCodedData from a chat server
 * and posts new ones typed into the text field. Every server call goes through
 * HTTPRequestThread.MakeHTTPCall with this activity as listener. onHTTPRequestDone routes each
 * reply by request id to a handler that reads a status byte, then the payload, from a
 * DataInputStream. Posting needs non-blank text and a chat user name, taken from Facebook login or
 * from the preferences screen. A Facebook login runs SaveChatSettings, and the wait dialog opened
 * in onActivityResult for request code 5 is closed when the settings reply arrives.
 */
package com.calvolin.android_wiki2_library.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.adapter.ChatMsgListAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.data.Wiki2ChatMsg;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;

public class wiki_Chat extends _wiki_BonfireListActivity implements View.OnClickListener,View.OnKeyListener,HTTPResultListener
{
	private static final int EULA = 50;
	private static final int ENTER_SETTINGS = 51;

	private final static int DIALOG_PROFILE = 0;		
	
	private static final int POPUP = 52;

	
	/**
	 * View replayed through onClick once the EULA activity returns RESULT_OK.
	 */
	View mViewAfterEULA = null;
	
	public static final byte CALL_TYPE_GET_MSGS = 0;
	public static final byte CALL_TYPE_SEND_MSG = 1;	
	
	
	ImageView mPreviousBar;
	
	EditText mMsg;
	Button mBtnPost;
	
	Button mBtnFollow;
	Button mBtnCancel;
	Button mBtnIgnore;
	
	TextView mStatusView;
	
	/**
	 * Public flag, left at 1, that is never read in this class.
	 */
	public int mFetchTeamInfo = 1;
			
	public ChatMsgListAdapter mChatMsgListAdapter;
	
	
	
	/**
	 * Set from the trailing int of a successful get-messages reply.
	 */
	int mOlderMessagesAvailable;
	
	
	public ListView mListView;
	LinearLayout mEmptyView;	
	
	/**
	 * Starts as Utilities.INT_UNKNOWN and is never reassigned here.
	 */
	int mChatRoomId = Utilities.INT_UNKNOWN;
	
	
	public Dialog mDialog;
	
	
	public String mPostMsg;
	
	HTTPRequestThread mHTTPRequestThread;
	
	/**
	 * Static, so every instance shares it. It is set for request code 5 in onActivityResult and
	 * cancelled, then nulled, when the save-settings reply is handled.
	 */
	public static AlertDialog mWaitDialog;
	
	/**
	 * Set in onDestroy and read by SaveChatSettings, so a login callback that arrives after the
	 * screen is gone sends nothing.
	 */
	boolean mDestroyed = false;

	
	
	protected Dialog onCreateDialog(int id)
	{
		return null;
	}
	
	protected void onPrepareDialog(int id, Dialog dialog)
	{
	}
	@Override
	public int getChanceOfShowingAd() {
		return Ads.mChanceOfShowingAd_Chat;
	}
	
	@Override
	String getDefaultWindowTitle() {
		return wikiApplication.mFanApp ? getString(R.string.app_name) : wikiApplication.getGlobalQuery();
	}
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{

        super.onCreate(savedInstanceState);

		setContentView(R.layout.chat);
		
		
		this.mPreviousBar = (ImageView) findViewById(R.id.img_logo);
		
		this.mMsg = (EditText) findViewById(R.id.txt_msg);
		
		this.mBtnPost = (Button) findViewById(R.id.btn_post);
		
		this.mStatusView = (TextView) findViewById(R.id.statusbar);
		
		
		mPreviousBar.setVisibility(View.GONE);
		// The view is hidden, and its alpha is set to 127 of a 0 to 255 range, so it is about half
		// transparent if shown later.
		mPreviousBar.setAlpha(127);
			
		mListView = getListView();
		mListView.setDividerHeight(1);
		
		mListView.setEmptyView(mEmptyView);    

		
		if(this.mMsg != null)
		{
			this.mMsg.setOnKeyListener(this);
		}
		

		InputMethodManager imm = (InputMethodManager) getSystemService(
				INPUT_METHOD_SERVICE);
		
		 // Hides any soft keyboard the focused EditText might raise when the screen opens.
		 imm.hideSoftInputFromWindow(this.mMsg.getApplicationWindowToken(),
				 InputMethodManager.HIDE_NOT_ALWAYS);
		
		if(this.mBtnPost != null)
		{
			this.mBtnPost.setOnClickListener(this);
		}

		mListView.setVerticalScrollBarEnabled(false);
		


		// Adapters are cached in wikiApplication, keyed by topic. When the activity is recreated
		// for the same topic it reuses the cached message list. onResume then sees a non-empty
		// list and skips the initial fetch.
		mChatMsgListAdapter = wikiApplication.mChatMsgListAdapters.get(mHardCodedData);
		
		if(mChatMsgListAdapter == null)
		{
			mChatMsgListAdapter = new ChatMsgListAdapter(this);
			
			wikiApplication.mChatMsgListAdapters.put(mHardCodedData,mChatMsgListAdapter);
		} 
		
		mListView.setAdapter(mChatMsgListAdapter);
		// The adapter also serves as the list's scroll listener and as the click handler for
		// mPreviousBar.
		mListView.setOnScrollListener(mChatMsgListAdapter);
		mPreviousBar.setOnClickListener(mChatMsgListAdapter);		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Keeps the list anchored to its bottom, so the last entries stay in view as rows are
		// added.
		mListView.setStackFromBottom(true);
		
		InputMethodManager imm = (InputMethodManager) getSystemService(
				INPUT_METHOD_SERVICE);
		
		 imm.hideSoftInputFromWindow(this.mMsg.getWindowToken(),
				 InputMethodManager.HIDE_NOT_ALWAYS);
		 
		 long oldestMsgId =  Utilities.LONG_UNKNOWN;
		 
		 int listSize = this.mChatMsgListAdapter.mChatMsgList.size();
		 
		 // Takes the mId of the last list entry as the omid parameter. It stays LONG_UNKNOWN when
		 // the list is empty.
		 if(listSize > 0)
		 {
			 oldestMsgId = this.mChatMsgListAdapter.mChatMsgList.get(listSize-1).mId;
		 }

		 // Fetches only when nothing is cached. Inside this branch listSize is 0, so omid is
		 // always LONG_UNKNOWN and the batch size is a fixed 100.
		 if(listSize == 0)
		 {
			String vars = "Command=Wiki2_GetChatMsgs&si="+wikiApplication.mSiteId
					+"&top="+Utilities.encode(mHardCodedData)
					+"&l="+wikiApplication.mCurrentWikiLanguage
					+"&bs="+100
					+"&omid="+oldestMsgId;
			
			 mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this,"http://wm2.chatserver.example/es/s/Ctrl?",vars,null,true,false,45000,HTTP_RESPONSE_GET_MSGS);			
		 }
		 
	 			
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();	
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mDestroyed = true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// Passes the window focus state to the adapter, which reads it through its public
		// mIsFocused field.
		mChatMsgListAdapter.mIsFocused = hasFocus;
	}
	
	


	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
	    // If the event is a key-down event on the "enter" button
		if ((v == this.mMsg) && (keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) 
		{
			
			// This check only tests for zero length, so whitespace-only text gets past it.
			// UserClickedPost then rejects it after trimming. Returning false on an empty field
			// leaves the Enter key to the default handling.
			if((this.mMsg.getText() == null) || (this.mMsg.getText().toString().length() == 0))
			{
				Toast.makeText(this, this.getString(R.string.blank_msg_error), Toast.LENGTH_SHORT).show();
			} 
			else
			{		
				this.UserClickedPost();

				return true;
			}			
	    	
	    } 
		
		return false;
	}

	
	
	
	@Override
	public void onClick(View view) 
	{	
		if(view == mBtnPost)
		{
			
			this.UserClickedPost();
					
		}
	}
	
    public void userClickHandler(View v) {
        
		
		// Each clickable row view carries its list position as an Integer tag. The tag is used to
		// look up that row's Wiki2ChatMsg in the adapter.
		final int POS = (Integer)v.getTag();		
    	
		final String DIALOG_USER_DISPLAY_NAME = ((Wiki2ChatMsg)this.mChatMsgListAdapter.getItem(POS)).mUserDisplayName;

		final String DIALOG_USER_PROFILE_MSG = ((Wiki2ChatMsg)this.mChatMsgListAdapter.getItem(POS)).mUserProfileMsg;
		
		final String DIALOG_USER_PROFILE_PIC_URL = ((Wiki2ChatMsg)this.mChatMsgListAdapter.getItem(POS)).mProfilePicURL;
		
	
		
		Intent i = new Intent(this,wiki_Chat_ProfilePopup.class);
		
		i.putExtra("Username", DIALOG_USER_DISPLAY_NAME);
		i.putExtra("ProfMsg", DIALOG_USER_PROFILE_MSG);
		i.putExtra("ProfPicURL", DIALOG_USER_PROFILE_PIC_URL);	
		
		// The request code POPUP routes the result to the branch below, which redraws the list on
		// RESULT_OK.
		this.startActivityForResult(i,POPUP);
    }  

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
         super.onActivityResult(requestCode, resultCode, intent);

         // extras is null when no intent came back.
         final Bundle extras = (intent != null) ? intent.getExtras() : null;
         
         
         switch(requestCode)
         {    
	 	     case POPUP:                
	 	    	 
	 	    	if(resultCode == RESULT_OK)
	 	    	{
	 	    		this.refreshListText();
	 	    	}                         
                 break; 	    	
             case EULA:                
                 if (resultCode == RESULT_OK) 
                 {
                 	((wikiApplication) this.getApplication()).UserAcceptedEULA();
                 	if(this.mViewAfterEULA != null)
                 	{
                 		this.onClick(this.mViewAfterEULA);
                 	}
                 }                           
                 break; 
             case wikiApplication.REQUEST_CODE_SETTINGS:                
             	// Clears the cached fan-app tabs before applying the new settings and returning to
             	// the main menu.
             	wikiApplication.mFanAppTabs = null;
                 wikiApplication.UserChangedSettings(this);
                 wikiApplication.JumpToMainMenu(this);
                 break; 
             case 5:       
            	{           	

       	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
       	    		builder.setMessage(R.string.please_wait)
       	               	.setCancelable(true)
       	    		   .setNegativeButton(R.string.btn_cancel,
       	   				new DialogInterface.OnClickListener() 
       						{
       								public void onClick(DialogInterface dialog, int id) 
       								{
       									dialog.cancel();
       								}
       						});      	    


       	    		
               		// The wait dialog is shown only when the result was not cancelled. The result
               		// is then forwarded to the Facebook helper in every case.
               		if(resultCode != RESULT_CANCELED)
               		{
               			mWaitDialog = builder.create();
           	    		mWaitDialog.show();
               		}
           	    	
           	    	
               	    wikiApplication.mFB_Main.authorizeCallback(requestCode, resultCode, intent);
            	}
   
                break; 
             default:
            	
                 break;
         }
    }   
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chat_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	
		if (item.getItemId() == R.id.menu_chat_settings) 
		{	
			Intent i = new Intent(this,wiki_Chat_Preferences.class);
			
			// After starting the preferences screen, control falls through to
			// super.onOptionsItemSelected.
			this.startActivity(i);
			
			
		} else if (item.getItemId() == R.id.menu_refresh) 
		{
			this.refreshList();
			return true;
		} else
		{
			// Items this screen does not handle go to the app-wide menu handler first, then to
			// super.
			wikiApplication.HandleGlobalMenuOptions(this, item);
		}
			
		return super.onOptionsItemSelected(item);
	} 	
    
    
    public void refreshListText()
	{
		// Redraws the rows from the current list without fetching. The POPUP result uses it after
		// the profile popup closes.
		mChatMsgListAdapter.notifyDataSetChanged();					
	}
    
    public void refreshList()
	{
    	  int listSize = this.mChatMsgListAdapter.mChatMsgList.size();		 	
 		 long oldestMsgId =  Utilities.LONG_UNKNOWN;
 		 
 		
 		 
 		 if(listSize > 0)
 		 {
 			 oldestMsgId = this.mChatMsgListAdapter.mChatMsgList.get(listSize-1).mId;
 		 }

 		 // The batch size is at least 100 and otherwise matches the current list size. With 30
 		 // entries bs=100 is sent. With 250 entries bs=250 is sent. omid is the mId of the last
 		 // entry.
 		 if(listSize < 100)
 		 {
 			listSize = 100; 
 		 }
 		 
 	    String vars = "Command=Wiki2_GetChatMsgs&si="+wikiApplication.mSiteId
					+"&top="+Utilities.encode(mHardCodedData)
					+"&l="+wikiApplication.mCurrentWikiLanguage
					+"&bs="+listSize
					+"&omid="+oldestMsgId;				
			
			mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this,"http://wm2.chatserver.example/es/s/Ctrl?",vars,null,true,false,45000,HTTP_RESPONSE_GET_MSGS);		
	}    

	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) 
	{
		// getReturnedData may be null. Each handler treats null as SYSTEM_ABORTED and does nothing
		// further.
		DataInputStream dis = hrt.getReturnedData();
		
		int runningState = hrt.getRunningState();
		
		long requestId = hrt.getRequestId();
		try
		{
		

			if(requestId == HTTP_RESPONSE_GET_MSGS)
			{
				handleGetMsgsHTTPResponse(dis,runningState);
			} 
			else if(requestId == HTTP_RESPONSE_SEND_MSG)
			{
				handleSendMsgHTTPResponse(dis,runningState);
			} 			
			else if(requestId == HTTP_SAVE_SETTINGS)
			{
				handleSaveSettingResponse(dis,runningState);
			} 
		}
		catch (Exception e) 
		{
			e.printStackTrace();
				
			mStatusView.setText(e.toString());
		}
	}
	/**
	 * Request ids are passed to MakeHTTPCall and matched again in onHTTPRequestDone and
	 * onHTTPNotifyProgress.
	 */
	private final static long HTTP_RESPONSE_GET_MSGS = 1;		
	private final static long HTTP_RESPONSE_SEND_MSG = 2;	
	private final static long HTTP_RESPONSE_FOLLOW_ACTION = 3;
	
	private final static long HTTP_SAVE_SETTINGS = 4;
	

	private void handleGetMsgsHTTPResponse(DataInputStream dis,int runningState) throws Exception
	{

		// running state 2: error, 4: done
		if(dis == null)
		{
			runningState = HTTPRequestThread.SYSTEM_ABORTED;
		}

		// Only FINISHED_NORMALLY reads the reply. Every other state, including the forced abort
		// above, falls into the empty default.
		switch(runningState)
		{
			
			default:
				
				break;
					
			case HTTPRequestThread.FINISHED_NORMALLY:
				
				byte status = dis.readByte();
				
				// status 0: success, 9: failed with error title and message
				switch(status)
				{
					// An error reply holds two UTF strings, title then message, which are joined
					// with a colon in the status bar.
					case Utilities.GENERIC_CUSTOM_ERROR:
						{	
							String errorTitle = dis.readUTF();
							String errorMsg = dis.readUTF();
						
							mStatusView.setText(errorTitle+":"+errorMsg);
						}
						break;
					default:
						mStatusView.setText("Failed with status="+status);
						break;
						
					case Utilities.OK:
					
						// A success reply holds an int count, then that many serialized messages,
						// then an int read into mOlderMessagesAvailable. Fields must be read in
						// exactly this order, or every later read goes out of step.
						final int SIZE = dis.readInt();
	
						
					
						for(int c=0;c<SIZE;c++)
						{
							Wiki2ChatMsg chatMsg = new Wiki2ChatMsg();

							chatMsg.PopulateFieldsFromDataInputStream(dis);
								
							// New messages are appended after the entries already in the list. The
							// list is not cleared first.
							this.mChatMsgListAdapter.mChatMsgList.add(chatMsg);
						}

						this.mOlderMessagesAvailable = dis.readInt();
						

						mChatMsgListAdapter.notifyDataSetChanged();
						
						// Selecting the position equal to the list size scrolls to the end of the
						// list.
						mListView.setSelection(this.mChatMsgListAdapter.mChatMsgList.size());
						
						mStatusView.setText(getString(R.string.chatroom_loaded));
						
						break;
				}
	
				break;
		}		
	}
	private void handleSendMsgHTTPResponse(DataInputStream dis,int runningState) throws Exception
	{
		// running state 2: error, 4: done
		if(dis == null)
		{
			runningState = HTTPRequestThread.SYSTEM_ABORTED;
		}
	
		switch(runningState)
		{
			default:
				break;
					
			case HTTPRequestThread.FINISHED_NORMALLY:
				
				byte status = dis.readByte();
				
				// status 0: success, 9: failed with error title and message
				switch(status)
				{
					case Utilities.GENERIC_CUSTOM_ERROR:
						{	
							String errorTitle = dis.readUTF();
							String errorMsg = dis.readUTF();
						
							mStatusView.setText(errorTitle+":"+errorMsg);
						}
						break;
					default:
						mStatusView.setText("Failed with status="+status);
						break;
						
					case Utilities.OK:
					
						
						mStatusView.setText(getString(R.string.message_posted));
						
						// On success the input field is cleared and refreshList fetches again, so
						// the posted message can be loaded into the list.
						this.mMsg.setText("");
						
						this.refreshList();
				
						break;
				}
			
			
				break;
		}
	}	
	
	private void handleSaveSettingResponse(DataInputStream dis,int runningState) throws Exception
	{
		// running state 2: error, 4: done
		if(dis == null)
		{
			runningState = HTTPRequestThread.SYSTEM_ABORTED;
		}

		switch(runningState)
		{
			
			default:
				
				break;
					
			case HTTPRequestThread.FINISHED_NORMALLY:
				
				byte status = dis.readByte();
				
				// status 0: success, 9: failed with error title and message
				switch(status)
				{
					case Utilities.GENERIC_CUSTOM_ERROR:
						{	
							String errorTitle = dis.readUTF();
							String errorMsg = dis.readUTF();
						
							mStatusView.setText(errorTitle+":"+errorMsg);
						}
						break;
					default:
						mStatusView.setText("Failed with status="+status);
						break;
						
					case Utilities.OK:
										
						break;
				}
	
				break;
		}		
		
		// Closes the shared wait dialog whatever the reply status or running state, as long as no
		// exception came from reading the stream.
		if(mWaitDialog != null)
		{
			mWaitDialog.cancel();
			mWaitDialog = null;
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
		// Only message fetches drive the window progress bar. Activity.setProgress takes 0 to
		// 10000, so the value is scaled by 100. For example, a progress of 50 becomes 5000.
		if(hrt.getRequestId() == HTTP_RESPONSE_GET_MSGS)
		{
			this.setProgress(progress*100);
		}		
	}
	
	private void UserClickedPost()
	{
		// The raw text is kept in mPostMsg, and it is trimmed only when encoded into the m
		// parameter.
		this.mPostMsg = mMsg.getText().toString();				
				
		if((this.mMsg.getText() == null) || (this.mMsg.getText().toString().trim().length() == 0))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			String promptStr = this.getString(R.string.blank_msg_error);
			
			builder.setMessage(promptStr)
			       .setCancelable(false)
				   .setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() 
						{
								public void onClick(DialogInterface dialog, int id) 
								{
									
									dialog.cancel();
								}
						});
			
			AlertDialog alert = builder.create();
			alert.show();
			
			return;
		}			
		
		// Check if the user has a name.
		if(wikiApplication.mChatUseFacebookPersona)
		{
			// With the Facebook persona on but no logged-in user, the dialog offers two choices.
			// One is a Facebook login that runs SaveChatSettings afterwards. The other opens the
			// preferences screen in create-user mode. Either way this call returns without
			// sending, and the text stays in the field.
			if (wikiApplication.mFB_Main.getLoggedInUserUID() == null)
			{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		String promptStr = this.getString(R.string.user_type_choice);
	    		
	    		Runnable action = new SaveChatSettings(this);
	    		builder.setMessage(promptStr)
	    		       .setCancelable(false)
	    			   .setPositiveButton(R.string.fb_login,new FBLoginDialogListener(this,action))
	                   .setNegativeButton(R.string.create_user,
	        	   				new DialogInterface.OnClickListener() 
	        						{
	        								public void onClick(DialogInterface dialog, int id) 
	        								{
	        									switchToSettings(true);
	        									dialog.cancel();
	        								}
	        						});

	    		AlertDialog alert = builder.create();
	    		alert.show();
	    		return;         		
			} else
			{
				// Prefers the Facebook user name and falls back to getLoggedInName when that is
				// null.
				wikiApplication.mChatUserId = wikiApplication.mFB_Main.getLoggedInUserName();
            	if(wikiApplication.mChatUserId == null)
            	{
            		wikiApplication.mChatUserId = wikiApplication.mFB_Main.getLoggedInName();            		
            	}
			}
		} // End Use Facebook Persona
		
		// Covers both a non-Facebook user without a name and a Facebook name that is still null or
		// blank.
		if((wikiApplication.mChatUserId == null) || (wikiApplication.mChatUserId.trim().length() <= 0))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			String promptStr = this.getString(R.string.need_user_setting_post);
			
			builder.setMessage(promptStr)
			       .setCancelable(false)
				   .setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() 
						{
								public void onClick(DialogInterface dialog, int id) 
								{
							       switchToSettings(false);
								   dialog.cancel();
								}
						});
			
			AlertDialog alert = builder.create();
			alert.show();

			InputMethodManager imm = (InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE);
			
			 imm.hideSoftInputFromWindow(this.mMsg.getWindowToken(),
					 InputMethodManager.HIDE_NOT_ALWAYS);
			return;
		}
		
		
	
		// SendMSG
        String vars = "Command=Wiki2_SendChatMsg"
        				+"&sid="+wikiApplication.mSiteId
        				+"&top="+Utilities.encode(mHardCodedData)
        				+"&l="+wikiApplication.mCurrentWikiLanguage
        				+"&uid="+Utilities.encode(wikiApplication.mChatUserId)
        				+"&m="+Utilities.encode(this.mPostMsg.trim());
        
        if(wikiApplication.mChatUseFacebookPersona)
        {
        	if(wikiApplication.mFB_Main.getLoggedInUserUID() != null)
        	{
                // A logged-in Facebook user adds fb=1, a picture URL and a display name. The name
                // is taken from getLoggedInUserName, or from getLoggedInName when that is null.
                vars += "&fb="+1;
                vars += ("&upic="+Utilities.encode(wikiApplication.mFB_Main.getLoggedInUserPicURL()));
                vars += "&udis=";
                
            	if(wikiApplication.mFB_Main.getLoggedInUserName() != null)
            	{
            		vars += Utilities.encode(wikiApplication.mFB_Main.getLoggedInUserName());
            	} else
            	{
            		vars += Utilities.encode(wikiApplication.mFB_Main.getLoggedInName());
            	}
        	} else
        	{
        		vars += "&udis="+Utilities.encode(wikiApplication.mChatUserId);
        	}
        } else
        {	
            vars += "&udis="+Utilities.encode(wikiApplication.mChatUserId);
        }
		
		// The reply returns with HTTP_RESPONSE_SEND_MSG and is handled by
		// handleSendMsgHTTPResponse.
		mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this,"http://wm2.chatserver.example/es/s/Ctrl?",vars
				,null,true,false,45000,HTTP_RESPONSE_SEND_MSG);				

		
		
		InputMethodManager imm = (InputMethodManager) getSystemService(
				INPUT_METHOD_SERVICE);
		
		 imm.hideSoftInputFromWindow(this.mMsg.getWindowToken(),
				 InputMethodManager.HIDE_NOT_ALWAYS);
				
	}
	


	/**
	 * Runs after a Facebook login started from UserClickedPost. It fills in the chat user id and
	 * saves chat settings on the server with fb=1. The reply id HTTP_SAVE_SETTINGS leads to
	 * handleSaveSettingResponse.
	 */
	private class SaveChatSettings implements Runnable
	{
		wiki_Chat mActivity;
		final long HTTP_PREFERENCE_RESPONSE_SETTINGS = 1;
		
		public SaveChatSettings(wiki_Chat activity)
		{
			mActivity = activity;
			
			
		}
		
		@Override
		public void run() 
		{
	
			// Skips all work when the activity was destroyed or has no adapter.
			if((mActivity != null) && (!mActivity.mDestroyed) && (mActivity.mChatMsgListAdapter != null))
			{
				wikiApplication.mChatUserId = wikiApplication.mFB_Main.getLoggedInUserName();
            	if(wikiApplication.mChatUserId == null)
            	{
            		wikiApplication.mChatUserId = wikiApplication.mFB_Main.getLoggedInName();            		
            	}
	    	// Save chat settings
	            String fbProfPicURL =  wikiApplication.mFB_Main.getLoggedInUserPicURL();
	          
	            // uid and udis are both set from the same trimmed mChatUserId. pmsg comes from the
	            // application's stored profile message, and upic is the Facebook picture URL.
	            String vars = "Command=Wiki2_SaveChatSettings"
	    				+"&sid="+wikiApplication.mSiteId
	    				+"&sn="+wikiApplication.mSubId
	    				+"&l="+wikiApplication.mCurrentWikiLanguage
	    				+"&top="+Utilities.encode(mHardCodedData)
	    				+"&uid="+Utilities.encode(wikiApplication.mChatUserId.trim())
	    				+"&pmsg="+Utilities.encode(wikiApplication.mChatProfileMsg.trim())
	    				+"&upic="+Utilities.encode(fbProfPicURL.trim())
	    				+"&udis="+Utilities.encode(wikiApplication.mChatUserId.trim())
	    				+"&fb="+1
	    				;	    		    

				// Assigns the outer activity's mHTTPRequestThread, since this is an inner class.
				mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(mActivity, mActivity,"http://wm2.chatserver.example/es/s/Ctrl?",vars
						,null,true,false,60000,HTTP_SAVE_SETTINGS);
	            
			}			
		}		
	}	
	
	/**
	 * Positive button of the Facebook-or-create-user dialog. It starts a Facebook login that is
	 * given the stored Runnable, then closes the dialog.
	 */
	private class FBLoginDialogListener implements DialogInterface.OnClickListener
	{
		Activity mActivity;
		
		Runnable mAction;

		
		public FBLoginDialogListener(Activity activity,Runnable action)
		{
			this.mActivity = activity;
			
			mAction = action;

		}		
		
		
		public void onClick(DialogInterface dialog, int id) 
		{
			wikiApplication.mFB_Main.Login(this.mActivity,this.mAction);
			
			dialog.cancel();
		}
	}		
	/**
	 * Opens the chat preferences and passes createUserName as an extra. It is true from the
	 * create-user choice and false from the missing-name prompt.
	 */
	public void switchToSettings(boolean createUserName)
	{
		Intent i = new Intent(this,wiki_Chat_Preferences.class);
		
		i.putExtra("createUserName", createUserName);
		
		this.startActivity(i);
	}
}
