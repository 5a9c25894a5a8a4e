/*
 * Lists the article titles stored in history, reloading them from the database on each resume and
 * opening a chosen title in the article tabs. The list adapter is kept in a static field of
 * wikiApplication, so a recreated activity reuses it through ReconnectToActivity. In onResume,
 * SetAdapter must run first because LoadFromDB, the status row and the scroll restore all read
 * mAdapter. Removing one title or clearing all of them calls onResume again, which rebuilds the
 * list and its total.
 */
package com.calvolin.android_wiki2_library.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.adapter.HistoryListAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.db.History;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.util.Vector;

public class wiki_History extends _wiki_BonfireListActivity
{
	/**
	 * Null until the first onResume runs SetAdapter, which is why onWindowFocusChanged and
	 * onDestroy check it.
	 */
	HistoryListAdapter mAdapter;
	
	@Override
	public int getChanceOfShowingAd() { return Ads.mChanceOfShowingAd_History; }

	@Override
	String getDefaultWindowTitle()
	{
		return getString(R.string.history_title);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		SetAdapter();
		LoadFromDB();
		SetStatusRowWithNumberOfItems();
		// Set whatever the position it was when they left this activity.
		if (mAdapter.mList != null && mAdapter.mList.size() > 0)
		{
			// Restores the first visible row and its pixel offset held by the adapter, which
			// userClickedOnTitle saves before opening an article; skipped for an empty list.
			mListView.setSelectionFromTop(mAdapter.mFirstVisiblePosition, mAdapter.mYCoordOfFirstVisibleView);
		}
	}
	
	@Override 
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (mAdapter != null)
		{
			mAdapter.mIsFocused = hasFocus;
		}
	}
	
	private void SetAdapter()
	{
		HistoryListAdapter adapterInCache = wikiApplication.mHistoryListAdapter;
		if (adapterInCache == null)
		{
			// With no cached adapter, a new one is created and stored so that later instances of
			// this activity reuse it.
			mListView.setAdapter(mAdapter = new HistoryListAdapter(this));
			wikiApplication.mHistoryListAdapter = mAdapter;
		}
		else
		{
			mAdapter = adapterInCache;
			mListView.setAdapter(adapterInCache);
			// Make the cached adapter point to the latest version of this Activity.
			mAdapter.ReconnectToActivity(this);
		}
		// The adapter is registered as the scroll listener each time, because the ListView may
		// belong to a new activity instance.
		mListView.setOnScrollListener(mAdapter);
	}
	
	private void LoadFromDB()
	{
		// Fill with new values from db.
		mAdapter.mList.clear();
		// GetAllHistory may return null, and the list then stays empty after the clear above, so
		// the status row shows a total of zero.
		Vector<String> titles = History.GetAllHistory();
		if (titles != null)
			mAdapter.mList.addAll(titles);
	}
	
	private void SetStatusRowWithNumberOfItems()
	{
		String XX_history_total = getString(R.string.XX_history_total);
		XX_history_total = XX_history_total.replace("XX", Country.mNumberFormatter.format(mAdapter.mList.size()));
		mStatusView.setText(XX_history_total);
		
		// Needed because LoadFromDB changed mList directly, so the ListView would otherwise keep
		// drawing the old rows.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		String title = (String)mAdapter.getItem(position);

		userClickedOnTitle(title);
	}
	
	public void titleClickHandler(View v)
	{
		// The title comes from the tag of the clicked view, not from a list position.
		String title = (String)v.getTag();
		userClickedOnTitle(title);
	}
	
	private void userClickedOnTitle(String title)
	{
		// Saved before leaving, so that returning runs onResume and scrolls back to the same
		// place.
		mAdapter.SaveScrollPosition();
		if (title != null)
		{
			wikiApplication.setGlobalQueryInPrepartionForLoading(this, title);
			Intent intent = new Intent(this, wiki_ArticleTabs.class);
			startActivity(intent);
		}
		else
		{
			Log.e("android_wiki2_library","titleClickHandler(): am.mRealTitle = null");
		}
		
		// Tracked even when title is null and nothing was opened.
		wikiApplication.mGoogleAnalyticsTracker.trackEvent("wiki_History","wiki_History - Chose article", title  , 0);
		wikiApplication.mGoogleAnalyticsTracker.dispatch();
	}
	
	public void removeButtonClickHandler(View v)
	{
		String title = (String)v.getTag();
		boolean deleted = History.DeleteFromHistory(title);
		if (deleted) 
		{
			// Add to analytics
			wikiApplication.mGoogleAnalyticsTracker.trackEvent("wiki_History", "wiki_History - Removed article", title  , 0);
			wikiApplication.mGoogleAnalyticsTracker.dispatch();

			// Re-running onResume reloads from the database, so the removed row and the updated
			// total both show.
			onResume();
		}
		else
		{
			Toast.makeText(this, "Could not delete '" + title + "' from history", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		if (mAdapter != null)
			mAdapter.DestroyItemListAdapter();
		super.onDestroy();
	}
	
	public void AskConfirmationForDeleteAllHistory()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_all_history_confirmation_question)
		       .setCancelable(false)
		       .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   History.DeleteAllHistory();
		        	   // Refreshes the list and the total, which becomes zero, after every row is
		        	   // deleted.
		        	   wiki_History.this.onResume();
		           }
		       })
		       .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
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
		inflater.inflate(R.menu.history, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_clear_all)
		{
			AskConfirmationForDeleteAllHistory();
		}
		else
		{
			wikiApplication.HandleGlobalMenuOptions(this, item);
		}
		
		// The superclass is called for every item, including those handled above.
		return super.onOptionsItemSelected(item);
	}
}
