/*
 * Shows the ingredients linked to one product and the product's nutrient totals, scaled to a
 * target weight the user can change. onResume, onActivityResult and removeFromList each re-query
 * the list and then call updateTotal. updateTotal fills the per-100 fields, which setTotalValues
 * displays and saveBtnClicked returns. Weights are held in units of 100 g, so every write to the
 * target-weight field multiplies by 100 and recalcBtnClicked divides its input by 100. The fields
 * weight and targetWeight are shared by updateTotal, recalcBtnClicked and resetTargetWeight, and
 * their equality decides whether the target still follows the total.
 */
package org.brivozo.caltr_lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.NumberFormat;

import org.brivozo.caltr_lite.adapters.IngridientAdapter;
import org.brivozo.caltr_lite.database.DbFuncs;
import org.brivozo.caltr_lite.util.Etc;

public class IngredientsActivity extends SherlockListActivity {

	private CaltrApp app;

	public static final int ADD_ITEM = 2412;
	public static final int VIEW_INFO_REQUEST = 47821;

	public static final int REMOVE_MENU_ITEM_ID = 1654;
	public static final int VIEW_INFO_MENU_ITEM_ID = 2778;

	public static final String INGREDIENTS_ADD_ITEM = "INGREDIENTS_ADD_ITEM";

	/**
	 * Product the ingredients belong to, taken from the "ID" extra; -1 when absent, which onResume
	 * replaces with the id the next product row would take.
	 */
	long productId;

	/**
	 * Ingredient sums divided by targetWeight, so these are nutrient amounts per 100 g of the
	 * target weight; all zero while there are no ingredients.
	 */
	double prtnPer100 = 0;
	double fatPer100 = 0;
	double carbsPer100 = 0;
	double calPer100 = 0;

	/**
	 * Sum of ingredient WEIGHT in units of 100 g. Both fields start at 0, so the first updateTotal
	 * sees them equal and copies the total into the target.
	 */
	double weight = 0;
	double targetWeight = 0;

	TextView statText1;
	TextView statText2;
	TextView statText3;
	TextView statText4;
	private EditText targetWeightView;
	/**
	 * Writes the target weight field without grouping, so that recalcBtnClicked reads it back.
	 */
	private final NumberFormat weightFormat = NumberFormat.getInstance();
	
	private int theme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView, and the returned value is kept so
		// setCustomThemeValues can pick the header colors.
		theme = Etc.initTheme(this);
		setContentView(R.layout.ac_ingridients);
		// Runs after setContentView because it looks up the sub-header views.
		setCustomThemeValues();
		
		app = (CaltrApp) getApplicationContext();
		initialize();

		registerForContextMenu(getListView());

		productId = getIntent().getLongExtra("ID", -1);

		ActionBar aBar = getSupportActionBar();
		aBar.setHomeButtonEnabled(true);
		aBar.setDisplayHomeAsUpEnabled(true);
		aBar.setTitle(R.string.ia_header);
		
		targetWeightView = (EditText) findViewById(R.id.ia_target_weight);
		// Configured here, before onResume's first updateTotal writes the target field with it.
		weightFormat.setMaximumFractionDigits(Etc.MAXIMUM_FRACTION_DIGITS);
		weightFormat.setGroupingUsed(false);
	}

	private void setCustomThemeValues() {
		switch (theme) {
			case R.style.lightTheme:
				findViewById(R.id.ia_subHeader1).setBackgroundColor(getResources().getColor(R.color.footer_light));
				findViewById(R.id.ia_subHeader2).setBackgroundColor(getResources().getColor(R.color.footer_light));
				break;
	
			default:
				findViewById(R.id.ia_subHeader1).setBackgroundColor(getResources().getColor(R.color.footer));
				findViewById(R.id.ia_subHeader2).setBackgroundColor(getResources().getColor(R.color.footer));
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// No product yet: ingredients are bound to the id the new product will get
		if (productId == -1) {
			// MAX(_id) is a single aggregate row, so moveToFirst lands on it. The +1 is stored, so
			// later resumes reuse the same id without querying again. Example: a largest id of 41
			// puts new ingredients under PRODUCTFK 42.
			Cursor crsr = app.getDb().rawQuery("select MAX(_id)from PRODUCTS", null);
			crsr.moveToFirst();
			productId = crsr.getInt(0) + 1;
			crsr.close();
		}

		// The list is refreshed first, then the totals; both filter on the same PRODUCTFK and skip
		// rows with DELETED = 1.
		updateList();
		updateTotal();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initialize() {

		statText1 = (TextView) findViewById(R.id.ia_statText1);
		statText2 = (TextView) findViewById(R.id.ia_statText2);
		statText3 = (TextView) findViewById(R.id.ia_statText3);
		statText4 = (TextView) findViewById(R.id.ia_statText4);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.ingridients, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		
		boolean handled = true;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation and the back key (onBackPressed) both go through saveBtnClicked,
				// so leaving this screen always returns RESULT_OK with the current totals.
				saveBtnClicked();
				break;

			case R.id.m_ing_add:
				addItemBtnClicked();
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(Menu.NONE, REMOVE_MENU_ITEM_ID, Menu.NONE, getResources().getString(R.string.remove));
		menu.add(Menu.NONE, VIEW_INFO_MENU_ITEM_ID, Menu.NONE, getResources().getString(R.string.details));
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {

		boolean handled = true;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		// Row id of the long-pressed item, looked up before the dialog opens and captured as final
		// for the listener; the removal runs only after the user confirms.
		final long ingridientId = getListAdapter().getItemId(info.position);

		switch (menuItem.getItemId()) {
			case REMOVE_MENU_ITEM_ID:
				
				new AlertDialog.Builder(this)
				.setMessage(getString(R.string.sure_remove))
				.setPositiveButton(R.string.yes_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								removeFromList(ingridientId);
							}
						})
				.setNegativeButton(R.string.no_btn, null)
				.create().show();
				
				break;

			case VIEW_INFO_MENU_ITEM_ID:
				
				// Opens the ingredient row named by ID in the INGRIDIENTS table; the return is
				// handled under VIEW_INFO_REQUEST.
				Intent viewInfoIntent = new Intent(this, ItemInfoActivity.class);
				viewInfoIntent.putExtra("ID", ingridientId);
				viewInfoIntent.putExtra("TABLENAME", "INGRIDIENTS");
				startActivityForResult(viewInfoIntent, VIEW_INFO_REQUEST);
				
				break;

			default:
				handled = false;
				break;
		}

		return handled;
	}

	private void removeFromList(long ingridientId) {
		// After the delete, the list and totals are re-queried so that neither the display nor the
		// per-100 values include the row.
		DbFuncs.delete(app.getDb(), "INGRIDIENTS", "_id=" + ingridientId, null);
		updateList();
		updateTotal();
	}

	public void addItemBtnClicked() {
		Intent addItemIntent = new Intent(this, AddItemActivity.class);
		addItemIntent.setAction(IngredientsActivity.INGREDIENTS_ADD_ITEM);
		// Passes productId, which may be the predicted one, so the added ingredient joins this
		// product; onActivityResult refreshes when ADD_ITEM comes back with RESULT_OK.
		addItemIntent.putExtra("ID", productId);
		startActivityForResult(addItemIntent, ADD_ITEM);
	}

	public void saveBtnClicked() {		
		Intent returnIntent = new Intent();
		// With no ingredient weight, the intent carries no nutrient extras but the result is still
		// RESULT_OK. Otherwise the values sent are the ones shown, divided by the current target
		// weight.
		if (weight != 0) {
			returnIntent.putExtra("PROTEIN", prtnPer100); // 100 grams is used,
															// that's why all
															// values are
															// divided by
															// weight
			returnIntent.putExtra("FAT", fatPer100);
			returnIntent.putExtra("CARBS", carbsPer100);
			returnIntent.putExtra("CALORIES", calPer100);
		}
		setResult(RESULT_OK, returnIntent);

		finish();
	}

	@Override
	public void onBackPressed() {
		saveBtnClicked();
	}

	private void updateList() {
		Log.w("SANDWICH", "Ingredient. Productfk = " + productId);
		// The adapter is built once, binding NAME and MANUFACTURER to the two text views; later
		// calls only hand it a fresh cursor.
		if (getListAdapter() == null) {
			IngridientAdapter adapter = new IngridientAdapter(this, R.layout.adp_ingridient, getCursor(), new String[] { "NAME", "MANUFACTURER" }, new int[] {
					android.R.id.text1, android.R.id.text2 });
			setListAdapter(adapter);
		} else {
			((IngridientAdapter) getListAdapter()).changeCursor(getCursor());
		}
	}

	private Cursor getCursor() {
		// Uses the same filter as updateTotal, so the list and the totals cover the same rows.
		return app.getDb().rawQuery("select * from INGRIDIENTS where DELETED <> 1 and PRODUCTFK=" + productId, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Added items are picked up only on RESULT_OK, so a cancelled add leaves the list and
		// totals untouched.
		if (requestCode == ADD_ITEM) {
			if (resultCode == RESULT_OK) {
				updateList();
				updateTotal();
			}
		}

		else if (requestCode == VIEW_INFO_REQUEST) {
			// Refreshes for any result code, because ItemInfoActivity reports an edit with its own
			// RESULT_CHANGED rather than RESULT_OK.
			updateList();
			updateTotal();
		}
	}

	public void resetBtnClicked(View v) {
		// Setting targetWeight equal to weight makes the following updateTotal treat the target as
		// following the total again.
		resetTargetWeight();
		updateTotal();
	}
	
	/**
	 * Rescales the displayed values from the previous target weight to the one typed in. Does
	 * nothing while there are no ingredients, or when the entry is empty, unreadable or zero.
	 */
	public void recalcBtnClicked(View v) {
		if (weight != 0) {
			double oldTargetWeight = targetWeight;
			// Commas become dots and whitespace is dropped, so "1 250,5" parses as 1250.5 g and is
			// stored as 12.505.
			String buf = targetWeightView.getText().toString()
					.replace(',', '.').replaceAll("\\s","");

			try {
				targetWeight = Double.parseDouble(buf) / 100;
			} catch (NumberFormatException e) {
				// A parse failure is treated like zero, which the next check turns into keeping
				// the previous target.
				targetWeight = 0;
			}
			if (targetWeight == 0) {
				targetWeight = oldTargetWeight;
				return;
			}
			// The per-100 values are sums divided by the old target, so multiplying by old/new
			// turns them into sums divided by the new target. Example: a protein sum of 20 with
			// target 2 gives 10; entering 400 sets the target to 4, coef is 0.5, and protein
			// becomes 5.
			double coef = oldTargetWeight / targetWeight;
			prtnPer100 *= coef;
			fatPer100 *= coef;
			calPer100 *= coef;
			carbsPer100 *= coef;

			setTotalValues();
		}
	}

	private void resetTargetWeight() {
		targetWeight = weight;
		// The field is written in grams, so a weight of 2.5 shows as 250.
		targetWeightView.setText(weightFormat.format(targetWeight * 100));
	}
	
	private void setTotalValues() {
		// Formats with the shared Etc.nf; the values are already scaled to the target weight, so
		// no arithmetic happens here.
		statText1.setText(getString(R.string.calories) + " " + Etc.nf.format(calPer100) + " " + getString(R.string.cal));
		statText2.setText(getString(R.string.protein) + " " + Etc.nf.format(prtnPer100) + " " + getString(R.string.gram));
		statText3.setText(getString(R.string.fat) + " " + Etc.nf.format(fatPer100) + " " + getString(R.string.gram));
		statText4.setText(getString(R.string.carbos) + " " + Etc.nf.format(carbsPer100) + " " + getString(R.string.gram));
	}

	/**
	 * Recomputes the totals from the non-deleted ingredients of this product. The per-100 values
	 * are sums divided by the target weight, which is the total WEIGHT (stored in units of 100 g)
	 * unless the user set another.
	 */
	private void updateTotal() {
		// An aggregate query without GROUP BY yields one row even when no ingredient matches.
		Cursor c = app.getDb()
				.rawQuery(
						"select SUM(CALLORIES) CALLORIES,SUM(PROTEIN) PROTEIN,SUM(FAT) FAT,SUM(CARBOHYDRATES) CARBOHYDRATES,SUM(WEIGHT) WEIGHT from INGRIDIENTS where PRODUCTFK = "
								+ productId + " and DELETED <> 1", null);
		if (c.moveToFirst()) {
			// The previous total is compared with targetWeight to tell whether the user has
			// overridden the target. Example: with total 2 and target 2, adding a 100 g ingredient
			// makes the total 3 and the field shows 300; if a target of 4 was entered earlier, it
			// stays 4.
			double oldWeight = weight;
			weight = c.getDouble(c.getColumnIndex("WEIGHT"));
			
			// Target weight follows the total weight unless the user changed it
			if (oldWeight == targetWeight) {
				targetWeight = weight;
				targetWeightView.setText(weightFormat.format(targetWeight * 100));
			}

			// A zero total zeroes every value instead of dividing by a target that may have
			// followed the total down to 0.
			if (weight != 0) {
				prtnPer100 = c.getDouble(c.getColumnIndex("PROTEIN")) / targetWeight;
				fatPer100 = c.getDouble(c.getColumnIndex("FAT")) / targetWeight;
				carbsPer100 = c.getDouble(c.getColumnIndex("CARBOHYDRATES")) / targetWeight;
				calPer100 = c.getDouble(c.getColumnIndex("CALLORIES")) / targetWeight;
			} else {
				prtnPer100 = 0;
				fatPer100 = 0;
				carbsPer100 = 0;
				calPer100 = 0;
			}
		}

		// The cursor is closed whether or not a row was read; setTotalValues then shows whatever
		// the fields hold.
		c.close();
		
		setTotalValues();

	}

}
