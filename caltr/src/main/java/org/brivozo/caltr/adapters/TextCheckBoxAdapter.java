/*
 * Shows each cursor row as a name with a checkbox whose state comes from the BOUND column.
 * bindView detaches the caller's listener, sets the state and the row id tag, then reattaches it,
 * so the listener fires only on later changes.
 */
package org.brivozo.caltr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.brivozo.caltr.R;

public class TextCheckBoxAdapter extends CursorAdapter {

	private LayoutInflater mInflater;
	private CompoundButton.OnCheckedChangeListener mCheckBoxListener;

	public TextCheckBoxAdapter(Context context, Cursor c, int flags,
			CompoundButton.OnCheckedChangeListener checkBoxListener) {
		super(context, c, flags);
		mContext = context;
		mCheckBoxListener = checkBoxListener;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		return mInflater.inflate(R.layout.adp_text_checkbox, viewGroup, false);

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView text1 = (TextView) view.findViewById(R.id.atc_text1);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.atc_checkbox);

		if (cursor != null) {
			final String NAME = cursor.getString(cursor
					.getColumnIndex("NAME"));

			text1.setText(NAME);
			// A recycled row still has the listener; showing this row's state must not fire it.
			checkBox.setOnCheckedChangeListener(null);
			// Checked whenever BOUND holds any non-null value, whatever that value is.
			checkBox.setChecked(!cursor.isNull(cursor
					.getColumnIndex("BOUND")));
			// The listener can read the row _id from this tag under the tag_id key, as a Long.
			checkBox.setTag(R.string.tag_id, cursor.getLong(cursor
					.getColumnIndex("_id")));

			checkBox.setOnCheckedChangeListener(mCheckBoxListener);
		}
	}
}
