/*
 * Dialog fragment that shows a list's name as the title and its description as the text. It reads
 * NAME, DESCRIPTION and DOWNLOADED for the list id from the cursor returned by List.get. "Show
 * products" opens ListProductsActivity for that list, or shows a toast if the list is not
 * downloaded. OK only closes the dialog.
 */
package org.brivozo.caltr.dialogs;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import org.brivozo.caltr.CaltrApp;
import org.brivozo.caltr.ListProductsActivity;
import org.brivozo.caltr.R;
import org.brivozo.caltr.models.List;

public class ListDescriptionDialog extends SherlockDialogFragment implements View.OnClickListener {
	private CaltrApp app;
	private long id;
	private boolean downloaded;
	
	/**
	 * Used when the fragment manager recreates the dialog; app and id are then filled in by
	 * onCreateView from the arguments.
	 */
	public ListDescriptionDialog() {
	}
	
	public ListDescriptionDialog(CaltrApp app, long id) {
		this.app = app;
		this.id = id;
		// The fragment manager recreates the dialog with the no-argument constructor and keeps
		// its arguments, from which onCreateView reads the list again.
		Bundle args = new Bundle();
		args.putLong("LIST_ID", id);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null app means the no-argument constructor was used, so the application comes from the
		// hosting activity and the id from the arguments.
		if (app == null) {
			app = (CaltrApp) getSherlockActivity().getApplication();
			id = getArguments().getLong("LIST_ID");
		}
		View v = inflater.inflate(R.layout.dialog_listdescription, container, false);
		int[] buttons = {R.id.dl_show_products_btn, R.id.dl_ok_btn};
		for (int btnId : buttons) {
			v.findViewById(btnId).setOnClickListener(this);
		}
		
		// Reads the columns without moving the cursor first, so the cursor must already be on the
		// list's row.
		Cursor listCursor = List.get(this.app.getDb(), id);
		String listName = listCursor.getString(listCursor.getColumnIndex("NAME"));
		String listDescription = listCursor.getString(listCursor.getColumnIndex("DESCRIPTION"));
		// Only DOWNLOADED equal to 1 counts as downloaded; onClick checks this flag before opening
		// the products.
		downloaded = listCursor.getInt(listCursor.getColumnIndex("DOWNLOADED")) == 1;
		listCursor.close();
		
		TextView textView = (TextView) v.findViewById(R.id.dl_text);
		getDialog().setTitle(listName);
		textView.setText(listDescription);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.dl_show_products_btn:
			// The dialog stays open when the list is not downloaded.
			if (!downloaded) {
				Toast.makeText(getSherlockActivity(), app.getString(R.string.list_not_downloaded_msg), Toast.LENGTH_SHORT).show();
				break;
			}
			dismiss();
			Intent intent = new Intent(getSherlockActivity(), ListProductsActivity.class);
			intent.putExtra("LIST_ID", this.id);
			startActivity(intent);
			break;
		case R.id.dl_ok_btn:
			dismiss();
			break;			
		}
	}
}
