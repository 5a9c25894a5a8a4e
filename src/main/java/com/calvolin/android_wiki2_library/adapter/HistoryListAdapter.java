/*
 * Backs a ListActivity's list of history titles. Each row shows a title and a remove button, and
 * both views are tagged with the title string. Rows are reused through a ViewHolder kept in the
 * row's tag. When scrolling stops, the first visible position and its pixel offset are stored in
 * public fields.
 */
package com.calvolin.android_wiki2_library.adapter;

import android.app.ListActivity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class HistoryListAdapter extends BaseAdapter implements AbsListView.OnScrollListener
{
	/**
	 * Every row uses this single view type, matching the count of 1 from getViewTypeCount.
	 */
	private static int HISTORY = 0;
	
	private WeakReference<ListActivity> mListActivity;
	private LayoutInflater mInflater;

	public int mFirstVisiblePosition;
	public int mYCoordOfFirstVisibleView;

	public Vector<String> mList;
	
	public boolean mIsFocused = false;
	public boolean mActivelyScrolling = false;
	
	public HistoryListAdapter(ListActivity activity)
	{
		mList = new Vector<String>();
		mListActivity = new WeakReference<ListActivity>(activity);
		mInflater = LayoutInflater.from(activity);
	}
	
	public void ReconnectToActivity(ListActivity activity)
	{
        mListActivity = new WeakReference<ListActivity>(activity);
        mInflater = LayoutInflater.from(activity);
	}
	
	/**
	 * Drops both references. SaveScrollPosition checks for the null reference and does nothing,
	 * and ReconnectToActivity restores both.
	 */
	public void DestroyItemListAdapter()
	{
		mListActivity = null;
		mInflater = null;
	}
	
	public void clearList()
	{
		mList.clear();
		notifyDataSetChanged();
	}

	public int getCount() {
		if(mList == null)
			return 0;

		return mList.size();
	}

	public Object getItem(int position) {
		if(mList == null || position >= mList.size())
			return null;

		return mList.get(position);
	}

	public long getItemId(int position) {
		
		if(mList == null || position >= mList.size())
			return Utilities.LONG_NONE;

		// The id is a hash of the title, so identical titles get identical ids.
		return Utilities.HashStringToLong(mList.get(position));
	}
	
	@Override
	public int getItemViewType(int position) {
		return HISTORY;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	// convertView is the old view that has been recycled,
	// not the one we are currently returning.
	// It is used to avoid reinflating the list item layout
	// unnecessarily.
	
	static class ViewHolderForHistoryItem {
		TextView title;
		Button button;
	}

	public View getView(int position, View convertView, final ViewGroup parent) {

   	
   		if (mList == null)
   			return convertView;
   		
   		// A ViewHolder keeps references to children views to avoid unneccessary calls
   		//  to findViewById() on each row.
		ViewHolderForHistoryItem holder;
   		  final int pos = position;
		  String title = null;
		  Object oldObject = convertView == null ? null : convertView.getTag();
		  
		  // A recycled view is reused only when its tag is this holder class. Otherwise a fresh
		  // row is inflated and its children are looked up once.
		  if(oldObject == null || oldObject.getClass() != ViewHolderForHistoryItem.class)
		  {
			 convertView = mInflater.inflate(R.layout.history_item_list_row, null);
	         holder = new ViewHolderForHistoryItem();
	         holder.title = (TextView) convertView.findViewById(R.id.title);
	         holder.button = (Button) convertView.findViewById(R.id.remove_button);

	         convertView.setTag(holder);
		  }
		  else
		  {
			  holder = (ViewHolderForHistoryItem)convertView.getTag();
		  }
   		  
		  if (mList.size() > pos) {
			  title = mList.get(pos);

			  holder.title.setText(title);
			  holder.title.setTag(title);
			  
			  // The button is removed from its parent, so on recycled rows getParent returns null
			  // afterward and the removal is skipped.
			  if (wikiApplication.mSDKLevel <= Build.VERSION_CODES.CUPCAKE) {
				  // On SDK level 3 and below the remove button is taken out of the row
				  ViewParent container = holder.button.getParent();
				  if (container != null)
					  ((ViewGroup)container).removeView(holder.button);
				  
				  // and the title is made neither clickable nor focusable
				  holder.title.setClickable(false);
				  holder.title.setFocusable(false);
			  } else {
				  // The button's tag carries the row's title, which a click handler can read.
				  holder.button.setTag(title);
			  }
		  }
   		  
		  return convertView;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{ }

	/**
	 * Fling and touch scrolling both set the flag, and only the idle state clears it and records
	 * the position.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mActivelyScrolling = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			mActivelyScrolling = false;
			SaveScrollPosition();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mActivelyScrolling = true;
			break;
		}
	}

	public void SaveScrollPosition()
	{
		if (mListActivity != null)
		{
			ListActivity activity = mListActivity.get();
			if(activity != null) {
				mFirstVisiblePosition = activity.getListView().getFirstVisiblePosition();
				View view = activity.getListView().getChildAt(0);
				// A partly scrolled-off first row gives a negative top. With no child rows the
				// offset is 0.
				mYCoordOfFirstVisibleView = view != null ? view.getTop() : 0;
			}
		}
	}
}
