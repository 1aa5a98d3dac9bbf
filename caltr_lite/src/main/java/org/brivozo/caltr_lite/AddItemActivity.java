/*
 * Lets the user search for a product, pick an amount and add it to a meal, a meal template or an
 * ingredient list, depending on the intent action that started the activity. Each change to the
 * search text starts an AsyncSearch on a background thread, whose two cursors, favorites and other
 * products, updateAdapter merges into one list with a favorites header. Tapping a row loads that
 * row's product into the shared product field and shows QuantityDialog; add() then uses that
 * product together with quantity, action, mealId and dayId to pick the write. A long press opens a
 * context menu whose choices change favorite, hidden or edit state and then search again.
 */
package org.brivozo.caltr_lite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.merge.MergeAdapter;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.brivozo.caltr_lite.adapters.ProductAdapter;
import org.brivozo.caltr_lite.database.DbFuncs;
import org.brivozo.caltr_lite.dialogs.ListFragmentDialog;
import org.brivozo.caltr_lite.dialogs.MealDialog;
import org.brivozo.caltr_lite.dialogs.QuantityDialog;
import org.brivozo.caltr_lite.models.Meal;
import org.brivozo.caltr_lite.models.Product;
import org.brivozo.caltr_lite.util.Etc;

public class AddItemActivity extends SherlockFragmentActivity implements ListFragmentDialog.ListFragmentDialogSelectedListener {

	/**
	 * Reused across searches: later results are swapped in with changeCursor instead of building a
	 * new adapter.
	 */
	private ProductAdapter productAdapter;
	private ProductAdapter favoritesAdapter;
	private MergeAdapter adapter;
	private ListView mList;
	private EditText srchLine;
	private TextView emptyText;

	/**
	 * Cursors from the latest delivered search, kept so onDestroy can close them.
	 */
	private Cursor productCursor;
	private Cursor favCur;

	/**
	 * Read from the intent in onStart; add() compares it with INGREDIENTS_ADD_ITEM and addToMeal
	 * compares it with TEMPLATE_ADD_ACTION.
	 */
	private String action;
	/**
	 * Taken from the DAY_ID extra, with 0 when the extra is absent, and passed to Product.eat.
	 */
	private long dayId;

	public CaltrApp app;

	public String time;
	/**
	 * Set only when the intent action is EAT_ACTION and the show_time preference is on.
	 */
	public boolean showTime = false;

	/**
	 * The product that the latest tap or long press refers to; add(), the context menu handlers
	 * and onListFragmentSelected all act on it.
	 */
	public Product product;

	/**
	 * Grams per the 100-gram base of the nutrition values; a value of 0 makes add() do nothing.
	 */
	public float quantity;
	/**
	 * -1 means no meal was given, so add() shows MealDialog to ask for one.
	 */
	public long mealId = -1;

	public final static String FROM_WIDGET_TO_MAIN = "FROM_WIDGET_TO_MAIN";

	/**
	 * Item ids of the context menu, built in onCreateContextMenu and handled in
	 * onContextItemSelected.
	 */
	public final static int ADD_TO_FAVORITES = 2803;
	public final static int REMOVE_FROM_FAVORITES = 2804;
	public final static int EDIT_PRODUCT = 2805;
	public final static int COPY_EDIT_HIDE = 2806;
	public final static int HIDE = 2807;
	public final static int REMOVE = 2808;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Etc.initTheme(this);
		setContentView(R.layout.ac_add_item_activity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mealId = getIntent().getLongExtra("MEAL_ID", -1);
		app = (CaltrApp) getApplicationContext();
		mList = (ListView) findViewById(android.R.id.list);
		emptyText = (TextView) findViewById(R.id.aia_empty);

		adapter = (MergeAdapter) mList.getAdapter();

		if (savedInstanceState != null)
			product = (Product) savedInstanceState.getSerializable("ITEM");
		// The app is not saved with the product.
		if (product != null) product.app = app;

		ActionBar aBar = getSupportActionBar();
		aBar.setHomeButtonEnabled(true);
		aBar.setDisplayHomeAsUpEnabled(true);

		// An empty preference gives 0, which blocks add(). A value that is not a number, such as
		// "abc", is overwritten with "100" so the next start parses cleanly.
		try {
			String defaultQuantity = prefs.getString("default_quantity", "100");
			if (defaultQuantity.length() == 0) quantity = 0;
			else quantity = Float.parseFloat(defaultQuantity);
		} catch (NumberFormatException e) {
			prefs.edit().putString("default_quantity", "100").commit();
			quantity = 100;
		}

		if(("EAT_ACTION".equals(getIntent().getAction())) && (prefs.getBoolean("show_time", false)))
			showTime = true;

		registerForContextMenu(mList);
		srchLine = (EditText) findViewById(R.id.aia_srchLine);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id reported by the merged adapter is the product's id in the database.
				product = Product.get(app, id);
				QuantityDialog quantityDialog = new QuantityDialog();
				quantityDialog.show(getSupportFragmentManager(), "qD");
			}
		});

		srchLine.addTextChangedListener(new TextWatcher() {
			private AsyncSearch task;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A search still running is cancelled, so its onCancelled closes its cursors and
				// its older results never replace newer ones.
				if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) task.cancel(true);
				task = new AsyncSearch();
				String q = srchLine.getText().toString();
				// Text shorter than three characters after trimming is sent as "", which shows the
				// most frequent products. For example, "ab" searches with "", while " abc"
				// searches with " abc" before lowercasing.
				if (q.trim().length() >= 3) task.execute(q);
				else task.execute("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_only_portrait", false))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// Read here rather than in onCreate, so it is set again each time the activity becomes
		// visible.
		action = getIntent().getAction();
		dayId =	getIntent().getLongExtra("DAY_ID", 0);
		srchLine.requestFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When a meal was passed in, its NAME column becomes the action bar title.
		if (mealId != -1) {
			Cursor meal = Meal.get(app, mealId);
			if (meal != null) {
				getSupportActionBar().setTitle(meal.getString(meal.getColumnIndex("NAME")));
			}
		}
		// Runs on every resume, so changes saved in ProductPageActivity show up when the user
		// returns.
		refreshList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both stay null until the first search has delivered its cursors.
		if (favCur != null) favCur.close();
		if (productCursor != null) productCursor.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.add_item, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.m_additem_barcode:
			barcodeBtnClicked();
			break;
		case R.id.m_add_item: {
			Intent intent = new Intent(AddItemActivity.this, ProductPageActivity.class);
			startActivityForResult(intent, ProductPageActivity.REQUEST_PRODUCT_PAGE);
		}
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds a new MergeAdapter on each call: a favorites header, the favorites, a header with no
	 * text as a separator, then the other products. A section with no rows is left out, and if
	 * both are empty the list shows nothing.
	 */
	private void updateAdapter(Cursor result, Cursor favCursor) {
		productCursor = result;
		favCur = favCursor;
		adapter = new MergeAdapter();

		if (productAdapter != null) productAdapter.changeCursor(result);
		else productAdapter = new ProductAdapter(this, R.layout.adp_product_list,
				result, new String[] { "NAME", "MANUFACTURER" }, new int[] { android.R.id.text1, android.R.id.text2 });
		if (favoritesAdapter != null) favoritesAdapter.changeCursor(favCursor);
		else favoritesAdapter = new ProductAdapter(this, R.layout.adp_product_list,
				favCursor, new String[] { "NAME", "MANUFACTURER" }, new int[] { android.R.id.text1, android.R.id.text2 });

		if (favCursor.getCount() != 0) {
			adapter.addView(createHeader(getString(R.string.favorites)));
			adapter.addAdapter(favoritesAdapter);
			// createHeader(null) leaves the header text as the layout sets it, so this header only
			// divides the two sections.
			adapter.addView(createHeader(null));
		}

		if (result.getCount() != 0) adapter.addAdapter(productAdapter);

		mList.setAdapter(adapter);
	}

	private View createHeader(String text) {
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.list_header, null);
		if (text != null) ((TextView) v.findViewById(R.id.lh_header)).setText(text);
		return v;
	}

	private void refreshList() {
		Log.d("SANDWICH", "Refreshing list...");
		String query = srchLine.getText().toString();
		new AsyncSearch().execute(query);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		product = Product.get(app, info.id);
		// The menu offers either removal from favorites or addition to favorites, according to the
		// product's current state.
		if (product.isFavorited()) menu.add(0, REMOVE_FROM_FAVORITES, 0, R.string.remove_from_favorites);
		else menu.add(0, ADD_TO_FAVORITES, 0, R.string.add_to_favorites);
		// Products that can be edited get edit and remove. The others can only be copied to a list
		// for editing, or hidden.
		if (product.canBeEdited(1)) {
			menu.add(0, EDIT_PRODUCT, 0, R.string.edit);
			menu.add(0, REMOVE, 0, R.string.remove);
		} else {
			menu.add(0, COPY_EDIT_HIDE, 0, R.string.copy_hide_edit);
			menu.add(0, HIDE, 0, R.string.hide);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case COPY_EDIT_HIDE:
			// The dialog lists target lists, and the choice arrives in onListFragmentSelected.
			// refreshList below runs at once, before any choice is made.
			ListFragmentDialog lfDialog = new ListFragmentDialog("Куда копировать");
			lfDialog.show(getSupportFragmentManager(), "lfd");
			break;
		case ADD_TO_FAVORITES:
			Product.favorite(app.getDb(), product.id, true);
			break;
		case REMOVE_FROM_FAVORITES:
			Product.favorite(app.getDb(), product.id, false);
			break;
		case EDIT_PRODUCT:
			editProduct(product.id, product.listId);
			break;
		case HIDE:
			product.setHidden(true);
			break;
		case REMOVE:
			product.remove();
			break;
		default:
			return false;
		}
		// Each handled choice searches again with the current text, so favorite, hidden and
		// removed changes show at once.
		refreshList();
		return true;
	}

	class AsyncSearch extends AsyncTask<String, Void, Cursor> {

		private boolean emptyQuery = false;
		// This search's own favorites, so that another search running meanwhile cannot replace them.
		private Cursor fav;

		@Override
		protected Cursor doInBackground(String... queryArray) {
			// Lowercased; Product.lookFor doubles its single quotes.
			String query = queryArray[0].toLowerCase();
			Cursor cursor = null;
			// refreshList passes the raw text, so a one- or two-character query also lands here and
			// shows the 30 most frequent products.
			if (query.length() < 3) {
				// Tells onPostExecute to show the enter-search hint instead of the empty-list
				// message.
				emptyQuery = true;
				synchronized (this) {
					cursor = Product.getFirstNItemsByFreq(app.getDb(), Etc.FREQUENCY_PRODUCTS_COUNT);
					// Favorites are searched with the short text itself, which can be "" when the
					// TextWatcher sends it.
					fav = Product.lookFor(app.getDb(), query, true, 0);
				}
			} else {
				synchronized (this) {
					cursor = Product.lookFor(app.getDb(), query, false, 0);
					fav = Product.lookFor(app.getDb(), query, true, 0);
				}
			}
			return cursor;
		}

		@Override
		protected void onPostExecute(final Cursor result) {
			emptyText.setVisibility(View.GONE);
			if (emptyQuery) {
				// With a short query the hint appears only when neither the frequent products nor
				// the favorites have any rows.
				if (result.getCount() == 0 && fav.getCount() == 0) {
					emptyText.setText(R.string.enter_search);
					emptyText.setVisibility(View.VISIBLE);
				}
			} else {
				// moveToFirst returns false exactly when the cursor has no rows.
				if (!result.moveToFirst()) {
					emptyText.setText(R.string.empty_list);
					emptyText.setVisibility(View.VISIBLE);
				} else emptyText.setVisibility(View.GONE);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateAdapter(result, fav);
				}
			});
		}

		@Override
		protected void onCancelled(Cursor result) {
			// A cancelled search never reaches the list, so its cursors are closed here.
			if (result != null) result.close();
			if (fav != null) fav.close();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The quantity dialog, restored with the activity, reads the chosen product.
		outState.putSerializable("ITEM", product);
	}

	/**
	 * When no scanner app is installed, IntentIntegrator shows a prompt built from these strings.
	 * A finished scan comes back through onActivityResult.
	 */
	public void barcodeBtnClicked() {
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setTitleByID(R.string.warning);
		integrator.setMessageByID(R.string.ask_for_install_barcode_scanner);
		integrator.setButtonYesByID(R.string.yes_btn);
		integrator.setButtonNoByID(R.string.no_btn);
		integrator.initiateScan(IntentIntegrator.PRODUCT_CODE_TYPES);
	}

	/**
	 * Saves a scaled copy of the product's values as an ingredient of the item whose id is in the
	 * ID extra, then closes with RESULT_OK. For example, 250 g gives a factor of 2.5, so 120
	 * calories per 100 g is stored as 300. WEIGHT holds the factor, not grams.
	 */
	private void addToIngredient(Product product, float quantity) {
		long itemId = getIntent().getLongExtra("ID", -1);
		ContentValues cv = new ContentValues();
		float factor = quantity / 100;

		cv.put("NAME", product.name);
		cv.put("NAME_LOW", product.name_low);
		cv.put("MANUFACTURER", product.manufacturer);
		cv.put("MANUFACTURER_LOW", product.manufacturer_low);
		cv.put("CALLORIES", product.calories * factor);
		cv.put("PROTEIN", product.protein * factor);
		cv.put("FAT", product.fat * factor);
		cv.put("CARBOHYDRATES", product.carbohydrates * factor);
		cv.put("PRODUCTFK", itemId);
		cv.put("WEIGHT", factor);

		Log.d("SANDWICH", "Inserting...INGREDIENT: " + product.name);
		DbFuncs.insert(app.getDb(), "INGRIDIENTS", null, cv);
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Writes the same scaled values as addToIngredient into TEMPLATE_ITEM. QUANTITY holds the
	 * factor and MEALFK holds the meal that addToMeal set on the product. This method does not
	 * finish the activity; addToMeal does that after calling it.
	 */
	private void addToTemplate(Product product, float quantity) {
		long itemId = getIntent().getLongExtra("ID", -1);
		Log.w("SANDWICH", "ID = " + itemId);
		ContentValues cv = new ContentValues();
		float factor = quantity / 100;

		cv.put("NAME", product.name);
		cv.put("NAME_LOW", product.name_low);
		cv.put("MANUFACTURER", product.manufacturer);
		cv.put("MANUFACTURER_LOW", product.manufacturer_low);
		cv.put("CALLORIES", product.calories * factor);
		cv.put("PROTEIN", product.protein * factor);
		cv.put("FAT", product.fat * factor);
		cv.put("CARBOHYDRATES", product.carbohydrates * factor);
		cv.put("TEMPLATEFK", itemId);
		cv.put("QUANTITY", factor);
		cv.put("MEALFK", product.mealId);

		Log.d("SANDWICH", "Inserting...TEMPLATE: " + product.name);
		DbFuncs.insert(app.getDb(), "TEMPLATE_ITEM", null, cv);
	}

	/**
	 * Sends the search key to the in-page search line and shows the keyboard. Returning false
	 * stops the system search UI from opening.
	 */
	@Override
	public boolean onSearchRequested() {
		srchLine.requestFocus();
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK) {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			// Putting the scanned code in the search line fires the TextWatcher, which then
			// searches for it.
			srchLine.setText(scanResult.getContents());
		}
	}

	/**
	 * Quantity 0 does nothing. The ingredient action writes at once. Otherwise a missing meal
	 * first asks for one through MealDialog, and a known meal goes straight to addToMeal.
	 */
	public void add() {
		if (quantity != 0) {
			if ("INGREDIENTS_ADD_ITEM".equals(action)) {
				addToIngredient(product, quantity);
			} else {
				if (mealId == -1) {
					MealDialog mealDialog = new MealDialog();
					mealDialog.show(getSupportFragmentManager(), "mD");
				} else addToMeal();
			}
		}
	}

	/**
	 * Requires product to be set. The meal id is put on the product before the branch because
	 * addToTemplate reads it as MEALFK.
	 */
	public void addToMeal() {
		product.mealId = mealId;
		if ("TEMPLATE_ADD_ACTION".equals(action))
			addToTemplate(product, quantity);
		else
			product.eat(dayId, quantity, time);
		setResult(Activity.RESULT_OK);
		finish();
	}

	public void editProduct(long productId, long listId) {
		Intent intent = new Intent(AddItemActivity.this, ProductPageActivity.class);
		intent.putExtra("EDIT", true);
		intent.putExtra("ID", productId);
		intent.putExtra("LIST_ID", listId);
		startActivityForResult(intent, ProductPageActivity.REQUEST_PRODUCT_PAGE);
	}

	/**
	 * Copies the product into the chosen list, hides the original and opens the editor on the
	 * copy, so the user edits their own version.
	 */
	@Override
	public void onListFragmentSelected(long listId) {
		long productId = Product.copy(app, product.id, listId);
		product.setHidden(true);
		editProduct(productId, listId);
	}
}
