/*
 * Loads a contact's photo by phone number off the UI thread, then shows it in the given image
 * view, or hides the view when no bitmap comes back.
 */
package com.dorrirex.autocallrecorder.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.dorrirex.autocallrecorder.utils.Utils;

public class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {

	private ImageView imv;
	private String number;
	private Context context;

	public LoadImageTask(Context context, ImageView imv, String number) {
		this.imv = imv;
		this.number = number;
		this.context = context;
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		return Utils.getBitmapByContactNumber(context, number, false);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// A null view is tolerated, since both branches check it before touching it.
		if (result != null && imv != null) {
			imv.setVisibility(View.VISIBLE);
			imv.setImageBitmap(result);
		} else if (imv != null) {
			imv.setVisibility(View.GONE);
		}
	}
}
