/*
 * Shows cursor rows as a name beside a checkbox that reflects whether the row's BOUND column is
 * non-null. bindView gives the checkbox the row's _id as a tag and then re-attaches the caller's
 * listener, so the listener can tell which row was toggled.
 */
package org.brivozo.caltr_lite.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.brivozo.caltr_lite.R;

public class TextCheckBoxAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	private CompoundButton.OnCheckedChangeListener mCheckBoxListener;
	
	public TextCheckBoxAdapter(Context context, Cursor c, int flags, CompoundButton.OnCheckedChangeListener checkBoxListener) {
		super(context, c, flags);
		this.mContext = context;
		this.mCheckBoxListener = checkBoxListener;
		this.mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		return mInflater.inflate(R.layout.adp_text_checkbox, viewGroup, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView text = (TextView) view.findViewById(R.id.atc_text1);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.atc_checkbox);
		
		if (cursor != null) {
			text.setText(cursor.getString(cursor.getColumnIndex("NAME")));
			// A recycled row still has the listener; showing this row's state must not fire it.
			checkBox.setOnCheckedChangeListener(null);
			// Checked means BOUND holds any value, including 0; only SQL NULL leaves it unchecked.
			checkBox.setChecked(!cursor.isNull(cursor.getColumnIndex("BOUND")));
			// The id is stored as a Long under the tag_id key, and the listener must read it back
			// with the same key.
			checkBox.setTag(R.string.tag_id, Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
			checkBox.setOnCheckedChangeListener(mCheckBoxListener);
		}
	}
}
