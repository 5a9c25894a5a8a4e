/*
 * Shows a chat user's name, quoted profile message and picture, taken from intent extras, and lets
 * the viewer ignore or unignore that user. onCreate fills in the text and a placeholder image.
 * onResume starts a single picture download, and its reply flows through onHTTPRequestDone,
 * handleProfilePic and setProfilePic to replace the image. The ignore button's text holds the
 * current state: UserClickedIgnore reads it, and after confirmation IgnoreItem and the text are
 * updated and the popup closes.
 */
package com.calvolin.android_wiki2_library.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.db.IgnoreItem;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;

public class wiki_Chat_ProfilePopup extends _wiki_BonfireActivity implements View.OnClickListener, HTTPResultListener {

	Button mBtnIgnore;
	Button mBtnCancel;
    String mNameStr;
	TextView mName;
    String mProfMsgStr;
	TextView mProfileMessage;
	String mProfPicURL;
	ImageView mProfilePic;
	Bitmap mProfilePicBitmap;
	boolean mProfilePicBitmapError;
	/**
	 * Makes sure the picture is fetched only once per instance, although onResume runs again,
	 * including from setProfilePic.
	 */
	boolean mProfilePicTriedFetching;
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

 	    
        setContentView(R.layout.profilepopup);


        mName = (TextView) findViewById(R.id.ProfileName);
	    mProfileMessage = (TextView) findViewById(R.id.ProfileMsg);
	    mProfilePic = (ImageView) findViewById(R.id.Profilepic);
        // A one-layer LayerDrawable with the error drawable stays in place until a picture
        // arrives.
        Drawable [] drawable = new Drawable[1];
        Resources res = getResources();
        drawable[0] = res.getDrawable(R.drawable.error);
        LayerDrawable layerDrawable = new LayerDrawable(drawable);
	    mProfilePic.setImageDrawable(layerDrawable);
	    
        mBtnIgnore = (Button) findViewById(R.id.ignore_btn);
        // A listener is attached only when the layout actually contains the button.
        if(mBtnIgnore != null){
        	mBtnIgnore.setOnClickListener(this);
        }

        mBtnCancel = (Button) findViewById(R.id.cancel);
        if(mBtnCancel != null){
        	mBtnCancel.setOnClickListener(this);
        }

        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
	        mNameStr = extras.getString("Username");
	        mProfMsgStr = extras.getString("ProfMsg");
	        mProfPicURL = extras.getString("ProfPicURL");
        }
        
        if(mNameStr != null){
        	mName.setText(mNameStr);
        	mName.setTypeface(Typeface.DEFAULT_BOLD);
        }

        // Wraps the message in quotes, so "hi" becomes "\"hi\""; a missing or empty message uses
        // default_profile_msg instead.
        String newProfMsg = "\"";
        if(mProfMsgStr != null && mProfMsgStr.length() >0){
        	newProfMsg += mProfMsgStr + "\"";
        } else {
        	newProfMsg += getString(R.string.default_profile_msg) + "\"";
        }
        
    	mProfileMessage.setText(newProfMsg);
        mProfileMessage.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));

        
        // The ignore lookup uses the shown name, and the button text set here is the state that
        // UserClickedIgnore later reads.
        if(IgnoreItem.GetIgnoreItem(mNameStr) != null){
            mBtnIgnore.setText(R.string.unignore);
        } else {
            mBtnIgnore.setText(R.string.ignore);
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        if(mProfPicURL != null && !mProfilePicTriedFetching){
			mProfilePicTriedFetching = true;
			// Empty form data; the request id HTTP_RESPONSE_GET_PROFILE_PIC routes the reply to
			// handleProfilePic.
			HTTPRequestThread.MakeHTTPCall(this, this, mProfPicURL, "", null, false, true, 30000, HTTP_RESPONSE_GET_PROFILE_PIC);
		}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public int getChanceOfShowingAd(){
    	return 0;
    }

	@Override
	View[] getAllButtonsAndImageViews() {
		return new View[] { mBtnIgnore, mBtnCancel };
	}

	@Override
	String getDefaultWindowTitle() {
		return null;
	}

    public void onClick(View v) {
        if(v == mBtnIgnore){
        	UserClickedIgnore();
        } else if(v == mBtnCancel){
        	finish();
        }
    }

	@Override
	boolean callRefreshAdOnResume() {
		return true;
	}

    private void UserClickedIgnore(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// The current button text decides whether the prompt asks to ignore or to unignore.
    	boolean willIgnore = mBtnIgnore.getText().toString().equals(getString(R.string.ignore));
    	String promptStr = getString(R.string.ignore_confirmation);
    	if(!willIgnore){
    		promptStr = getString(R.string.unignore_confirmation);
    	}
    	// Every "xxx" in the prompt is replaced with the shown name.
    	promptStr = promptStr.replace("xxx", mName.getText().toString());
		builder.setMessage(promptStr)
		     .setCancelable(false)
		     .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   // The text is checked again when Yes is pressed, and the IgnoreItem
		            	   // change matches it.
		            	   if( mBtnIgnore.getText().toString().equals(getString(R.string.ignore))){
		            		   IgnoreItem.MarkIgnored(mName.getText().toString());
		            		   mBtnIgnore.setText(R.string.unignore);
		            	   } else {
		            		   IgnoreItem.DeleteFromIgnoreItem(mName.getText().toString());
		            		   mBtnIgnore.setText(R.string.ignore);
		            	   }
		                    dialog.cancel();
		                    // Yes and No both close the popup with RESULT_OK.
		                    Return(RESULT_OK);
		               }

		          })
		     .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		                    Return(RESULT_OK);
		               }
		          });
		AlertDialog alert = builder.create();
		alert.show();
    }

    private void Return(int resultCode){

		Bundle returnBundle = new Bundle();

		Intent intent = new Intent();
		intent.putExtras(returnBundle);
		setResult(resultCode,intent);
		finish();
	}

    /*
     * Server communication related
     */

	private static final long HTTP_RESPONSE_FOLLOW_ACTION = 0;
	private static final long HTTP_RESPONSE_GET_PROFILE_PIC = 1;

	/**
	 * Every reply whose id is not HTTP_RESPONSE_FOLLOW_ACTION is handled as the picture download.
	 */
	public void onHTTPRequestDone(HTTPRequestThread hrt)
	{
		hrt.getReturnedData();
		hrt.getRunningState();
		
		if(hrt.getRequestId() != HTTP_RESPONSE_FOLLOW_ACTION){
			try {
				handleProfilePic(hrt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onHTTPStatusMessage(HTTPRequestThread hrt, String statusMessage) {
	}
	
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
		if(hrt.getRequestId() == HTTP_RESPONSE_FOLLOW_ACTION)
			setProgress(progress * 100);
	}

		/**
		 * A null stream or a cancelled, aborted or timed-out state shows no_profile_image. A
		 * finished download is decoded only when its length is 5 to 80000 bytes, so 4 bytes is
		 * rejected and 80000 is accepted.
		 */
		public void handleProfilePic(HTTPRequestThread hrt) {
			long uniqueId = hrt.getRequestId();
			int runningState = hrt.getRunningState();
			byte[] imageData = hrt.getRawBytes();
			DataInputStream dis = hrt.getReturnedData();
			// running states 1-3 are failures, 4 is done; a missing stream counts as failed
			switch (dis == null ? HTTPRequestThread.SYSTEM_ABORTED
					: runningState) {
			case HTTPRequestThread.USER_CANCELLED:
			case HTTPRequestThread.SYSTEM_ABORTED:
			case HTTPRequestThread.TIMED_OUT:
				setProfilePic(true, null);
				break;
			case HTTPRequestThread.FINISHED_NORMALLY:
		        int imageDataLength = hrt.getReturnedDataLength();
		        // Returns without calling setProfilePic, so the placeholder image stays.
		        if (imageData == null) {
		            mProfilePicBitmap = null;
		            Log.w("android_wiki2_library", "ChatMsgListAdapter.onHTTPRequestDone: msg name " + mNameStr + " of size " + imageDataLength + " had null imageData.");
		            return;
		        } else if (imageDataLength > 80000 || 5 > imageDataLength) {
		            // ignore odd data
		            mProfilePicBitmap = null;
		            Log.w("android_wiki2_library", "ChatMsgListAdapter.onHTTPRequestDone: profile " + mNameStr + " of size " + imageDataLength + " is odd. Ignoring.");
		            return;
		        }
		        try {
		            // Throwable is caught so that an out-of-memory error while decoding also
		            // leaves the bitmap null.
		            mProfilePicBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageDataLength, wikiApplication.mBFOptions);
		        } catch (Throwable e) {
		            mProfilePicBitmap = null;
		            Log.e("android_wiki2_library", "Image " + uniqueId + " threw " + e);
		        }
		        // Passes error false even when decoding gave null, so a BitmapDrawable is built
		        // around a null bitmap.
		        setProfilePic(false, mProfilePicBitmap);
        			break;
			}
		}

		
	protected Dialog onCreateDialog(int id) {
		return null;
	}
	
	/**
	 * An error shows no_profile_image; otherwise the image is wrapped in a one-layer
	 * LayerDrawable, the same way as the placeholder.
	 */
	private void setProfilePic(boolean error, Bitmap bitmap){
        Drawable [] drawable = new Drawable[1];
        Resources res = getResources();
        if(error){
            drawable[0] = res.getDrawable(R.drawable.no_profile_image);
	    } else {
	        // Uses the field rather than the parameter; both hold the same bitmap at the only call site
	        // that passes one.
	        drawable[0] = new BitmapDrawable(res,mProfilePicBitmap);
	    }
        LayerDrawable layerDrawable = new LayerDrawable(drawable);
	    mProfilePic.setImageDrawable(layerDrawable);
	    // Runs onResume again, which also runs the base class resume; the fetch guard prevents a
	    // second download.
	    onResume();

	}


}
