/*
 * Lets the user build a product from ingredient rows and returns its nutrient values per 100 of a
 * chosen weight. The INGRIDIENTS rows whose PRODUCTFK matches productId feed both the list and the
 * summed totals. onResume, a confirmed add and a return from the details screen each reload both
 * through updateList and updateTotal. The totals are divided by targetWeight, which follows the
 * summed weight until the user types another value and presses recalc; reset makes it follow
 * again. Leaving by home or back finishes with RESULT_OK and puts the four values in the result
 * only when the summed weight is non-zero.
 */
package org.brivozo.caltr;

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

import org.brivozo.caltr.adapters.IngridientAdapter;
import org.brivozo.caltr.database.DbFuncs;
import org.brivozo.caltr.util.Etc;

public class IngredientsActivity extends SherlockListActivity {
	/**
	 * Set as the action of the intent that opens AddItemActivity.
	 */
	public static final String INGREDIENTS_ADD_ITEM = "INGREDIENTS_ADD_ITEM";
	/**
	 * Ids of the two context menu entries, matched in onContextItemSelected.
	 */
	public static final int REMOVE_MENU_ITEM_ID = 1654;
	public static final int VIEW_INFO_MENU_ITEM_ID = 2778;
	/**
	 * Request codes let onActivityResult tell a return from the details screen apart from a return
	 * from the add screen.
	 */
	public static final int VIEW_INFO_REQUEST = 47821;
	public static final int ADD_ITEM = 2412;

	private CaltrApp app;
	TextView statText1;
	TextView statText2;
	TextView statText3;
	TextView statText4;

	/**
	 * Totals divided by targetWeight, which is the summed WEIGHT unless the user set another.
	 */
	double prtnPer100 = 0;
	double fatPer100 = 0;
	double carbsPer100 = 0;
	double calPer100 = 0;
	/**
	 * Summed WEIGHT of the current rows as of the last updateTotal, in the same hundreds scale as
	 * the field: a sum of 1.5 shows as 150. updateTotal compares its previous value with
	 * targetWeight to decide whether the target still follows the sum.
	 */
	double weight = 0d; 	
	/**
	 * Starts at 0 like weight, so the first updateTotal finds them equal and sets the target to
	 * the sum.
	 */
	double targetWeight = 0;
	private EditText targetWeightView;
	/**
	 * Writes the target weight field without grouping, so that recalcBtnClicked reads it back.
	 */
	private final NumberFormat weightFormat = NumberFormat.getInstance();
	/**
	 * Used as PRODUCTFK in every query and passed on to AddItemActivity; -1 means the intent
	 * carried no id, and onResume then fills it in.
	 */
	long productId;

	private int theme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		theme = Etc.initTheme(this);
		setContentView(R.layout.ac_ingridients);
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
		weightFormat.setMaximumFractionDigits(Etc.MAXIMUM_FRACTION_DIGITS);
		weightFormat.setGroupingUsed(false);
	}

	/**
	 * Picks header background colours to match the theme returned by Etc.initTheme; any theme
	 * other than the light one gets the default footer colour.
	 */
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
		// This runs only while no id is known, so later resumes keep the same value. The value is
		// one past the largest PRODUCTS _id, and rows added on this screen carry it as PRODUCTFK.
		if (productId == -1) {
			Cursor crsr = app.getDb().rawQuery("select MAX(_id)from PRODUCTS", null);
			crsr.moveToFirst();
			productId = crsr.getInt(0) + 1;
			crsr.close();
		}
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

	// MENUS
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.ingridients, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			saveBtnClicked();
			break;
		case R.id.m_ing_add:
			addItemBtnClicked();
			break;
			default:
				res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		menu.add(0, REMOVE_MENU_ITEM_ID, 0, getResources().getString(R.string.remove));
		menu.add(0, VIEW_INFO_MENU_ITEM_ID, 0, getResources().getString(R.string.details));
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean res = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		// The row id of the long-pressed entry is final so the dialog listener can still use it
		// after this method returns.
		final long ingridientId = getListAdapter().getItemId(info.position);

		switch (menuItem.getItemId()) {
		// Removal waits for a yes in the confirmation dialog; no only closes the dialog.
		case REMOVE_MENU_ITEM_ID:
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.sure_remove))
					.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeFromList(ingridientId);
						}
					})
					.setNegativeButton(R.string.no_btn, null)
					.create();
			dialog.show();
			break;
		// TABLENAME tells ItemInfoActivity to read and write the INGRIDIENTS row with this id.
		case VIEW_INFO_MENU_ITEM_ID:
			Intent viewInfoIntent = new Intent(this, ItemInfoActivity.class);
			viewInfoIntent.putExtra("ID", ingridientId);
			viewInfoIntent.putExtra("TABLENAME", "INGRIDIENTS");
			startActivityForResult(viewInfoIntent, VIEW_INFO_REQUEST);
			break;
		default:
			res = false;
        }
		return res;
	}	
		
	private void removeFromList(long ingridientId) {
		// The list and the totals are both reloaded after the delete, so the header matches the
		// remaining rows.
		DbFuncs.delete(app.getDb(), "INGRIDIENTS", "_id=" + ingridientId, null);
		updateList();
		updateTotal();
	}

	public void addItemBtnClicked() {
		Intent addItemIntent = new Intent(this, AddItemActivity.class);
		addItemIntent.setAction(INGREDIENTS_ADD_ITEM);
		addItemIntent.putExtra("ID", productId);
		startActivityForResult(addItemIntent,ADD_ITEM);
	}
	
	// Прикрепление продукта
	public void saveBtnClicked() {
		// When the weight is 0 the result intent carries no extras rather than zeros, but the
		// caller still gets RESULT_OK.
		Intent returnIntent = new Intent();
		if ( weight != 0) {
			returnIntent.putExtra("PROTEIN", prtnPer100);
			returnIntent.putExtra("FAT", fatPer100);
			returnIntent.putExtra("CARBS", carbsPer100);
			returnIntent.putExtra("CALORIES", calPer100);
		}
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back goes through saveBtnClicked, so it returns the values the same way the home button
		// does.
		saveBtnClicked();
	}
	
	private void updateList() {
		Log.w("SANDWICH", "Ingredient. Productfk = " + productId);
		// The adapter is built once; later calls only hand it a fresh cursor for the same
		// productId.
		if (getListAdapter() == null) {
			// вызов конструктора
			IngridientAdapter adapter = new IngridientAdapter(this,
					R.layout.adp_ingridient, getCursor(), new String[] {
							"NAME",
							"MANUFACTURER" }, new int[] { android.R.id.text1,
							android.R.id.text2 });
			setListAdapter(adapter);
		} else {
			((IngridientAdapter) getListAdapter()).changeCursor(getCursor());
		}
	}

	private Cursor getCursor() {
		// Rows with DELETED = 1 are left out, the same filter updateTotal uses, so the list and
		// the totals cover the same rows.
		return app.getDb().rawQuery("select * from INGRIDIENTS where DELETED <> 1 and PRODUCTFK=" + productId, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed add refreshes. ItemInfoActivity finishes with RESULT_CHANGED or
		// RESULT_CANCELED and never with RESULT_OK, so a return from the details screen refreshes
		// whatever the code.
		if (requestCode == ADD_ITEM){	// Добавление элемента состава
			if (resultCode == RESULT_OK) {
					updateList();
					updateTotal();
			}
		} else if (requestCode == VIEW_INFO_REQUEST){	// Инфа об ингредиенте
			updateList();
			updateTotal();
		}
	}

	public void resetBtnClicked(View v) {
		// With targetWeight equal to weight again, updateTotal treats the target as following the
		// sum, and it recomputes the values against it.
		resetTargetWeight();
		updateTotal();
	}
	
	public void recalcBtnClicked(View v) {
		// Nothing happens while the sum is 0, since there are no totals to rescale.
		if ( weight != 0) {
			double oldTargetWeight = targetWeight;
			// Commas become dots and whitespace is removed before parsing, so "1 500,5" reads as
			// 1500.5. The entry uses the same ×100 scale as the display, hence the /100.
			String buf = targetWeightView.getText().toString().replace(',', '.');
			buf = buf.replaceAll("\\s", "");
			// An empty, unreadable or zero entry leaves the values as they are.
			try {
				targetWeight = Double.parseDouble(buf)/100;
			} catch (NumberFormatException e) {
				targetWeight = 0;
			}
			if (targetWeight == 0) {
				targetWeight = oldTargetWeight;
				return;
			}
			// Each value currently equals sum/oldTargetWeight, so multiplying by
			// oldTargetWeight/targetWeight gives sum/targetWeight without a new query. For
			// example, with a target of 1.5 and protein 20, entering 300 gives coef 0.5 and
			// protein 10.
			double coef = oldTargetWeight/targetWeight;
			
			prtnPer100	*= coef;
			fatPer100 	*= coef;
			calPer100 	*= coef;
			carbsPer100 *= coef;
			
			// The field keeps the user's text. Unless it matches the sum, targetWeight now differs
			// from weight, so later updateTotal calls keep this target.
			setTotalValues();
		}
	}
	
	private void resetTargetWeight(){
			targetWeight = weight;
			targetWeightView.setText(weightFormat.format(targetWeight*100));
	}
	
	/**
	 * Fills the four header lines from the current per-100 fields without reading the database, so
	 * callers must compute those fields first.
	 */
	private void setTotalValues() {
		statText1.setText(getString(R.string.calories) + " " + Etc.nf.format(calPer100) +
				" " + getString(R.string.cal));
		statText2.setText(getString(R.string.protein) + " " + Etc.nf.format(prtnPer100)
				+ " " + getString(R.string.gram));
		statText3.setText(getString(R.string.fat) + " " + Etc.nf.format(fatPer100) + 
				" " + getString(R.string.gram));
		statText4.setText(getString(R.string.carbos) +" "+Etc.nf.format(carbsPer100) + 
				" " + getString(R.string.gram));		
	}
	
	private void updateTotal(){
		// Returns one row of sums over the same rows as getCursor; the aliases keep the names read
		// by getColumnIndex below.
		Cursor c = app.getDb().rawQuery("select SUM(CALLORIES) CALLORIES"
				+","+"SUM(PROTEIN) PROTEIN,"+
				"SUM(FAT) FAT,"+
				"SUM(CARBOHYDRATES) CARBOHYDRATES,"+
				"SUM(WEIGHT) WEIGHT from INGRIDIENTS where PRODUCTFK = "+
				productId + " and DELETED <> 1", null);
		if (c.moveToFirst()) {
			// The old weight is saved before being overwritten. If the target still equals the
			// previous sum, the user has not set their own, so the target moves to the new sum and
			// the field is rewritten.
			double oldWeight = weight;
			weight = c.getDouble(c.getColumnIndex("WEIGHT"));
			if ( oldWeight == targetWeight )	// Редактирование продукта состоит в текущем редактировании ингредиента
				{ targetWeight = weight; targetWeightView.setText(weightFormat.format(targetWeight*100)); }
			// Example: SUM(PROTEIN) 30 over a target of 1.5 → prtnPer100 20, weight field 150.
			if ( weight != 0) {
				prtnPer100 =(c.getDouble(c.getColumnIndex("PROTEIN")))/targetWeight;
				fatPer100 =(c.getDouble(c.getColumnIndex("FAT")))/targetWeight;
				carbsPer100 =(c.getDouble(c.getColumnIndex("CARBOHYDRATES")))/targetWeight;
				calPer100 =(c.getDouble(c.getColumnIndex("CALLORIES")))/targetWeight;
			} else {
				// A summed weight of 0 zeroes the values instead of dividing.
				prtnPer100 = 0; fatPer100 = 0; carbsPer100 = 0; calPer100 = 0;
			}
		}
		// The cursor is closed before setTotalValues, which needs only the fields.
		c.close();
		setTotalValues();
	}
}
