/*
 * Stand-in for the CWAC MergeAdapter (com.commonsware.cwac.merge): only the members this project
 * calls, written from its callers.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One list made of pieces in the order they were added: single views (rows that are not enabled,
 * each with a view type of its own) and adapters (their rows, ids and view types).
 */
public class MergeAdapter extends BaseAdapter {

	private final List<Object> mPieces = new ArrayList<Object>();
	/** Set by find: the position within the found piece and the piece's first view type. */
	private int mLocal, mTypeOffset;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addView(View view) {
		mPieces.add(view);
		notifyDataSetChanged();
	}

	public void addAdapter(ListAdapter adapter) {
		mPieces.add(adapter);
		adapter.registerDataSetObserver(mObserver);
		notifyDataSetChanged();
	}

	private static int count(Object piece) {
		return piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
	}

	private static int types(Object piece) {
		return piece instanceof View ? 1 : ((ListAdapter) piece).getViewTypeCount();
	}

	private Object find(int position) {
		mTypeOffset = 0;
		for (Object piece : mPieces) {
			if (position < count(piece)) {
				mLocal = position;
				return piece;
			}
			position -= count(piece);
			mTypeOffset += types(piece);
		}
		throw new IndexOutOfBoundsException();
	}

	@Override
	public int getCount() {
		int n = 0;
		for (Object piece : mPieces) n += count(piece);
		return n;
	}

	@Override
	public Object getItem(int position) {
		Object piece = find(position);
		return piece instanceof View ? piece : ((ListAdapter) piece).getItem(mLocal);
	}

	@Override
	public long getItemId(int position) {
		Object piece = find(position);
		return piece instanceof View ? -1 : ((ListAdapter) piece).getItemId(mLocal);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object piece = find(position);
		return piece instanceof View ? (View) piece
				: ((ListAdapter) piece).getView(mLocal, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		int n = 0;
		for (Object piece : mPieces) n += types(piece);
		return Math.max(1, n);
	}

	@Override
	public int getItemViewType(int position) {
		Object piece = find(position);
		return piece instanceof View ? mTypeOffset
				: mTypeOffset + ((ListAdapter) piece).getItemViewType(mLocal);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		Object piece = find(position);
		return !(piece instanceof View) && ((ListAdapter) piece).isEnabled(mLocal);
	}
}
