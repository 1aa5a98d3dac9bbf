/*
 * Shows the products of one list, chosen by the LIST_ID extra, in a ListView fed by a cursor
 * loader. The loader reruns whenever the search text changes, a product is hidden or removed, or
 * the product page returns RESULT_OK. onCreate reads the list row to set the title and to decide
 * whether the list belongs to the current user, and that flag decides which options and
 * context-menu items appear. A context-menu pick stores the chosen Product in a field that the
 * remove confirmation and the copy callback read later, so those actions depend on a context-menu
 * selection having happened first.
 */
package org.brivozo.caltr_lite;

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

import org.brivozo.caltr_lite.adapters.ProductCursorAdapter;
import org.brivozo.caltr_lite.dialogs.ListFragmentDialog;
import org.brivozo.caltr_lite.models.List;
import org.brivozo.caltr_lite.models.Product;
import org.brivozo.caltr_lite.util.Etc;
import org.brivozo.caltr_lite.util.SimpleCursorLoader;

public class ListProductsActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, ListFragmentDialog.ListFragmentDialogSelectedListener {

    /**
     * Id of the list whose products are shown, or 0 when the intent has no LIST_ID extra; it is
     * passed on to the product page and to every loader.
     */
    private long listId;
    /**
     * Search filter that onCreateLoader reads each time a loader is created; null means no filter.
     * The text watcher sets it before each restart so the new loader picks it up.
     */
    private String mQuery;
    /**
     * Stays true until onCreate compares the list's USER_ID with Etc.USER_ID; when false, the
     * create action, edit and remove are not offered and hide is offered instead.
     */
    private boolean listEditable = true;
    private CaltrApp app;
    private SQLiteDatabase db;
    private ProductCursorAdapter mAdapter;
    /**
     * Product from the last context-menu selection; the remove confirmation and
     * onListFragmentSelected both act on it, so it must be set before either of them runs.
     */
    private Product product;

    /**
     * Context-menu item ids, matched in onContextItemSelected.
     */
    public static final int MENU_EDIT = 1412;
    public static final int MENU_REMOVE = 1413;
    public static final int MENU_COPY = 1414;
    public static final int MENU_HIDE = 1415;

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
        
        // When List.get returns null, the activity shows an error and finishes without setting up
        // the adapter, loader or search box.
        if(list == null) {
            Toast.makeText(this, "Ошибка! Список не найден!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // getting list editable value
            listEditable = (list.getLong(list.getColumnIndex("USER_ID")) == Etc.USER_ID);
            
            mAbar.setHomeButtonEnabled(true);
            mAbar.setDisplayHomeAsUpEnabled(true);
            mAbar.setTitle(list.getString(list.getColumnIndex("NAME")));

            // Create an empty adapter we will use to display the loaded data.
            // We pass null for the cursor, then update it in onLoadFinished()
            mAdapter = new ProductCursorAdapter(this, null, 0);
            mListView.setAdapter(mAdapter);
            registerForContextMenu(mListView);

            // Prepare the loaders
            getSupportLoaderManager().initLoader(0, null, this);

            // closing product list cursor
            list.close();

            // Search restarts the loader on each change, filtered once the text has 3 or more characters.
            EditText srchLine = (EditText) findViewById(R.id.alp_srchLine);
            srchLine.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String newText = s.toString();

                    // A filter shorter than 3 characters is no search: the list is shown unfiltered
                    if (newText == null || newText.length() < 3) {
                        mQuery = null;
                        getSupportLoaderManager().restartLoader(0, null, ListProductsActivity.this);
                    } else {
                        // Three or more characters, such as "app", become the query, and every
                        // further keystroke restarts the loader again with the new text.
                        mQuery = newText;
                        // Restart the loader with new query
                        getSupportLoaderManager().restartLoader(0, null, ListProductsActivity.this);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable s) {}
            });

            // Tells the user the list is capped, matching the 30-row limit in ListCursorLoader.
            Toast.makeText(this, getString(R.string.showOnly30), Toast.LENGTH_SHORT).show();
        }
        
    }

    // Menu begin

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        getSupportMenuInflater().inflate(R.menu.list_products, menu);
        // Only the owner of the list may create products in it, so the create item is hidden for
        // everyone else.
        if(!listEditable) {
            menu.findItem(R.id.m_list_products_create).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                // Up navigation closes the screen with RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.m_list_products_create:
                createProduct();
                break;
            // Unknown ids return false so that other handlers can process them.
            default:
                handled = false;
        }

        return handled;
    }

    // Menu end

    // Context menu begin

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Copy is offered for every list; owners also get edit and remove, while everyone else
        // gets only hide.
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
        // info.id is the row id of the long-pressed item, taken from the adapter's cursor.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        // Loaded for every choice, including copy, whose target list arrives later in
        // onListFragmentSelected.
        product = Product.get(app, info.id);

        switch(menuItem.getItemId()) {
            case MENU_HIDE:
                product.setHidden(true);
                // Requeries the products so the list reflects the changed hidden state.
                getSupportLoaderManager().restartLoader(0, null, this);
                break;

            case MENU_COPY:
                // onListFragmentSelected, the listener this activity implements, performs the copy
                // of the stored product.
                ListFragmentDialog lfDialog = new ListFragmentDialog(null);
                lfDialog.show(getSupportFragmentManager(), "lfd");
                break;

            case MENU_EDIT:
                editProduct(product.id);
                break;

            case MENU_REMOVE:
                removeProduct();
                break;
        }

        // Every item reports handled, including ids this switch does not match.
        return true;
    }

    // Context menu end

    /*
     * Dispatch result from product page activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // REQUEST_PRODUCT_PAGE is shared by createProduct and editProduct. The products reload
        // only when the product page returns RESULT_OK.
        if (requestCode == ProductPageActivity.REQUEST_PRODUCT_PAGE) {
            if (resultCode == RESULT_OK) {
                // restarting products loader
                getSupportLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    /**
     * Opens the product page to create a product in this list; unlike editProduct, only LIST_ID is
     * passed.
     */
    public void createProduct() {
        Intent intent = new Intent(this, ProductPageActivity.class);
        intent.putExtra("LIST_ID", listId);
        // The result arrives in onActivityResult under REQUEST_PRODUCT_PAGE.
        startActivityForResult(intent, ProductPageActivity.REQUEST_PRODUCT_PAGE);
    }

    /**
     * The EDIT and ID extras tell the product page which product to load, and LIST_ID keeps it
     * tied to this list.
     */
    public void editProduct(long id) {
        Intent intent = new Intent(this, ProductPageActivity.class);
        intent.putExtra("EDIT", true);
        intent.putExtra("ID", id);
        intent.putExtra("LIST_ID", listId);
        startActivityForResult(intent, ProductPageActivity.REQUEST_PRODUCT_PAGE);
    }

    /**
     * Asks for confirmation first; only the yes button removes the product and reloads, and the no
     * button does nothing.
     */
    public void removeProduct() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Acts on the product field as it stands when the button is pressed.
                product.remove();
                getSupportLoaderManager().restartLoader(0, null, ListProductsActivity.this);
            }

        };

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(getString(R.string.sure_remove))
           .setPositiveButton(R.string.yes_btn, dialogClickListener)
           .setNegativeButton(R.string.no_btn, null).create().show();
    }

    /**
     * Captures the database, list id and query at construction, so a new query needs a new loader,
     * which restartLoader obtains through onCreateLoader.
     */
    private static final class ListCursorLoader extends SimpleCursorLoader {

        private SQLiteDatabase db;
        private long listId;
        private String mQuery;

        public ListCursorLoader(Context context, SQLiteDatabase db, long listId, String query) {
            super(context);
            this.db = db;
            this.listId = listId;
            mQuery = query;
        }

        @Override
        public Cursor loadInBackground() {
            // Load at most 30 products of the list matching the query
            return Product.getByList(db, listId, mQuery, 30);
        }

    }

    // Loader begin

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.
        return new ListCursorLoader(this, db, listId, mQuery);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Shows the freshly loaded rows in the list.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the cursor when the loader resets, so the adapter stops reading rows that are
        // being released.
        mAdapter.swapCursor(null);
    }

    // Loader end

    // ListFragmentDialog selected listener begin

    @Override
    public void onListFragmentSelected(long id) {
        // copying product
        Product.copy(app, product.id, id);
        // Shown after Product.copy returns. The source is the product saved at the last
        // context-menu pick, and the target is the list id chosen in the dialog.
        Toast.makeText(getBaseContext(), getString(R.string.product_copy_success), Toast.LENGTH_SHORT).show();
    }

}
