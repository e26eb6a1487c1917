package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

// Stand-in for the outside widget: draws the pinned header with the first visible row's section
public class AmazingListView extends ListView {

	private View header;

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		header = view;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getAdapter() instanceof SectionIndexer && getChildCount() > 0) {
			SectionIndexer indexer = (SectionIndexer) getAdapter();
			((TextView) header).setText(String.valueOf(
					indexer.getSections()[indexer.getSectionForPosition(getFirstVisiblePosition())]));
			header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			header.layout(0, 0, getWidth(), header.getMeasuredHeight());
			header.draw(canvas);
		}
	}
}
