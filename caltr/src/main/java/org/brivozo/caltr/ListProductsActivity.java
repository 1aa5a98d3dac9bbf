/*
 * Shows the products of one list, chosen by the LIST_ID extra, and lets the user search, create,
 * edit, remove, hide or copy them. Loader 0 fills the adapter through ListCursorLoader, which asks
 * Product.getByList for at most 30 rows matching the current search text. Every search change,
 * hide, remove or RESULT_OK from the product page restarts loader 0, and onCreateLoader builds a
 * new loader from the current listId and mQuery. The list's owner decides listEditable, which
 * controls the create menu item and the context menu choices. The product field holds the row
 * picked from the context menu for the dialogs that finish later.
 */
package org.brivozo.caltr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.brivozo.caltr.adapters.ProductCursorAdapter;
import org.brivozo.caltr.dialogs.ListFragmentDialog;
import org.brivozo.caltr.models.List;
import org.brivozo.caltr.models.Product;
import org.brivozo.caltr.util.Etc;
import org.brivozo.caltr.util.SimpleCursorLoader;

public class ListProductsActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		ListFragmentDialog.ListFragmentDialogSelectedListener {

	/**
	 * Ids of the context menu items. All are added to group 0 and told apart only by these values
	 * in onContextItemSelected.
	 */
	public static final int MENU_EDIT = 1412;
	public static final int MENU_REMOVE = 1413;
	public static final int MENU_COPY = 1414;
	public static final int MENU_HIDE = 1415;

	private ProductCursorAdapter mAdapter;
	private String mQuery;

	/**
	 * Read from the LIST_ID extra, and 0 when the extra is missing.
	 */
	private long listId;
	private CaltrApp app;
	private SQLiteDatabase db;

	/**
	 * True only when the list's USER_ID equals Etc.USER_ID. Starts true and is set in onCreate
	 * once the list row is found.
	 */
	private boolean listEditable = true;

	/**
	 * Set on every context menu choice. The remove dialog's callback and onListFragmentSelected
	 * read it after the menu has closed, so it must be set before they run.
	 */
	private Product product;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Etc.initTheme(this);

		setContentView(R.layout.ac_list_products);
		
		app = (CaltrApp) getApplication();
		db = app.getDb();

		ActionBar mAbar = getSupportActionBar();

		ListView mListView = (ListView) findViewById(android.R.id.list);

		listId = getIntent().getLongExtra("LIST_ID", 0);

		Cursor list = List.get(db, listId);
		// When the list is missing, the activity finishes without creating the adapter or the
		// loader.
		if (list == null) {
			Toast.makeText(this, "Ошибка! Список не найден!", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			listEditable = list.getLong(list.getColumnIndex("USER_ID")) == Etc.USER_ID;
			mAbar.setHomeButtonEnabled(true);
			mAbar.setDisplayHomeAsUpEnabled(true);
			mAbar.setTitle(list.getString(list.getColumnIndex("NAME")));

			mAdapter = new ProductCursorAdapter(this, null, 0);
			mListView.setAdapter(mAdapter);
			registerForContextMenu(mListView);
			// Every later reload calls restartLoader with this same id 0, so it replaces this
			// loader and does not add a second one.
			getSupportLoaderManager().initLoader(0, null, ListProductsActivity.this);

			// Only NAME and USER_ID are read from this cursor, so it can be closed once the
			// adapter is set up.
			list.close();
		
			// Подготовили строку поиска
			EditText srchLine = (EditText) findViewById(R.id.alp_srchLine);
			srchLine.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String newText = s.toString();
					// Text shorter than 3 characters clears mQuery and reloads the unfiltered list. For
					// example, deleting back from "mil" to "mi" shows the list again.
					if (newText != null && newText.length() >= 3) {
						// restartLoader calls onCreateLoader, which copies mQuery into the new
						// loader at that moment, so mQuery must be assigned first.
						mQuery = newText;
						getSupportLoaderManager().restartLoader(0, null, ListProductsActivity.this);
					} else {
						mQuery = null;
						getSupportLoaderManager().restartLoader(0, null, ListProductsActivity.this);
					}
				}
			});
		
			Toast.makeText(ListProductsActivity.this, getString(R.string.showOnly30), Toast.LENGTH_SHORT).show();
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.list_products, menu);
		// Only the owner of the list may add products to it.
		if (!listEditable)
			menu.findItem(R.id.m_list_products_create).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation returns RESULT_CANCELED to the caller. Ids not handled here return
			// false.
			this.setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.m_list_products_create:
			createProduct();
			break;
		default:
			res = false;
		}

		return res;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Copy is offered for every list. Owners get edit and remove, and everyone else gets hide.
		menu.add(0, MENU_COPY, 0, getString(R.string.copy));
		if (listEditable) {
			menu.add(0, MENU_EDIT, 0, R.string.edit);
			menu.add(0, MENU_REMOVE, 0, R.string.remove);
		} else {
			menu.add(0, MENU_HIDE, 0, R.string.hide);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		// The product is looked up by the adapter row id before the switch, so every branch and
		// the later dialogs work on the same product.
		product = Product.get(app, info.id);

		switch (menuItem.getItemId()) {
		case MENU_EDIT:
			editProduct(product.id);
			break;
		case MENU_REMOVE:
			removeProduct();
			break;
		case MENU_HIDE:
			// Hiding takes effect in the view only after the reload.
			product.setHidden(true);
			getSupportLoaderManager().restartLoader(0, null, this);
			break;
		case MENU_COPY:
			// The list the user picks comes back through onListFragmentSelected, which copies the
			// stored product.
			ListFragmentDialog lfDialog = new ListFragmentDialog(null);
			lfDialog.show(getSupportFragmentManager(), "lfd");
			break;
		}

		// Returns true even for item ids that no case handles.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// REQUEST_PRODUCT_PAGE is shared by createProduct and editProduct. The list reloads only
		// when the product page returns RESULT_OK.
		if (requestCode == ProductPageActivity.REQUEST_PRODUCT_PAGE && resultCode == RESULT_OK) {
			getSupportLoaderManager().restartLoader(0, null, this);
		}
	}

	public void createProduct() {
		Intent intent = new Intent(this, ProductPageActivity.class);
		intent.putExtra("LIST_ID", listId);
		startActivityForResult(intent, ProductPageActivity.REQUEST_PRODUCT_PAGE);
	}

	/**
	 * Unlike createProduct, adds EDIT and the product ID alongside LIST_ID.
	 */
	public void editProduct(long id) {
		Intent intent = new Intent(this, ProductPageActivity.class);
		intent.putExtra("EDIT", true);
		intent.putExtra("ID", id);
		intent.putExtra("LIST_ID", listId);

		startActivityForResult(intent, ProductPageActivity.REQUEST_PRODUCT_PAGE);
	}

	public void removeProduct() {

		// The product is removed only on the positive button. The null negative listener only
		// closes the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.sure_remove))
				.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						product.remove();
						getSupportLoaderManager().restartLoader(0, null, ListProductsActivity.this);
					}
				}).setNegativeButton(R.string.no_btn, null).create();
		alertDialog.show();

	}

	/**
	 * Static so it keeps no reference to the activity. It holds the db, listId and query it was
	 * built with, so a new search needs a new loader.
	 */
	private static final class ListCursorLoader extends SimpleCursorLoader {

		private SQLiteDatabase db = null;
		private long listId;
		private String mQuery;

		public ListCursorLoader(Context context, SQLiteDatabase db, long listId, String query) {
			super(context);
			this.db = db;
			this.listId = listId;
			this.mQuery = query;
		}

		@Override
		public Cursor loadInBackground() {
			// A null query loads the unfiltered list, with the same limit of 30 rows.
			return Product.getByList(db, listId, mQuery, 30);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new ListCursorLoader(this, db, listId, mQuery);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// Shows the new cursor. onLoaderReset below sets it to null so the adapter stops using the
		// old cursor.
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public void onListFragmentSelected(long id) {
		// Copies the product chosen in the context menu into the list picked in the dialog.
		Product.copy(app, product.id, id);
		Toast.makeText(getBaseContext(), getString(R.string.product_copy_success), Toast.LENGTH_SHORT).show();
	}

}
