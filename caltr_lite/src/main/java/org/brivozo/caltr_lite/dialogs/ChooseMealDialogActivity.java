/*
 * Shows the meals not marked deleted, in ORDER_NUMBER order, and works in two modes chosen by the
 * intent action. Without EDIT_ACTION, a tap returns the meal's row id in the "MEAL_ID" extra. With
 * it, the function panel and a context menu let the user add, move, rename and remove meals, and
 * each change is followed by updateList. Adding and renaming go through EnterTextDialogActivity
 * and come back in onActivityResult. The field id carries the row picked in the context menu over
 * to the rename result and the remove confirmation.
 */
package org.brivozo.caltr_lite.dialogs;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import org.brivozo.caltr_lite.CaltrApp;
import org.brivozo.caltr_lite.R;
import org.brivozo.caltr_lite.database.DbFuncs;
import org.brivozo.caltr_lite.models.Meal;

public class ChooseMealDialogActivity extends ListActivity {
	public static final String EDIT_ACTION = "edit_action";
	/**
	 * Request codes for onActivityResult and item ids for the context menu; the values within each
	 * group must differ.
	 */
	public static final int ENTER_NEW_MEAL_NAME = 51529016;
	public static final int RENAME_MEAL = 1512;
	public static final int UP_MENU_ITEM_ID = 16;
	public static final int DOWN_MENU_ITEM_ID = 74;
	public static final int REMOVE_MENU_ITEM_ID = 37;
	public static final int RENAME_MENU_ITEM_ID = 4798;

	private CaltrApp app;

	boolean isEdit;
	long id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_edit_meals);
		app = (CaltrApp) getApplicationContext();

		// Any other action, or none, selects picking mode.
		isEdit = EDIT_ACTION.equals(getIntent().getAction());

		if (isEdit) {
			// The context menu is registered only here, so onCreateContextMenu never runs in
			// picking mode.
			findViewById(R.id.dem_funcPanel).setVisibility(View.VISIBLE);
			// register list for context menu
			registerForContextMenu(getListView());
		} else {
			findViewById(R.id.dem_funcPanel).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the list on every resume, because onPause closes the adapter's cursor.
		updateList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (getListAdapter() != null) {
			((SimpleCursorAdapter) getListAdapter()).getCursor().close();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (!isEdit) {
			// chose meal
			Intent resultIntent = new Intent();
			// The id argument is the row's _id, which the cursor adapter reports as the item id;
			// it shadows the field id.
			resultIntent.putExtra("MEAL_ID", id);

			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}

	public void addMealBtn(View v) {
		startActivityForResult(new Intent(this, EnterTextDialogActivity.class),
				ENTER_NEW_MEAL_NAME);
	}

	/**
	 * Called when the sub activity is finished.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ENTER_NEW_MEAL_NAME) {
			if (resultCode == RESULT_OK) {
				// create new meal
				String name = data.getStringExtra("RESULT");
				ContentValues cv = new ContentValues();
				// New meals go after the last one: order is the largest ORDER_NUMBER among meals
				// not deleted, plus one, e.g. 3 becomes 4.
				Cursor crsr = app
						.getDb()
						.rawQuery(
								"select max(ORDER_NUMBER) from MEALS where DELETED = 0",
								null);
				if (!crsr.moveToFirst()) {
					Toast.makeText(this, 
							"Случилось что-то плохое", 
							Toast.LENGTH_SHORT).show();
					crsr.close();
				} else {
					int order = crsr.getInt(0) + 1;
					crsr.close();

					cv.put("DELETED", 0);
					cv.put("NAME", name);
					cv.put("ORDER_NUMBER", order);
					DbFuncs.insert(app.getDb(), "MEALS",
							null, cv);

					updateList();
				}
			}
		} else if (requestCode == RENAME_MEAL) {
			// rename meal
			if (resultCode == RESULT_OK) {
				String name = data.getStringExtra("RESULT");
				ContentValues cv = new ContentValues();
				cv.put("NAME", name);

				// Uses the id that onContextItemSelected saved when the rename was started.
				DbFuncs.update(app.getDb(), "MEALS", cv,
						"_id = " + id, null);

				updateList();
			}
		}
	}

	private Cursor getCursor() {
		// The _id column is required by SimpleCursorAdapter to supply item ids.
		return app.getDb().rawQuery(
				"select _id, ORDER_NUMBER, NAME from MEALS"
						+ " where DELETED = 0 order by ORDER_NUMBER", null);
	}

	private void updateList() {
		// changeCursor swaps in the new cursor and closes the previous one. The first call instead
		// creates an adapter that shows NAME in each row.
		if (getListAdapter() != null) {
			((SimpleCursorAdapter) getListAdapter()).changeCursor(getCursor());
		} else {
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_list_item_1, getCursor(),
					new String[] { "NAME" },
					new int[] { android.R.id.text1 });
			setListAdapter(adapter);
		}
	}

	/** Creating context (permanent - related to list) menu */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, UP_MENU_ITEM_ID, 0, getResources().getString(R.string.up));
		menu.add(0, DOWN_MENU_ITEM_ID, 0, getResources().getString(
				R.string.down));
		menu.add(0, REMOVE_MENU_ITEM_ID, 0, getResources().getString(
				R.string.remove));
		menu.add(0, RENAME_MENU_ITEM_ID, 0, getResources().getString(
				R.string.rename));
	}

	/** Menu item selected method for context menu */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Stored in the field so that the rename result and the later confirm click refer to the
		// same meal.
		id = getListAdapter().getItemId(info.position);
		switch (item.getItemId()) {
		case UP_MENU_ITEM_ID: {
			Meal.moveUp(app, id);
			updateList();

			return true;
		}
		case DOWN_MENU_ITEM_ID: {
			Meal.moveDown(app, id);
			updateList();

			return true;
		}
		case RENAME_MENU_ITEM_ID: {
			Intent renameIntent = new Intent(this, EnterTextDialogActivity.class);
			// The adapter item is its cursor moved to this row, so the current name is read from
			// it and passed as "TEXT" to prefill the dialog.
			Cursor c = (Cursor) getListAdapter().getItem(info.position);
			String text = c.getString(c.getColumnIndex("NAME"));

			renameIntent.putExtra("TEXT", text);
			startActivityForResult(renameIntent, RENAME_MEAL);

			return true;
		}
		case REMOVE_MENU_ITEM_ID: {
			new AlertDialog.Builder(this).setMessage(
					getString(R.string.sure_remove_meals)).setPositiveButton(
					R.string.yes_btn, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Meal.delete(app, id);
							updateList();
						}
					}).setNegativeButton(R.string.no_btn, null).create().show();

			return true;
		}
		}
		// Item ids not listed above are not handled here.
		return false;
	}
}
