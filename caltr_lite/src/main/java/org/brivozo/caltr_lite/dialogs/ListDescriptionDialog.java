/*
 * Shows a saved list's name and description and can open its products screen. The list row is read
 * once, when the view is built. The DOWNLOADED flag from that row decides whether "show products"
 * opens ListProductsActivity or only shows a toast.
 */
package org.brivozo.caltr_lite.dialogs;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import org.brivozo.caltr_lite.CaltrApp;
import org.brivozo.caltr_lite.ListProductsActivity;
import org.brivozo.caltr_lite.R;
import org.brivozo.caltr_lite.models.List;

public class ListDescriptionDialog extends SherlockDialogFragment implements View.OnClickListener {
	/**
	 * Set in onCreateView from the DOWNLOADED column, which counts as downloaded only when it
	 * equals 1.
	 */
	private boolean downloaded;
	private long id;
	private CaltrApp app;

	public ListDescriptionDialog() {
	}

	public ListDescriptionDialog(final CaltrApp app, final long id) {
		this.app = app;
		this.id = id;
		// The fragment manager recreates the dialog with the no-argument constructor and keeps
		// its arguments, from which onCreateView reads the list again.
		final Bundle args = new Bundle();
		args.putLong("LIST_ID", id);
		setArguments(args);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// A null app means the no-argument constructor was used, so both app and id must be
		// restored before the query below.
		if (app == null) {
			app = (CaltrApp) getSherlockActivity().getApplication();
			id = getArguments().getLong("LIST_ID");
		}
		final View v = inflater.inflate(R.layout.dialog_listdescription, container, false);

		final int buttons[] = { R.id.dl_show_products_btn, R.id.dl_ok_btn };
		for (final int btnId : buttons)
			v.findViewById(btnId).setOnClickListener(this);

		// The cursor is read in place, then closed before the view is returned. Only the name,
		// description and flag are kept.
		final Cursor list = List.get(app.getDb(), id);
		final String listName = list.getString(list.getColumnIndex("NAME"));
		final String listDescription = list.getString(list.getColumnIndex("DESCRIPTION"));
		downloaded = list.getInt(list.getColumnIndex("DOWNLOADED")) == 1;
		list.close();

		final TextView textView = (TextView) v.findViewById(R.id.dl_text);

		getDialog().setTitle(listName);
		textView.setText(listDescription);

		return v;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.dl_show_products_btn:
			// The dialog stays open on this path so the user can still press OK.
			if (!downloaded) {
				Toast.makeText(getSherlockActivity(), app.getString(R.string.list_not_downloaded_msg), Toast.LENGTH_SHORT).show();
				break;
			}
			dismiss();
			final Intent intent = new Intent(getSherlockActivity(), ListProductsActivity.class);
			// The same key as the constructor's arguments carries the list id to the products
			// screen.
			intent.putExtra("LIST_ID", id);
			startActivity(intent);
			break;
		case R.id.dl_ok_btn:
			dismiss();
			break;
		default:
			break;
		}
	}
}
