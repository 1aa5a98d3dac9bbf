/*
 * Shows the items of one template grouped under meal headers and keeps the template's totals in
 * step with them. initAdapter builds a MergeAdapter that holds, for each meal from Meal.query, an
 * inflated header view followed by a ProductCursorAdapter over that meal's items in this template.
 * The header's plus button opens AddItemActivity with TEMPLATE_ADD_ACTION, the template id and the
 * meal id. refreshStat sums calories, carbohydrates, protein and fat over the non-deleted items,
 * shows the sums in four header texts and writes them back into the TEMPLATE row. Both run on
 * every resume, so items added or removed elsewhere appear on return.
 */
package org.brivozo.caltr;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.merge.MergeAdapter;

import java.text.NumberFormat;

import org.brivozo.caltr.adapters.ProductCursorAdapter;
import org.brivozo.caltr.database.DbFuncs;
import org.brivozo.caltr.models.Meal;
import org.brivozo.caltr.models.TemplateProduct;
import org.brivozo.caltr.util.Etc;

public class TemplateItemsActivity extends SherlockFragmentActivity {
	private TextView statText1;
	private TextView statText2;
	private TextView statText3;
	private TextView statText4;

	private CaltrApp app;
	private ListView mListView;
	private SharedPreferences prefs;
	/**
	 * Item id taken from the last context menu; the remove dialog reads it when Yes is pressed.
	 */
	private long productId;
	/**
	 * Template being edited; -1 when the intent has no ID extra.
	 */
	private long templateId;
	/**
	 * Uses the default locale and is limited to two fraction digits in onCreate. For example,
	 * 123.456 shows as "123.46" in an English locale.
	 */
	private NumberFormat nf = NumberFormat.getInstance();

	private static final int REMOVE_MENU_ITEM_ID = 9848965;
	private static final int VIEW_INFO_MENU_ITEM_ID = 456132;
	private static final int VIEW_INFO_REQUEST = 18423;

	/**
	 * Theme id returned by Etc.initTheme; setCustomThemeValues compares it with
	 * R.style.lightTheme.
	 */
	private int theme;

	public static final String TEMPLATE_ADD_ACTION = "TEMPLATE_ADD_ACTION";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		theme = Etc.initTheme(this);
		setContentView(R.layout.ac_template_items);
		// Must follow setContentView, because it looks up the header view.
		setCustomThemeValues();

		app = (CaltrApp) getApplicationContext();
		templateId = getIntent().getLongExtra("ID", -1);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mListView = (ListView) findViewById(android.R.id.list);
		// Needs app, templateId and prefs, so it has to stay after those are set.
		initAdapter();

		statText1 = (TextView) findViewById(R.id.statText1);
		statText2 = (TextView) findViewById(R.id.statText2);
		statText3 = (TextView) findViewById(R.id.statText3);
		statText4 = (TextView) findViewById(R.id.statText4);
		// Set before the first refreshStat, which only runs from onResume.
		nf.setMaximumFractionDigits(2);

		registerForContextMenu(mListView);

		ActionBar aBar = getSupportActionBar();
		aBar.setHomeButtonEnabled(true);
		aBar.setDisplayHomeAsUpEnabled(true);

		String templateName = getIntent().getStringExtra("TEMPLATE_NAME");
		if (templateName != null)
			aBar.setTitle(templateName);
	}

	private void setCustomThemeValues() {
		switch (theme) {
		case R.style.lightTheme:
			findViewById(R.id.ati_statHeader).setBackgroundColor(getResources()
					.getColor(R.color.footer_light));
			break;

		default:
			findViewById(R.id.ati_statHeader).setBackgroundColor(getResources()
					.getColor(R.color.footer));
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}

	private void refresh() {
		initAdapter();
		refreshStat();
	}

	/**
	 * An aggregate query without GROUP BY yields one row even when the template has no items.
	 */
	private Cursor getTotal() {
		return app.getDb().rawQuery(
				"select sum(CALLORIES) as CALLORIES, "
						+ "sum(CARBOHYDRATES) as CARBOHYDRATES, "
						+ "sum(PROTEIN) as PROTEIN, "
						+ "sum(FAT) as FAT "
						+ "from TEMPLATE_ITEM where TEMPLATEFK = "
						+ templateId + " and DELETED <> 1", null);
	}

	private void refreshStat() {
		Cursor tot = getTotal();
		if (tot.moveToFirst()) {
			String gram = getResources().getString(R.string.gram);
			String ccal = getResources().getString(R.string.cal);
			Float calStat = tot.getFloat(tot.getColumnIndex("CALLORIES"));
			Float prtnStat = tot.getFloat(tot.getColumnIndex("PROTEIN"));
			Float fatStat = tot.getFloat(tot.getColumnIndex("FAT"));
			Float carbsStat = tot.getFloat(tot.getColumnIndex("CARBOHYDRATES"));

			statText1.setText(getString(R.string.calories) + " "
					+ nf.format(calStat) + " " + ccal);
			statText2.setText(getString(R.string.carbos) + " "
					+ nf.format(carbsStat) + " " + gram);
			statText3.setText(getString(R.string.protein) + " "
					+ nf.format(prtnStat) + " " + gram);
			statText4.setText(getString(R.string.fat) + " "
					+ nf.format(fatStat) + " " + gram);

			// Stores the items' CALLORIES sum in the template's CALORIES column, which the
			// TemplateActivity list reads, so the list totals are only as fresh as the last visit
			// here.
			ContentValues cv = new ContentValues();
			cv.put("CARBOHYDRATES", carbsStat);
			cv.put("CALORIES", calStat);
			cv.put("FAT", fatStat);
			cv.put("PROTEIN", prtnStat);
			DbFuncs.update(app.getDb(), "TEMPLATE", cv, "_id = " + templateId,
					null);
			tot.close();
		}
	}

	/**
	 * AddItemActivity gets both ids, so the new item is tied to this template and to the meal
	 * whose plus button was pressed.
	 */
	public void goToAddItem(long mealId) {
		Intent addItemIntent = new Intent(this, AddItemActivity.class);
		addItemIntent.setAction(TEMPLATE_ADD_ACTION);
		addItemIntent.putExtra("ID", templateId);
		addItemIntent.putExtra("MEAL_ID", mealId);
		startActivity(addItemIntent);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, REMOVE_MENU_ITEM_ID, 0, getResources().getString(
				R.string.remove));
		menu.add(0, VIEW_INFO_MENU_ITEM_ID, 0, getResources().getString(
				R.string.details));
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean res = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
				.getMenuInfo();
		// info.id is the id the merged adapter reports for the pressed row; it is used as the
		// TEMPLATE_ITEM _id.
		productId = info.id;

		switch (menuItem.getItemId()) {
		case REMOVE_MENU_ITEM_ID:
			AlertDialog dialog = new AlertDialog.Builder(this).setMessage(
					getString(R.string.sure_remove)).setPositiveButton(
					R.string.yes_btn, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeFromList(productId);
						}
					}).setNegativeButton(R.string.no_btn, null).create();
			dialog.show();
			res = true;
			break;

		case VIEW_INFO_MENU_ITEM_ID:
			Intent infoIntent = new Intent(this, ItemInfoActivity.class);
			infoIntent.putExtra("ID", productId);
			// Tells ItemInfoActivity which table the id belongs to.
			infoIntent.putExtra("TABLENAME", "TEMPLATE_ITEM");
			startActivityForResult(infoIntent, VIEW_INFO_REQUEST);
			res = true;
			break;
		default:

		}
		return res;
	}

	private void removeFromList(final long id) {
		DbFuncs.delete(app.getDb(), "TEMPLATE_ITEM", "_id=" + id, null);
		refresh();
	}

	/**
	 * Rebuilds the whole list on each call, re-reading both preferences, so changes to settings
	 * apply on the next resume.
	 */
	public void initAdapter() {
		boolean showWeight = prefs.getBoolean("show_weight", false);
		boolean bigMeals = prefs.getBoolean("big_meals", false);
		MergeAdapter adapter = new MergeAdapter();
		Cursor mealsCursor = Meal.query(app);
		if (mealsCursor.moveToFirst()) {
			do {
				String text = mealsCursor
						.getString(mealsCursor.getColumnIndex("NAME"));

				LayoutInflater inflater = (LayoutInflater) getBaseContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inflater.inflate(R.layout.adp_meal, null);

				// A meal with a null name keeps the layout's default header text and normal
				// plus-button size.
				if (text != null) {
					TextView tw = (TextView) v.findViewById(android.R.id.text1);
					tw.setText(text);

					if (bigMeals)
						((TextView) v.findViewById(R.id.am_plus))
								.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
				}
				
				adapter.addView(v);
				long mealId = mealsCursor.getLong(mealsCursor.getColumnIndex("_id"));
				
				View plusView = v.findViewById(R.id.am_plus);
				// The meal id travels on the view's tag, and the click handler reads it back from
				// the clicked view.
				plusView.setTag(R.string.tag_id, Long.valueOf(mealId));
				plusView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goToAddItem((Long) v.getTag(R.string.tag_id));
					}
				});

				// Loads only items of this template that belong to this meal, so each item appears
				// under its own header.
				Cursor products = TemplateProduct.getProductsByMealId(app,
						templateId, mealId);

				ProductCursorAdapter pAdapter = new ProductCursorAdapter(this,
						products, 0, false, showWeight, true);

				adapter.addAdapter(pAdapter);
			} while (mealsCursor.moveToNext());
		}

		mListView.setAdapter(adapter);
	}
}
