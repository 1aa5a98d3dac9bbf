/*
 * Shows the meals from Meal.query in a list and works only inside AddItemActivity, reading its app
 * field to query and writing its mealId back before calling addToMeal.
 */
package org.brivozo.caltr_lite.dialogs;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import org.brivozo.caltr_lite.AddItemActivity;
import org.brivozo.caltr_lite.R;
import org.brivozo.caltr_lite.models.Meal;

/**
 * Asks AddItemActivity for the meal when none was given. A tap sets the activity's mealId to the
 * meal's _id and adds the product to it.
 */
public class MealDialog extends SherlockDialogFragment implements AdapterView.OnItemClickListener {

	/**
	 * Stays open while the view exists and is closed in onDestroyView.
	 */
	private Cursor c;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_simple_list, container, false);
		getDialog().setTitle(R.string.meal_not_specified);
		// Any host other than AddItemActivity makes this cast throw ClassCastException.
		c = Meal.query(((AddItemActivity) getActivity()).app);
		ListView list = (ListView) v.findViewById(android.R.id.list);
		list.setAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, c,
				new String[] { "NAME" }, new int[] { android.R.id.text1 }, 0));
		list.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AddItemActivity activity = (AddItemActivity) getActivity();
		// mealId is set before the dialog is dismissed and addToMeal is called, so the chosen
		// meal's _id is already in place when the product is added.
		activity.mealId = id;
		dismiss();
		activity.addToMeal();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		c.close();
	}
}
