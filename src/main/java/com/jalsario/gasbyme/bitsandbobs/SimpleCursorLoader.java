package com.jalsario.gasbyme.bitsandbobs;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalsario.gasbyme.model.CurStation;

/**
 * Loads a CurStation off the main thread. It keeps the delivered cursor for a later start, and
 * closes a cursor once it is replaced, cancelled or reset.
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<CurStation> {

	private CurStation mCursor;

	public SimpleCursorLoader(Context context) {
		super(context);
	}

	@Override
	public abstract CurStation loadInBackground();

	@Override
	public void deliverResult(CurStation cursor) {
		if (isReset()) {
			close(cursor);
			return;
		}
		CurStation oldCursor = mCursor;
		mCursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		if (oldCursor != cursor) {
			close(oldCursor);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(CurStation cursor) {
		close(cursor);
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		close(mCursor);
		mCursor = null;
	}

	private static void close(CurStation cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
