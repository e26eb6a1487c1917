/*
 * Adds day sections to the flat recording list. reloadData(int) reloads the rows, then scans them
 * once to note each day's label and first row, and notifies the listener. The section getters read
 * those two lists, so they match the rows only after that reload; isFirstOfDay compares
 * neighbouring rows directly.
 */
package com.dorrirex.autocallrecorder.adapter;

import android.content.Context;
import android.widget.SectionIndexer;

import java.util.ArrayList;

// The recordings of one tab grouped by day; the sections are the days.
public class GroupContactInfoAdapter extends ListCallAdapter implements SectionIndexer {

	public interface DataChangeListener {
		void onDataChange();
	}

	private DataChangeListener listener;
	private ArrayList<String> days = new ArrayList<String>();
	private ArrayList<Integer> firstRows = new ArrayList<Integer>();

	public GroupContactInfoAdapter(Context context, int tabType) {
		super(context, tabType);
	}

	public void setOnDataChangeListener(DataChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Rows come newest first, so equal days sit together and one pass finds each day's first row.
	 * For rows dated today, today, yesterday, days becomes [today, yesterday] and firstRows
	 * becomes [0, 2].
	 */
	public void reloadData(int tag) {
		reloadData();
		days.clear();
		firstRows.clear();
		for (int i = 0; i < getCount(); i++) {
			if (isFirstOfDay(i)) {
				days.add(getDay(i));
				firstRows.add(i);
			}
		}
		if (listener != null) {
			listener.onDataChange();
		}
	}

	@Override
	protected boolean isFirstOfDay(int position) {
		// Row 0 always starts a day; any later row starts one when its formatted date differs from
		// the row above it.
		return position == 0 || !getDay(position).equals(getDay(position - 1));
	}

	@Override
	public Object[] getSections() {
		return days.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		return firstRows.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Each day appears once in days, so its label finds a single section; a row whose day is
		// not listed gives -1.
		return days.indexOf(getDay(position));
	}
}
