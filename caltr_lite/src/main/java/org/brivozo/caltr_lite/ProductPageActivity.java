/*
 * Screen that creates or edits one product. onCreate reads the EDIT, LIST_ID and ID extras; with
 * no list it shows a spinner of editable lists, and with no ID it picks the next free id. In edit
 * mode it fills the fields from the stored Product. Results from the barcode scanner, the measures
 * dialog and the ingredients screen come back through onActivityResult and fill the fields. Save
 * parses the fields into a Product, creates or edits it, and returns its ID and name; cancel
 * returns RESULT_CANCELED with the ID.
 */
package org.brivozo.caltr_lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.brivozo.caltr_lite.dialogs.MeasuresDialogActivity;
import org.brivozo.caltr_lite.models.Product;
import org.brivozo.caltr_lite.util.Etc;

/**
 * This Activity represents UI for add/edit products in lists.
 */
public class ProductPageActivity extends SherlockActivity {

	private CaltrApp app;

	private EditText barCodeEditView;

	private EditText measuresEdit;

	private Spinner energySpinner;

	/**
	 * True when the EDIT extra asks to change an existing product; it also turns off the
	 * unsaved-input check in checkIfFilled.
	 */
	private boolean isEdit;

	/**
	 * Shown only when no LIST_ID came in; saveBtnClicked then takes the list from its selected
	 * item.
	 */
	private Spinner mListsSpinner;

	Cursor c;

	/**
	 * -1 means no list was passed; saveBtnClicked replaces it with the spinner's selected item id.
	 */
	private long listId;

	/**
	 * The product id from the ID extra, or, for a new product, one more than the largest _id in
	 * PRODUCTS.
	 */
	private long itemId = -1;

	/**
	 * Ids of the chosen measures. They are filled by prepareEditing, replaced by the measures
	 * dialog result, and copied into the Product on save.
	 */
	private List<Integer> measuresIds = new ArrayList<Integer>();

	/**
	 * Formats numbers written into the fields; commas in its output are turned into dots because
	 * Float.parseFloat on save accepts only dots.
	 */
	private final NumberFormat nf = NumberFormat.getInstance();

	/**
	 * Request code for IngredientsActivity; its result carries the four nutrient values.
	 */
	private static final int ADDING_BY_INGRIDIENTS = 98127;

	public static final int REQUEST_PRODUCT_PAGE = 5206;

	public static final int MEASURES_DIALOG_CALL = 55;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Etc.initTheme(this);
		setContentView(R.layout.ac_add_your_own);

		app = (CaltrApp) getApplicationContext();
		isEdit = getIntent().getBooleanExtra("EDIT", false);
		listId = getIntent().getLongExtra("LIST_ID", -1);
		mListsSpinner = (Spinner) findViewById(R.id.lists_spinner);

		// SimpleCursorAdapter uses the cursor's _id column as the item id, which is what
		// getSelectedItemId returns on save.
		if (listId == -1) { // we call activity via MainActivity and this field is
							// not set yet
			Cursor c = org.brivozo.caltr_lite.models.List.getEditable(app);

			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_list_item_1, c, new String[] { "NAME" },
					new int[] { android.R.id.text1 }, 0);
			mListsSpinner.setAdapter(adapter);
			mListsSpinner.setVisibility(View.VISIBLE);
		}

		itemId = getIntent().getLongExtra("ID", -1);
		Log.d("SANDWICH", "itemId = " + itemId);
		if (itemId == -1) {
			// For example, with a largest _id of 41 the new product gets id 42.
			c = app.getDb().rawQuery("select MAX(_id)from PRODUCTS", null);
			c.moveToFirst();
			itemId = c.getInt(0) + 1;
			c.close();
		}
		// Numbers written into the fields are read back on save, so they go without grouping.
		nf.setGroupingUsed(false);
		// This runs before nf gets its fraction-digit limit, so the netto shown while editing uses
		// NumberFormat's default limit.
		if (isEdit) {
			prepareEditing();
		} else {
			findViewById(R.id.ayo_productName).requestFocus();
		}
		barCodeEditView = (EditText) findViewById(R.id.ayo_scanEdit);
		measuresEdit = (EditText) findViewById(R.id.ayo_measuresEdit);
		energySpinner = (Spinner) findViewById(R.id.ayo_energy_spinner);

		// From here on, numbers written by onActivityResult are cut to Etc.MAXIMUM_FRACTION_DIGITS
		// digits.
		nf.setMaximumFractionDigits(Etc.MAXIMUM_FRACTION_DIGITS);

		ActionBar aBar = getSupportActionBar();
		aBar.setTitle(R.string.add_your_own_info);
		aBar.setDisplayHomeAsUpEnabled(true);
		aBar.setHomeButtonEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Honors the shared is_only_portrait setting on each start, so a change made in settings
		// takes effect when the user returns.
		if (preferences.getBoolean("is_only_portrait", false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes only the field cursor; the list cursor given to the spinner adapter in onCreate
		// is a local variable.
		if (c != null)
			c.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.create_product, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.m_create_ingridients:
			byIngridientsClicked();
			break;
		case R.id.m_create_save:
			saveBtnClicked();
			break;
		// The action bar's up button behaves like back and may ask for confirmation.
		case android.R.id.home:
			cancelBtnClicked();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * The zxing integrator shows the install prompt with these strings when no scanner app is
	 * present; the scan result arrives in onActivityResult under IntentIntegrator.REQUEST_CODE.
	 */
	public void scanBtnClicked(View v) {
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setTitleByID(R.string.warning);
		integrator.setMessageByID(R.string.ask_for_install_barcode_scanner);
		integrator.setButtonYesByID(R.string.yes_btn);
		integrator.setButtonNoByID(R.string.no_btn);
		integrator.initiateScan(IntentIntegrator.PRODUCT_CODE_TYPES);
	}

	/**
	 * Fills every field from the product with id itemId; the nutrient Floats are written with
	 * toString, so 12.5 shows as "12.5".
	 */
	public void prepareEditing() {
		Product prod = Product.get(app, itemId);

		((EditText) findViewById(R.id.ayo_clrsEdit)).setText(prod.calories.toString());
		((EditText) findViewById(R.id.ayo_prtnEdit)).setText(prod.protein.toString());
		((EditText) findViewById(R.id.ayo_fatEdit)).setText(prod.fat.toString());
		((EditText) findViewById(R.id.ayo_carbosEdit)).setText(prod.carbohydrates.toString());
		((EditText) findViewById(R.id.ayo_manufacturerEdit)).setText(prod.manufacturer);
		((EditText) findViewById(R.id.ayo_productName)).setText(prod.name);
		((EditText) findViewById(R.id.ayo_scanEdit)).setText(prod.barcode);
		// Save stores -1 for an empty netto, so zero or negative values leave the field empty
		// instead of showing that marker.
		if (prod.netto > 0) {
			((EditText) findViewById(R.id.ayo_nettoEdit)).setText(nf.format(prod.netto).replace(',', '.')); // we must format number from DB as save parses it
		}
		((EditText) findViewById(R.id.ayo_tagsEdit)).setText(prod.tags);

		// Joins measure names, each followed by "|", into one string, for example "cup|spoon|",
		// and collects their ids in the same order; an empty cursor gives "".
		Cursor c = prod.getMeasures();
		c.moveToFirst();
		String measures = "";
		while (!c.isAfterLast()) {
			measures += (c.getString(c.getColumnIndex("NAME")) + "|");
			measuresIds.add(c.getInt(c.getColumnIndex("_id")));
			c.moveToNext();
		}
		c.close();
		((EditText) findViewById(R.id.ayo_measuresEdit)).setText(measures);
	}

	/**
	 * Sends the current ids so the dialog can mark them; the chosen ids and display string come
	 * back under MEASURES_DIALOG_CALL.
	 */
	public void measuresBtnClicked(View v) {
		Intent measuresIntent = new Intent(this, MeasuresDialogActivity.class);
		measuresIntent.putExtra("IDS", (ArrayList<Integer>) measuresIds);
		startActivityForResult(measuresIntent, MEASURES_DIALOG_CALL);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A null intent, as when a called screen closes without data, is ignored for all three
		// request codes.
		if (intent != null) {
			// scan BarCode
			if (requestCode == IntentIntegrator.REQUEST_CODE) {

				if (resultCode == RESULT_OK) {
					IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
					barCodeEditView.setText(scanResult.getContents());
				}
			}

			// selecting measures
			else if (requestCode == MEASURES_DIALOG_CALL) {
				if (resultCode == RESULT_OK) {
					String measuresString = intent.getStringExtra("STRING");
					measuresIds = intent.getIntegerArrayListExtra("IDS");
					measuresEdit.setText(measuresString);
				}
			} else if (requestCode == ADDING_BY_INGRIDIENTS) {
				// -1 marks a missing value; if any of the four is missing, none of the fields
				// change.
				double prtn = intent.getDoubleExtra("PROTEIN", -1);
				double fat = intent.getDoubleExtra("FAT", -1);
				double carbs = intent.getDoubleExtra("CARBS", -1);
				double cals = intent.getDoubleExtra("CALORIES", -1);
				if (prtn == -1 || fat == -1 || carbs == -1 || cals == -1) {
					return;
				}

				((EditText) findViewById(R.id.ayo_clrsEdit)).setText(nf.format(cals).replace(',', '.'));
				((EditText) findViewById(R.id.ayo_prtnEdit)).setText(nf.format(prtn).replace(',', '.'));
				((EditText) findViewById(R.id.ayo_fatEdit)).setText(nf.format(fat).replace(',', '.'));
				((EditText) findViewById(R.id.ayo_carbosEdit)).setText(nf.format(carbs).replace(',', '.'));
			}

		}
	}

	/**
	 * Asks for confirmation only for a new product with some field filled; an edit, or an empty
	 * form, closes at once.
	 */
	public void cancelBtnClicked() {
		if (checkIfFilled()) {
			new AlertDialog.Builder(this).setMessage(getString(R.string.sure_close_add_your_own_activity))
					.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							closeWithCancel();
						}
					}).setNegativeButton(R.string.no_btn, null).create().show();
		} else {
			closeWithCancel();
		}
	}

	@Override
	public void onBackPressed() {
		cancelBtnClicked();
	}

	/**
	 * Checks the ten input fields in turn and stops at the first non-empty one. It always returns
	 * false when editing.
	 */
	private boolean checkIfFilled() {
		if (!isEdit) {
			if (((EditText) findViewById(R.id.ayo_clrsEdit)).getText().length() != 0)
				return true;
			if (((EditText) findViewById(R.id.ayo_prtnEdit)).getText().length() != 0)
				return true;
			if (((EditText) findViewById(R.id.ayo_fatEdit)).getText().length() != 0)
				return true;
			if (((EditText) findViewById(R.id.ayo_carbosEdit)).getText().length() != 0)
				return true;
			if (((EditText) findViewById(R.id.ayo_manufacturerEdit)).getText().length() != 0)
				return true;
			if (((EditText) findViewById(R.id.ayo_productName)).getText().length() != 0)
				return true;
			if (((EditText) findViewById(R.id.ayo_scanEdit)).getText().length() != 0)
				return true;
			if (((EditText) findViewById(R.id.ayo_nettoEdit)).getText().length() != 0)
				return true;
			if (((EditText) findViewById(R.id.ayo_tagsEdit)).getText().length() != 0)
				return true;
			if (((EditText) findViewById(R.id.ayo_measuresEdit)).getText().length() != 0)
				return true;
			else
				return false;
		} else
			return false;
	}

	/**
	 * The ID is returned even on cancel; for a new product it is the precomputed next id, not a
	 * stored row.
	 */
	private void closeWithCancel() {
		Intent cancelIntent = new Intent();
		cancelIntent.putExtra("ID", itemId);
		setResult(RESULT_CANCELED, cancelIntent);
		finish();
	}

	/**
	 * Reads the form into a new Product and finishes with RESULT_OK. Calories, protein, fat and
	 * carbohydrates are required: an empty or non-numeric value throws NumberFormatException, a
	 * toast is shown, and the screen stays open.
	 */
	public void saveBtnClicked() {
		if (listId == -1) { // we call activity via MainActivity and this field is not set yet
			listId = mListsSpinner.getSelectedItemId();
		}

		try {
			// The energy spinner position indexes energyMeasuresValues; the value "1" means the
			// calories were entered in kilojoules.
			boolean isInKj = "1".equals(getResources().getStringArray(R.array.energyMeasuresValues)[energySpinner.getSelectedItemPosition()]);
			// initializing the product
			Product prod = new Product(app);
			// calories
			prod.calories = Float.parseFloat(((EditText) findViewById(R.id.ayo_clrsEdit)).getText().toString());
			// Converts to kilocalories by dividing by Etc.KJ_KCAL before storing.
			if (isInKj) {
				prod.calories = prod.calories / Etc.KJ_KCAL;
			}

			prod.protein = Float.parseFloat(((EditText) findViewById(R.id.ayo_prtnEdit)).getText().toString());
			prod.fat = Float.parseFloat(((EditText) findViewById(R.id.ayo_fatEdit)).getText().toString());
			prod.carbohydrates = Float.parseFloat(((EditText) findViewById(R.id.ayo_carbosEdit)).getText().toString());
			prod.manufacturer = ((EditText) findViewById(R.id.ayo_manufacturerEdit)).getText().toString();
			prod.name = ((EditText) findViewById(R.id.ayo_productName)).getText().toString();
			// An empty name shows the same toast as a bad number, and nothing is saved.
			if (prod.name.length() == 0) {
				Toast.makeText(this, getResources().getString(R.string.number_format_exception), Toast.LENGTH_LONG).show();
			} else {

				prod.barcode = ((EditText) findViewById(R.id.ayo_scanEdit)).getText().toString();
				// Netto is optional; empty or non-numeric text is stored as -1, which
				// prepareEditing then leaves out.
				try {
					prod.netto = Float.parseFloat(((EditText) findViewById(R.id.ayo_nettoEdit)).getText().toString());
				} catch (NumberFormatException e) {
					prod.netto = -1f;
				}
				prod.tags = ((EditText) findViewById(R.id.ayo_tagsEdit)).getText().toString().toLowerCase();
				prod.measuresID = (ArrayList<Integer>) measuresIds;
				// Only new products get a random UUID; in edit mode this new Product object keeps
				// whatever uuid its constructor sets.
				if (!isEdit) {
					prod.uuid = UUID.randomUUID().toString();
				}
				prod.id = itemId;
				prod.listId = listId;

				Intent addYourOwnIntent = new Intent();
				// The returned ID is whatever edit() or create() gives back, and PRODUCT carries
				// the name for the caller.
				addYourOwnIntent.putExtra("ID", isEdit ? prod.edit() : prod.create());
				addYourOwnIntent.putExtra("PRODUCT", prod.name);
				setResult(RESULT_OK, addYourOwnIntent);

				finish();
			}
		} catch (NumberFormatException e) {
			Toast.makeText(this, getResources().getString(R.string.number_format_exception), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Passes the product id; the results come back under ADDING_BY_INGRIDIENTS and fill the four
	 * nutrient fields.
	 */
	public void byIngridientsClicked() {
		Intent byIngridientsIntent = new Intent(this, IngredientsActivity.class);
		byIngridientsIntent.putExtra("ID", itemId);
		startActivityForResult(byIngridientsIntent, ADDING_BY_INGRIDIENTS);
	}
}
