/*
 * Feeds an auto-complete field with title suggestions. Each filter pass calls the opensearch
 * handler with the typed text and the current wiki language, and the list it returns replaces the
 * adapter's own suggestion list. Count and items come from that list, not from the base array, so
 * results reach the view only through publishResults.
 */
package com.calvolin.android_wiki2_library.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.calvolin.android_wiki2_library.apihandler.OpenSearchWikiSearchJSONHandler;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Title suggestions for the search fields, asked of the wiki's opensearch in the current wiki
 * language as the user types.
 */
public class OpenSearchAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

	/**
	 * Replaced as a whole on each non-empty result, and left as it was when a pass finds nothing.
	 */
	private ArrayList<String> mSuggestions = new ArrayList<String>();

	public OpenSearchAutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public int getCount() {
		return mSuggestions.size();
	}

	@Override
	public String getItem(int position) {
		return mSuggestions.get(position);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			// Runs on the filter's own thread.
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null constraint skips the network call and returns results with count 0.
				if (constraint != null) {
					OpenSearchWikiSearchJSONHandler handler = new OpenSearchWikiSearchJSONHandler(constraint.toString(), wikiApplication.mCurrentWikiLanguage);
					try {
						if (handler.MakeCall() == Utilities.OK) {
							results.values = handler.GetResults();
							results.count = handler.GetResults().size();
						}
					} catch (IOException e) {
						Log.e("android_wiki2_library", "OpenSearchAutoCompleteAdapter: " + e);
					}
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Zero results, whether from a failed call, an IOException or an empty answer,
				// invalidate the view but keep the old suggestions.
				if (results != null && results.count > 0) {
					mSuggestions = (ArrayList<String>) results.values;
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}
}
