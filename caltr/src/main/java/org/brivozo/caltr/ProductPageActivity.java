/*
 * Lets the user create a product or edit a stored one: the EDIT, ID and LIST_ID intent extras
 * choose the mode, the product id and the target list, and onCreate fills the form from the
 * database when editing. The form can also be filled from a barcode scan, the measures dialog and
 * the ingredients screen, whose results come back in onActivityResult under the request-code
 * constants. saveBtnClicked parses the fields into a Product, stores it with create or edit and
 * returns its id and name with RESULT_OK. Back and Up go through cancelBtnClicked, which returns
 * RESULT_CANCELED with the id.
 */
package org.brivozo.caltr;

import android.app.Activity;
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

import org.brivozo.caltr.dialogs.MeasuresDialogActivity;
import org.brivozo.caltr.models.Product;
import org.brivozo.caltr.util.Etc;

public class ProductPageActivity extends SherlockActivity {

	/**
	 * Id of the product being edited or created; stays -1 until onCreate reads the ID extra or
	 * derives a new id from the table.
	 */
	private long itemId = -1;
	private CaltrApp app;
	public static final int MEASURES_DIALOG_CALL = 55;
	private static final int ADDING_BY_INGRIDIENTS = 98127;
	/**
	 * Ids of the measures attached to the product, kept in the same order as the names in the
	 * measures field. prepareEditing fills it, the measures dialog result replaces it, and it is
	 * handed to the Product on save.
	 */
	private List<Integer> measuresIds = new ArrayList<Integer>();
	private EditText barCodeEditView;
	private EditText measuresEdit;
	/**
	 * Target list from the LIST_ID extra; -1 means the caller named none, so the list spinner is
	 * shown and its selection is used on save.
	 */
	private long listId;
	private Spinner energySpinner;
	/**
	 * Shared formatter for numbers written back into the form. The comma-to-dot replacement after
	 * each format call lets Float.parseFloat read them on save, e.g. a locale output of 12,5
	 * becomes 12.5.
	 */
	private final NumberFormat nf = NumberFormat.getInstance();
	private Spinner mListsSpinner;
	/**
	 * Holds the cursor of the max-id query in onCreate; onDestroy closes it as well.
	 */
	Cursor c;
	public static final int REQUEST_PRODUCT_PAGE = 5206;
	private boolean isEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Etc.initTheme(this);
		setContentView(R.layout.ac_add_your_own);
		app = (CaltrApp) getApplicationContext();
		isEdit = getIntent().getBooleanExtra("EDIT", false);
		listId = getIntent().getLongExtra("LIST_ID", -1);
		mListsSpinner = (Spinner) findViewById(R.id.lists_spinner);

		// Only when no list was passed does the spinner list the editable lists; its cursor stays
		// open as the adapter's data until onDestroy.
		if (listId == -1) {
			Cursor c = org.brivozo.caltr.models.List.getEditable(app);
			mListsSpinner.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, c, new String[] { "NAME" }, new int[] { android.R.id.text1 }, 0));
			mListsSpinner.setVisibility(View.VISIBLE);
		}

		itemId = getIntent().getLongExtra("ID", -1);
		Log.d("SANDWICH", "itemId = " + itemId);
		// No ID extra means a new product, whose id is one above the largest _id in PRODUCTS, e.g.
		// a maximum of 41 gives 42.
		if (itemId == -1) {
			c = app.getDb().rawQuery("select MAX(_id)from PRODUCTS", null);
			c.moveToFirst();
			itemId = c.getInt(0) + 1;
			c.close();
		}

		// Numbers written into the fields are read back on save, so they go without grouping.
		nf.setGroupingUsed(false);
		// In edit mode the form is filled from the stored product before the field references
		// below are taken.
		if (isEdit) {
			prepareEditing();
		} else {
			findViewById(R.id.ayo_productName).requestFocus();
		}

		barCodeEditView = (EditText) findViewById(R.id.ayo_scanEdit);
		measuresEdit = (EditText) findViewById(R.id.ayo_measuresEdit);
		energySpinner = (Spinner) findViewById(R.id.ayo_energy_spinner);
		nf.setMaximumFractionDigits(Etc.MAXIMUM_FRACTION_DIGITS);

		ActionBar aBar = getSupportActionBar();
		aBar.setTitle(R.string.add_your_own_info);
		aBar.setDisplayHomeAsUpEnabled(true);
		aBar.setHomeButtonEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isOnlyPortrait = sp.getBoolean("is_only_portrait", false);
		if (isOnlyPortrait)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (c != null)
			c.close();
		// Closes the list cursor from onCreate; the adapter exists only when no LIST_ID was
		// passed.
		if (mListsSpinner.getAdapter() != null)
			((SimpleCursorAdapter) mListsSpinner.getAdapter()).getCursor().close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.create_product, menu);
		return true;
	}

	/**
	 * Save, build-from-ingredients and Up each return true; any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv;
		switch (item.getItemId()) {
		case R.id.m_create_save:
			saveBtnClicked();
			rv = true;
			break;
		case R.id.m_create_ingridients:
			byIngridientsClicked();
			rv = true;
			break;
		case android.R.id.home:
			cancelBtnClicked();
			rv = true;
			break;
		default:
			rv = super.onOptionsItemSelected(item);
		}
		return rv;
	}

	/**
	 * Starts a scan limited to product code formats through the ZXing integration, which shows the
	 * given title, message and yes/no texts to offer installing a scanner app when none is
	 * present. The result arrives in onActivityResult under IntentIntegrator.REQUEST_CODE.
	 */
	public void scanBtnClicked(View v) {
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setTitleByID(R.string.warning);
		integrator.setMessageByID(R.string.ask_for_install_barcode_scanner);
		integrator.setButtonYesByID(R.string.yes_btn);
		integrator.setButtonNoByID(R.string.no_btn);
		integrator.initiateScan(IntentIntegrator.PRODUCT_CODE_TYPES);
	}

	public void prepareEditing() {
		// Numeric fields are written with toString and netto with nf, so saveBtnClicked can parse
		// the values again.
		Product prod = Product.get(app, itemId);
		((EditText) findViewById(R.id.ayo_clrsEdit)).setText(prod.calories.toString());
		((EditText) findViewById(R.id.ayo_prtnEdit)).setText(prod.protein.toString());
		((EditText) findViewById(R.id.ayo_fatEdit)).setText(prod.fat.toString());
		((EditText) findViewById(R.id.ayo_carbosEdit)).setText(prod.carbohydrates.toString());
		((EditText) findViewById(R.id.ayo_manufacturerEdit)).setText(prod.manufacturer);
		((EditText) findViewById(R.id.ayo_productName)).setText(prod.name);
		((EditText) findViewById(R.id.ayo_scanEdit)).setText(prod.barcode);
		// A netto of 0 or below, such as the -1 that saveBtnClicked stores for an unparsable
		// field, leaves the field empty.
		if (prod.netto > 0) {
			((EditText) findViewById(R.id.ayo_nettoEdit)).setText(nf.format(prod.netto).replace(',', '.'));
		}
		((EditText) findViewById(R.id.ayo_tagsEdit)).setText(prod.tags);

		Cursor c = prod.getMeasures();

		// Joins the measure names with a trailing bar, e.g. names g and cup give "g|cup|", and
		// collects their ids in the same order.
		c.moveToFirst();
		String measures = "";
		while (!c.isAfterLast()) {
			measures += c.getString(c.getColumnIndex("NAME")) + "|";
			measuresIds.add(c.getInt(c.getColumnIndex("_id")));
			c.moveToNext();
		}
		c.close();

		((EditText) findViewById(R.id.ayo_measuresEdit)).setText(measures);
	}

	/**
	 * Hands the current measure ids to the dialog; its result replaces both the ids and the field
	 * text.
	 */
	public void measuresBtnClicked(View v) {
		Intent measuresIntent = new Intent(this, MeasuresDialogActivity.class);
		measuresIntent.putExtra("IDS", (ArrayList<Integer>) measuresIds);
		startActivityForResult(measuresIntent, MEASURES_DIALOG_CALL);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled child activity may return no intent, and every branch below reads from one.
		if (intent == null)
			return;

		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
				barCodeEditView.setText(scanResult.getContents());
			}
		} else if (requestCode == MEASURES_DIALOG_CALL) {
			if (resultCode == Activity.RESULT_OK) {
				String measuresString = intent.getStringExtra("STRING");
				measuresIds = intent.getIntegerArrayListExtra("IDS");
				measuresEdit.setText(measuresString);
			}
		} else if (requestCode == ADDING_BY_INGRIDIENTS) {
			// A missing extra reads as -1, and if any of the four is missing the form is left
			// unchanged.
			double prtn = intent.getDoubleExtra("PROTEIN", -1);
			double fat = intent.getDoubleExtra("FAT", -1);
			double carbs = intent.getDoubleExtra("CARBS", -1);
			double cals = intent.getDoubleExtra("CALORIES", -1);

			if (prtn == -1 || fat == -1 || carbs == -1 || cals == -1)
				return;

			((EditText) findViewById(R.id.ayo_clrsEdit)).setText(nf.format(cals).replace(',', '.'));
			((EditText) findViewById(R.id.ayo_prtnEdit)).setText(nf.format(prtn).replace(',', '.'));
			((EditText) findViewById(R.id.ayo_fatEdit)).setText(nf.format(fat).replace(',', '.'));
			((EditText) findViewById(R.id.ayo_carbosEdit)).setText(nf.format(carbs).replace(',', '.'));
		}
	}

	/**
	 * Asks before discarding only when checkIfFilled reports input; otherwise it closes at once.
	 */
	public void cancelBtnClicked() {
		if (checkIfFilled()) {
			AlertDialog ad = new AlertDialog.Builder(ProductPageActivity.this).setMessage(getString(R.string.sure_close_add_your_own_activity)).setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					closeWithCancel();
				}
			}).setNegativeButton(R.string.no_btn, null).create();
			ad.show();
		} else {
			closeWithCancel();
		}
	}

	@Override
	public void onBackPressed() {
		cancelBtnClicked();
	}

	/**
	 * Always false in edit mode, so an edit closes without a question; for a new product any
	 * non-empty text field counts as input.
	 */
	private boolean checkIfFilled() {
		return isEdit ? false : ((EditText) findViewById(R.id.ayo_clrsEdit)).getText().length() != 0 || ((EditText) findViewById(R.id.ayo_prtnEdit)).getText().length() != 0 || ((EditText) findViewById(R.id.ayo_fatEdit)).getText().length() != 0 || ((EditText) findViewById(R.id.ayo_carbosEdit)).getText().length() != 0 || ((EditText) findViewById(R.id.ayo_manufacturerEdit)).getText().length() != 0 || ((EditText) findViewById(R.id.ayo_productName)).getText().length() != 0 || ((EditText) findViewById(R.id.ayo_scanEdit)).getText().length() != 0
				|| ((EditText) findViewById(R.id.ayo_nettoEdit)).getText().length() != 0 || ((EditText) findViewById(R.id.ayo_tagsEdit)).getText().length() != 0 || ((EditText) findViewById(R.id.ayo_measuresEdit)).getText().length() != 0;
	}

	/**
	 * The caller receives the product id even on cancel.
	 */
	private void closeWithCancel() {
		Intent cancelIntent = new Intent();
		cancelIntent.putExtra("ID", itemId);
		setResult(Activity.RESULT_CANCELED, cancelIntent);
		finish();
	}

	/**
	 * Any number field that does not parse, an empty one included, throws NumberFormatException,
	 * which the outer catch turns into a toast while the screen stays open.
	 */
	public void saveBtnClicked() {
		// Without a LIST_ID the spinner's selected item id becomes the list; since the spinner
		// uses a cursor adapter, that is the selected row's _id.
		if (listId == -1)
			listId = mListsSpinner.getSelectedItemId();

		try {
			// The spinner position indexes the energyMeasuresValues array, in which "1" marks
			// kilojoules.
			final boolean isInKj = "1".equals(getResources().getStringArray(R.array.energyMeasuresValues)[energySpinner.getSelectedItemPosition()]);

			Product prod = new Product(app);

			prod.calories = Float.parseFloat(((EditText) findViewById(R.id.ayo_clrsEdit)).getText().toString());

			// Dividing by Etc.KJ_KCAL means a kilojoule entry is stored as kcal.
			if (isInKj) // convert to kcal
				prod.calories = prod.calories / Etc.KJ_KCAL;

			prod.protein = Float.parseFloat(((EditText) findViewById(R.id.ayo_prtnEdit)).getText().toString());
			prod.fat = Float.parseFloat(((EditText) findViewById(R.id.ayo_fatEdit)).getText().toString());
			prod.carbohydrates = Float.parseFloat(((EditText) findViewById(R.id.ayo_carbosEdit)).getText().toString());
			prod.manufacturer = ((EditText) findViewById(R.id.ayo_manufacturerEdit)).getText().toString();

			prod.name = ((EditText) findViewById(R.id.ayo_productName)).getText().toString();
			// The name is checked only after the numeric fields, so a number error is reported
			// before a missing name; both show the same toast.
			if (prod.name.length() == 0) {
				Toast.makeText(this, getResources().getString(R.string.number_format_exception), Toast.LENGTH_LONG).show();
				return;
			}

			prod.barcode = ((EditText) findViewById(R.id.ayo_scanEdit)).getText().toString();

			// Netto is optional: an empty or unparsable field stores -1.
			try {
				prod.netto = Float.parseFloat(((EditText) findViewById(R.id.ayo_nettoEdit)).getText().toString());
			} catch (NumberFormatException e) {
				prod.netto = -1f;
			}

			// Tags are stored in lower case.
			prod.tags = ((EditText) findViewById(R.id.ayo_tagsEdit)).getText().toString().toLowerCase();
			prod.measuresID = (ArrayList<Integer>) measuresIds;
			// Only a new product gets a fresh random UUID; an edit assigns none here.
			if (!isEdit)
				prod.uuid = UUID.randomUUID().toString();
			prod.id = itemId;
			prod.listId = listId;

			Intent addYourOwnIntent = new Intent();

			// The ID sent back is the value that edit or create returns.
			addYourOwnIntent.putExtra("ID", isEdit ? prod.edit() : prod.create());
			addYourOwnIntent.putExtra("PRODUCT", prod.name);

			setResult(Activity.RESULT_OK, addYourOwnIntent);

			finish();
		} catch (NumberFormatException e) {
			Toast.makeText(this, getResources().getString(R.string.number_format_exception), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The ingredients screen receives the product id; its PROTEIN, FAT, CARBS and CALORIES extras
	 * fill the form in onActivityResult.
	 */
	public void byIngridientsClicked() {
		Intent byIngridientsIntent = new Intent(this, IngredientsActivity.class);
		byIngridientsIntent.putExtra("ID", itemId);
		startActivityForResult(byIngridientsIntent, ADDING_BY_INGRIDIENTS);
	}
}
