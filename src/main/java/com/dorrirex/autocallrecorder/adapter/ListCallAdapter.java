/*
 * Builds the list of recordings for one tab from the file names in the incoming and outgoing
 * folders, sorted newest first, and keeps a second view of it filtered by contact name. reloadData
 * rebuilds calls, then filter picks shown, which every adapter getter reads. searchByName and
 * cancelSearch only change the query and filter again. Subclasses decide where day headers appear
 * by overriding isFirstOfDay; here no header ever shows.
 */
package com.dorrirex.autocallrecorder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrirex.autocallrecorder.R;
import com.dorrirex.autocallrecorder.asynctask.LoadImageTask;
import com.dorrirex.autocallrecorder.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

// The recordings of one tab (0 all, 1 incoming, 2 outgoing), newest first.
public class ListCallAdapter extends BaseAdapter {

	/**
	 * One recording, parsed from its file name. name holds the contact name, or the number itself
	 * when no contact matches.
	 */
	static class Call {
		String number, name;
		long time;
	}

	private Context context;
	private int tabType;
	private ArrayList<Call> calls = new ArrayList<Call>();
	/**
	 * Either calls itself, when no query is set, or a filtered copy of it.
	 */
	private ArrayList<Call> shown = calls;
	private String query;

	public ListCallAdapter(Context context, int tabType) {
		this.context = context;
		this.tabType = tabType;
	}

	public void reloadData() {
		calls = new ArrayList<Call>();
		// dir 1 is the incoming folder and dir 2 the outgoing one, so tab 0 reads both and tabs 1
		// and 2 each read one.
		for (int dir = 1; dir <= 2; dir++) {
			if (tabType == 0 || tabType == dir) {
				for (File file : Utils.getRecordDir(context, dir == 1).listFiles()) {
					String name = file.getName();
					// Names are number_millis.ext, as Utils.getRecordFile writes them. For
					// 5551111_1700000000000.amr, the number is 5551111 and the time is
					// 1700000000000. A name with no underscore or a non-numeric time throws here.
					int split = name.lastIndexOf('_');
					Call call = new Call();
					call.number = name.substring(0, split);
					// Contacts are looked up once per file during a reload, not once per drawn
					// row.
					call.name = Utils.getContactName(context, call.number);
					call.time = Long.parseLong(name.substring(split + 1, name.lastIndexOf('.')));
					calls.add(call);
				}
			}
		}
		Collections.sort(calls, new Comparator<Call>() {
			@Override
			public int compare(Call a, Call b) {
				// Comparing b to a gives descending time, so the newest comes first.
				return Long.compare(b.time, a.time);
			}
		});
		filter();
	}

	private void filter() {
		shown = calls;
		if (query != null) {
			shown = new ArrayList<Call>();
			for (Call call : calls) {
				// The query is already lower-cased, so matching ignores case. Callers without a
				// contact are matched on their number.
				if (call.name.toLowerCase().contains(query)) {
					shown.add(call);
				}
			}
		}
		// The list redraws from shown after every reload and every filter change.
		notifyDataSetChanged();
	}

	public void searchByName(String text) {
		// An empty text still sets a query, and it matches every name.
		query = text.toLowerCase();
		filter();
	}

	public void cancelSearch() {
		query = null;
		filter();
	}

	protected String getDay(int position) {
		// Uses the default date style of the device locale, so two rows share a day exactly when
		// their formatted dates are equal.
		return DateFormat.getDateInstance().format(shown.get(position).time);
	}

	protected boolean isFirstOfDay(int position) {
		return false;
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public Object getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is filtered or reloaded.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_call, parent, false);
		}
		Call call = shown.get(position);
		TextView header = view.findViewById(R.id.header);
		// Visibility is set on every call, so a recycled row never keeps another row's header
		// state.
		header.setVisibility(isFirstOfDay(position) ? View.VISIBLE : View.GONE);
		header.setText(getDay(position));
		((TextView) view.findViewById(R.id.name)).setText(call.name);
		((TextView) view.findViewById(R.id.time)).setText(
				DateFormat.getTimeInstance(DateFormat.SHORT).format(call.time));
		// Photo loading goes to a new LoadImageTask for every row drawn, including recycled ones.
		new LoadImageTask(context, view.findViewById(R.id.photo), call.number).execute();
		return view;
	}
}
