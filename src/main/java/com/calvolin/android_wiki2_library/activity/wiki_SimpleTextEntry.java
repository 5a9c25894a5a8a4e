/*
 * Asks for one line of text and hands it back to the caller as a result. Instructions, prefill
 * text, input type and a special mode come from the intent extras on first creation and from the
 * saved state after recreation, under the same keys in both. OK returns the trimmed text with
 * RESULT_OK, but only when it is not empty; Cancel returns it with RESULT_CANCELED. Both put the
 * text under the key "Entry" and finish.
 */
package com.calvolin.android_wiki2_library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.adapter.OpenSearchAutoCompleteAdapter;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

public class wiki_SimpleTextEntry extends _wiki_BonfireActivity implements View.OnClickListener {
	
	/**
	 * When the "Special" value equals this, the field gets an OpenSearch autocomplete adapter.
	 */
	public static final int SPECIAL_WIKI_AUTOCOMPLETE = 1;

	AutoCompleteTextView mEntryField;
    Button mBtnCancel;
    Button mBtnOk;
    
    String mInstructionsText=null, mPrefilledMessage=null;
    /**
     * Utilities.INT_NONE marks values that were never set, which stay in place when the intent has no extras.
     */
    int mInputType=Utilities.INT_NONE, mSpecial=Utilities.INT_NONE;
    
    
    @Override
	View[] getAllButtonsAndImageViews() {
		return new View[] { mBtnCancel, mBtnOk };
	}


	@Override
	public int getChanceOfShowingAd() {
		return 0;
	}
	
    
    @Override
	String getDefaultWindowTitle() {
		return null;
	}
	
    
    @Override
	boolean callRefreshAdOnResume() {
    	return false;
	}
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_text_entry);
        
        mEntryField = (AutoCompleteTextView) findViewById(R.id.entry_field);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnOk = (Button) findViewById(R.id.btn_ok);
        
        // A null bundle means first creation, so the values come from the launching intent;
        // afterwards they come from onSaveInstanceState under the same keys.
        if(savedInstanceState==null) {
        	Bundle extras = getIntent().getExtras();
        	if(extras != null) {
        		mInstructionsText = extras.getString("Instructions");
        		mPrefilledMessage = extras.getString("Prefill");
        		// Bundle.getInt gives 0 for a missing key, so extras lacking InputType or Special
        		// replace INT_NONE with 0.
        		mInputType = extras.getInt("InputType");
        		mSpecial = extras.getInt("Special");
        	}
        } else {
        	mInstructionsText = savedInstanceState.getString("Instructions");
        	mPrefilledMessage = savedInstanceState.getString("Prefill");
        	mInputType = savedInstanceState.getInt("InputType");
        	mSpecial = savedInstanceState.getInt("Special");
        }

        setTitle(mInstructionsText);
        mEntryField.setInputType(mInputType);
        if(mPrefilledMessage != null) mEntryField.setText(mPrefilledMessage);

        if(mSpecial == SPECIAL_WIKI_AUTOCOMPLETE) {
        	// -1 is MATCH_PARENT, making the suggestion list as wide as its anchor.
        	mEntryField.setDropDownWidth(-1);
        	OpenSearchAutoCompleteAdapter adapter = new OpenSearchAutoCompleteAdapter(this, R.layout.autocomplete_row);
        	mEntryField.setAdapter(adapter);
        }
        
        mBtnCancel.setOnClickListener(this);
        mBtnOk.setOnClickListener(this);
    }

    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("Instructions", mInstructionsText);
		outState.putString("Prefill", mPrefilledMessage);
		outState.putInt("InputType", mInputType);
		outState.putInt("Special", mSpecial);
	}


	public void onClick(View view) {
	    // Cancel does no check and returns whatever text is present, even empty.
	    if (view == mBtnCancel)
	    	Return(Activity.RESULT_CANCELED);
	    if (view == mBtnOk) {
	    	String entry = mEntryField.getText().toString();
	    	
	    	if(entry != null) entry = entry.trim();
	    	// Empty or whitespace-only input shakes the field and keeps the screen open.
	    	if (entry == null || entry.length() == 0) {
        		mEntryField.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));	// animate it visually shake to show it's wrong
	    	} else {
	    		Return(Activity.RESULT_OK);
	    	}
	    }
	}

	
	private void Return(int resultCode) {
		// Trimmed again here so both buttons return the same form; "  Paris " comes back as
		// "Paris".
		String entry = mEntryField.getText().toString().trim();

		Bundle returnBundle = new Bundle();
		returnBundle.putString("Entry", entry);
		
		Intent intent = new Intent();
		intent.putExtras(returnBundle);

		setResult(resultCode, intent);
		finish();
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id gets the same dialog built by the application.
		return wikiApplication.CreateDialog(this);
	}
}
