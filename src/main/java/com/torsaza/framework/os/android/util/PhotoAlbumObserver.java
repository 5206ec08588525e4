/*
 * Finds the newest JPEG or PNG added to external media in the last ten minutes and returns its
 * file path, or null when there is none or the query gives no cursor.
 */
package com.torsaza.framework.os.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;

public class PhotoAlbumObserver {
	private Context ctx;

	public PhotoAlbumObserver(Context context) {
		this.ctx = context;
	}

	public String getLastPhotoPath() {
		ContentResolver mContentResolver = ctx.getContentResolver();
		String where = "(mime_type='image/jpeg' OR mime_type='image/png') AND date_added >  "
				+ (System.currentTimeMillis() - 600000) / 1000;
		Cursor mCursor = mContentResolver.query(Media.EXTERNAL_CONTENT_URI, new String[] { Media._ID, Media.DATA },
				where, null, Media.DATE_ADDED + " DESC");

		String path = null;
		if (mCursor == null) {
			return path;
		}
		int count = mCursor.getCount();

		if (count > 0) {
			// With the rows sorted by date_added descending, the first row is the newest match.
			mCursor.moveToNext();
			path = mCursor.getString(mCursor.getColumnIndex(Media.DATA));
		}
		mCursor.close();
		return path;
	}
}
