/*
 * Lists the non-deleted rows of the TEMPLATE table and lets the user apply, create, rename, remove
 * or open one. Tapping a row copies each non-deleted TEMPLATE_ITEM of that template into
 * EATEN_LIST for the day given by the DAY_ID extra, stamps each copy with the current time,
 * recalculates that day through Day.recalcStat, and finishes. New names and renamed names come
 * back from EnterTextDialogActivity in onActivityResult and are told apart by request code. A new
 * template is inserted first and then opened in TemplateItemsActivity. The field c holds the list
 * cursor that refresh rebuilds on every resume, and the click and context-menu handlers move it to
 * read the chosen row.
 */
package org.brivozo.caltr;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

import org.brivozo.caltr.adapters.BasicCaltrAdapter;
import org.brivozo.caltr.database.DbFuncs;
import org.brivozo.caltr.dialogs.EnterTextDialogActivity;
import org.brivozo.caltr.models.Day;
import org.brivozo.caltr.util.Etc;

public class TemplateActivity extends SherlockListActivity {

	/**
	 * List cursor that refresh replaces; handlers read the row at a list position straight from
	 * it, so the adapter and c must stay in the same row order.
	 */
	Cursor c;
	public static final int RENAME_REQUEST = 11355;
	public static final int SET_NAME_REQUEST = 884563545;
	private CaltrApp app;
	/**
	 * Day that applied templates are added to; -1 when the starting intent has no DAY_ID extra.
	 */
	long dayId;

	public static final int REMOVE_MENU_ITEM_ID = 165846;
	public static final int RENAME_MENU_ITEM_ID = 763463;
	public static final int EDIT_MENU_ITEM_ID = 7963;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Etc.initTheme(this);

		setContentView(R.layout.ac_templates);
		app = (CaltrApp) getApplicationContext();
		dayId = getIntent().getLongExtra("DAY_ID", -1);
		// Lets a long press on a row open the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());

		ActionBar aBar = getSupportActionBar();
		aBar.setHomeButtonEnabled(true);
		aBar.setDisplayHomeAsUpEnabled(true);
		aBar.setTitle(R.string.templates);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so renames, removals and edits made in TemplateItemsActivity show
		// up on return.
		refresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		c.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.templates, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.m_template_add_item:
			addItemBtnClicked();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Re-runs the query on each call and swaps in a new adapter. A row whose DELETED is NULL is
	 * hidden along with DELETED = 1, because NULL <> 1 is not true in SQL.
	 */
	private void refresh() {
		c = app.getDb().rawQuery(
				"select * from TEMPLATE where DELETED <> 1", null);
		BasicCaltrAdapter adapter = new BasicCaltrAdapter(this,
				R.layout.adp_product_list, c, new String[] { "NAME",
						"CALORIES", "PROTEIN", "FAT", "CARBOHYDRATES" },
				new int[] { R.id.text1, R.id.text3 });
		setListAdapter(adapter);
	}

	/**
	 * Only asks for a name here; the template row is created in onActivityResult once
	 * SET_NAME_REQUEST returns RESULT_OK.
	 */
	public void addItemBtnClicked() {
		Intent setNameIntent = new Intent(this, EnterTextDialogActivity.class);
		setNameIntent.putExtra("TITLE", "Название");
		startActivityForResult(setNameIntent, SET_NAME_REQUEST);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		c.moveToPosition(position);
		addToEatenList(c.getLong(c.getColumnIndex("_id")));
		// Runs after the inserts, so the recalculated day includes the copied entries.
		Day.recalcStat(app, dayId);
		c.close();
		finish();
	}

	/**
	 * Copies each column as a string, one EATEN_LIST insert per template item. MEALFK is kept, so
	 * every entry stays under its original meal. A template with no live items inserts nothing.
	 */
	private void addToEatenList(final long id) {
		Cursor buf = app.getDb().rawQuery(
				"select * from TEMPLATE_ITEM where TEMPLATEFK = " + id
						+ " and DELETED <> 1", null);
		if (buf.moveToFirst()) {
			do {
				ContentValues cv = new ContentValues();
				cv.put("NAME", buf.getString(buf.getColumnIndex("NAME")));
				cv.put("NAME_LOW",
						buf.getString(buf.getColumnIndex("NAME_LOW")));
				cv.put("MANUFACTURER",
						buf.getString(buf.getColumnIndex("MANUFACTURER")));
				cv.put("MANUFACTURER_LOW",
						buf.getString(buf.getColumnIndex("MANUFACTURER_LOW")));
				cv.put("MEALFK", buf.getString(buf.getColumnIndex("MEALFK")));
				cv.put("CALLORIES",
						buf.getString(buf.getColumnIndex("CALLORIES")));
				cv.put("CARBOHYDRATES",
						buf.getString(buf.getColumnIndex("CARBOHYDRATES")));
				cv.put("PROTEIN", buf.getString(buf.getColumnIndex("PROTEIN")));
				cv.put("FAT", buf.getString(buf.getColumnIndex("FAT")));
				cv.put("QUANTITY",
						buf.getString(buf.getColumnIndex("QUANTITY")));

				cv.put("DAY_ID", dayId);
				// Reads the clock for each item, so copies made across a minute boundary can get
				// different times.
				Calendar cal = Calendar.getInstance();
				// Pads only the minutes. At 9:05 this gives "9:05", at 14:30 it gives "14:30", and
				// the hour is never zero-padded.
				String s = cal.get(Calendar.MINUTE) > 9 ? String.valueOf(cal
						.get(Calendar.MINUTE)) : "0"
						+ cal.get(Calendar.MINUTE);
				String time = cal.get(Calendar.HOUR_OF_DAY) + ":" + s;
				cv.put("EATEN_TIME", time);
				DbFuncs.insert(app.getDb(), "EATEN_LIST", null, cv);
			} while (buf.moveToNext());
		}
		buf.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The ids set here are the ones matched in onContextItemSelected.
		menu.add(0, REMOVE_MENU_ITEM_ID, 0, getResources().getString(
				R.string.remove));
		menu.add(0, RENAME_MENU_ITEM_ID, 0, getResources().getString(
				R.string.rename));
		menu.add(0, EDIT_MENU_ITEM_ID, 0, getResources().getString(
				R.string.details));
	}

	/**
	 * Row id of the template whose context menu was opened last. The remove dialog and the
	 * RENAME_REQUEST result read it later, after this handler has returned.
	 */
	long id;

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean res = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
				.getMenuInfo();
		// info.position indexes c directly, because the adapter was built over c.
		c.moveToPosition(info.position);
		id = c.getInt(c.getColumnIndex("_id"));

		switch (menuItem.getItemId()) {
		case REMOVE_MENU_ITEM_ID:
			AlertDialog dialog = new AlertDialog.Builder(this).setMessage(
					getString(R.string.sure_remove_template)).setPositiveButton(
					R.string.yes_btn, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reads the field id when Yes is pressed, not the value at the moment
							// the menu item was chosen.
							removeFromList(id);
						}
					}).setNegativeButton(R.string.no_btn, null).create();
			dialog.show();
			res = true;
			break;

		case RENAME_MENU_ITEM_ID:
			Intent setNameIntent = new Intent(this,
					EnterTextDialogActivity.class);
			String name = c.getString(c.getColumnIndex("NAME"));
			setNameIntent.putExtra("TITLE", "Название");
			// Pre-fills the dialog with the current name.
			setNameIntent.putExtra("TEXT", name);
			startActivityForResult(setNameIntent, RENAME_REQUEST);
			break;
		case EDIT_MENU_ITEM_ID:
			Intent edit = new Intent(this, TemplateItemsActivity.class);
			edit.putExtra("ID", id);
			edit.putExtra("TEMPLATE_NAME", c.getString(c.getColumnIndex("NAME")));
			startActivity(edit);
			res = true;
			break;
		default:

		}
		return res;
	}

	/**
	 * Removes the template row and every TEMPLATE_ITEM row whose TEMPLATEFK points to it, then
	 * reloads the list.
	 */
	private void removeFromList(final long id) {
		Log.w("SANDWICH", "Removing Item");
		DbFuncs.delete(app.getDb(), "TEMPLATE", "_id=" + id, null);
		DbFuncs.delete(app.getDb(), "TEMPLATE_ITEM", "TEMPLATEFK=" + id, null);
		refresh();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SET_NAME_REQUEST && resultCode == RESULT_OK) {
			Intent addTemplateIntent = new Intent(this, TemplateItemsActivity.class);
			String name = data.getStringExtra("RESULT");
			// Inserts before starting the editor, so TemplateItemsActivity receives the new row id
			// to attach items to.
			addTemplateIntent.putExtra("ID", createNewTemplate(name));
			addTemplateIntent.putExtra("TEMPLATE_NAME", name);
			startActivity(addTemplateIntent);
		}
		if (requestCode == RENAME_REQUEST && resultCode == RESULT_OK) {
			ContentValues cv = new ContentValues();
			cv.put("NAME", data.getStringExtra("RESULT"));
			// Targets the row saved in the field id when the rename was chosen from the context
			// menu.
			DbFuncs.update(app.getDb(), "TEMPLATE", cv, "_id=" + id, null);
			refresh();
		}
	}

	/**
	 * Returns what DbFuncs.insert returns, which callers use as the new template's id.
	 */
	private long createNewTemplate(final String name) {
		ContentValues cv = new ContentValues();
		cv.put("NAME", name);
		return DbFuncs.insert(app.getDb(), "TEMPLATE", null, cv);
	}
}
