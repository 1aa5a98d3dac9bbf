/*
 * Lists the undeleted meals from the MEALS table in ORDER_NUMBER order. With the EDIT_ACTION
 * intent action it also shows an editing panel and a context menu to move, delete or rename a
 * meal. Without it, a tap returns the meal's row id as "MEAL_ID". New names and renames are typed
 * in EnterTextDialogActivity and come back through onActivityResult. The list cursor is reloaded
 * in onResume and after each change, and closed in onPause.
 */
package org.brivozo.caltr.dialogs;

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

import org.brivozo.caltr.CaltrApp;
import org.brivozo.caltr.R;
import org.brivozo.caltr.database.DbFuncs;
import org.brivozo.caltr.models.Meal;

public class ChooseMealDialogActivity extends ListActivity {
	public static final String EDIT_ACTION = "edit_action";
	
	/**
	 * Request codes that tell onActivityResult whether a returned name is for a new meal or a
	 * rename.
	 */
	public static final int ENTER_NEW_MEAL_NAME = 51529016;
	public static final int RENAME_MEAL = 1512;
	
	public static final int UP_MENU_ITEM_ID = 16;
	public static final int DOWN_MENU_ITEM_ID = 74;
	public static final int REMOVE_MENU_ITEM_ID = 37;
	public static final int RENAME_MENU_ITEM_ID = 4798;
	
	private CaltrApp app;
	boolean isEdit;
	/**
	 * Row id of the meal last picked from the context menu. The rename result and the delete
	 * confirmation both read it later, so it must be set before they run.
	 */
	long id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_edit_meals);
		this.app = (CaltrApp) this.getApplicationContext();
		
		isEdit = EDIT_ACTION.equals(this.getIntent().getAction());
		if (isEdit) {
			this.findViewById(R.id.dem_funcPanel).setVisibility(View.VISIBLE);
			// The context menu exists only in edit mode.
			this.registerForContextMenu(this.getListView());
		} else {
			this.findViewById(R.id.dem_funcPanel).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the cursor on each resume because onPause closes it.
		updateList();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (this.getListAdapter()!=null) 
			((SimpleCursorAdapter) this.getListAdapter()).getCursor().close();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// In edit mode a tap does nothing; changes go through the context menu.
		if (!isEdit) {
			Intent resultIntent = new Intent();
			// The id is the row's _id column, which SimpleCursorAdapter reports as the item id.
			resultIntent.putExtra("MEAL_ID", id);
			this.setResult(RESULT_OK, resultIntent);
			this.finish();
		}
	}
	
	public void addMealBtn(View v) {
		startActivityForResult(new Intent(this, EnterTextDialogActivity.class), ENTER_NEW_MEAL_NAME);
	}
    
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ENTER_NEW_MEAL_NAME) {
			if (resultCode == RESULT_OK) {
				String name = data.getStringExtra("RESULT");

				ContentValues cv = new ContentValues();
				// A new meal takes the next order number after the largest among undeleted meals,
				// so it appears last in the list.
				Cursor crsr = this.app.getDb().rawQuery("select max(ORDER_NUMBER) from MEALS where DELETED = 0", null);
				if (!crsr.moveToFirst()) {
					Toast.makeText(this, "Случилось что-то плохое", Toast.LENGTH_SHORT).show();
					crsr.close();
					return;
				}
				int order = crsr.getInt(0) + 1;
				crsr.close();
				
				cv.put("DELETED", 0);
				cv.put("NAME", name);
				cv.put("ORDER_NUMBER", order);
				DbFuncs.insert(this.app.getDb(), "MEALS", null, cv);
				updateList();
			}
		} else if (requestCode == RENAME_MEAL ) {
			if (resultCode == RESULT_OK) {
				String name = data.getStringExtra("RESULT");
								
				ContentValues cv = new ContentValues();
				cv.put("NAME", name);
				// Renames the row whose id was saved when the context menu item was picked.
				DbFuncs.update(this.app.getDb(), "MEALS", cv, "_id = " + id, null);
				updateList();
			}
		}
	}

    private Cursor getCursor() {
    	// The _id column is required by SimpleCursorAdapter, and the ORDER_NUMBER sort fixes the
    	// display order.
    	return this.app.getDb().rawQuery("select _id, ORDER_NUMBER, NAME from MEALS where DELETED = 0 order by ORDER_NUMBER", null);
    }
    
    private void updateList() {
    	if (this.getListAdapter() != null) {
    		((SimpleCursorAdapter) this.getListAdapter()).changeCursor(getCursor());
    	} else {
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
					getCursor(),new String[] { "NAME" }, new int[] { android.R.id.text1 });
    		this.setListAdapter(adapter);
    	}
    }
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	menu.add(0, UP_MENU_ITEM_ID, 0, this.getResources().getString(R.string.up));
    	menu.add(0, DOWN_MENU_ITEM_ID, 0, this.getResources().getString(R.string.down));
	    menu.add(0, REMOVE_MENU_ITEM_ID, 0, this.getResources().getString(R.string.remove));
	    menu.add(0, RENAME_MENU_ITEM_ID, 0, this.getResources().getString(R.string.rename));
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Saves the row id for later steps that finish after this method returns.
		id = getListAdapter().getItemId(info.position);

		switch (item.getItemId()) {
		case UP_MENU_ITEM_ID:
			Meal.moveUp(this.app, id);
			updateList();
			break;
		case DOWN_MENU_ITEM_ID:
			Meal.moveDown(this.app, id);
			updateList();
			break;
		case REMOVE_MENU_ITEM_ID:
			AlertDialog dialog = new AlertDialog.Builder(this).setMessage(
					getString(R.string.sure_remove_meals)).setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Reads the id field when the user confirms, not when the dialog
								// opened.
								Meal.delete(ChooseMealDialogActivity.this.app, id);
								updateList();
							}
						}).setNegativeButton(R.string.no_btn, null).create();
			dialog.show();
			break;
		case RENAME_MENU_ITEM_ID:
			Intent renameIntent = new Intent(this, EnterTextDialogActivity.class);
			// The adapter's item is the list cursor moved to the chosen row, so the current name
			// can be read from it to prefill the text field.
			Cursor c = (Cursor) getListAdapter().getItem(info.position);
			String text = c.getString(c.getColumnIndex("NAME"));
			renameIntent.putExtra("TEXT", text);
			startActivityForResult(renameIntent, RENAME_MEAL);
			break;
		default:
			result = false;
		}
		
		return result;
	}  
}
