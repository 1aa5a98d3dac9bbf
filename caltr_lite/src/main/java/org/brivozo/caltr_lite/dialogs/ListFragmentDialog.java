/*
 * Builds a list of the editable lists from a cursor that lives as long as the dialog's view:
 * onCreateView opens it and hands it to the adapter, and onDestroyView closes it.
 */
package org.brivozo.caltr_lite.dialogs;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import org.brivozo.caltr_lite.CaltrApp;
import org.brivozo.caltr_lite.R;
import org.brivozo.caltr_lite.models.List;

/**
 * Lists the user's editable lists. A tap passes the list's _id to the host activity, which must
 * implement ListFragmentDialogSelectedListener, and closes the dialog.
 */
public class ListFragmentDialog extends SherlockDialogFragment implements AdapterView.OnItemClickListener {

	public interface ListFragmentDialogSelectedListener {
		void onListFragmentSelected(long id);
	}

	private String title;
	/**
	 * Opened in onCreateView and closed in onDestroyView, and the adapter reads it in between.
	 */
	private Cursor c;

	public ListFragmentDialog() {
	}

	/**
	 * A null title shows the dialog without a title bar.
	 */
	public ListFragmentDialog(String title) {
		// The no-argument constructor leaves title null, so a dialog recreated that way has no
		// title bar.
		this.title = title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_listdialog, container, false);
		if (title == null)
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			getDialog().setTitle(title);
		// The adapter needs an _id column in this cursor; its value is the id passed to
		// onItemClick.
		c = List.getEditable((CaltrApp) getActivity().getApplicationContext());
		ListView list = (ListView) v.findViewById(android.R.id.list);
		list.setAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, c,
				new String[] { "NAME" }, new int[] { android.R.id.text1 }, 0));
		list.setOnItemClickListener(this);
		return v;
	}

	/**
	 * If the host activity does not implement ListFragmentDialogSelectedListener, the cast throws
	 * ClassCastException.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((ListFragmentDialogSelectedListener) getActivity()).onListFragmentSelected(id);
		dismiss();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each new view queries again, so this view's cursor is closed when the view goes.
		c.close();
	}
}
