/*
 * Lets the user pick a product from a searchable list and record an amount of it into a meal, a
 * meal template or an ingredient list, depending on the launching intent's action. Typing in the
 * search line starts an AsyncSearch that queries products and favorites off the UI thread.
 * AsyncSearch hands both cursors to updateAdapter, which rebuilds a MergeAdapter with a favorites
 * section above the other results. Tapping a row stores the product in the shared product field
 * and opens a quantity dialog, and add and addToMeal route that product, quantity, mealId, dayId
 * and time to the right write. The context menu favorites, edits, removes, hides or copies the
 * long-pressed product, and every handled choice reruns the search.
 */
package org.brivozo.caltr;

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

import java.util.Date;

import org.brivozo.caltr.adapters.ProductAdapter;
import org.brivozo.caltr.database.DbFuncs;
import org.brivozo.caltr.dialogs.ListFragmentDialog;
import org.brivozo.caltr.dialogs.MealDialog;
import org.brivozo.caltr.dialogs.QuantityDialog;
import org.brivozo.caltr.models.Day;
import org.brivozo.caltr.models.Meal;
import org.brivozo.caltr.models.Product;
import org.brivozo.caltr.util.Etc;

/**
 * Implements the list dialog listener so that the target list chosen for the copy-edit-hide action
 * comes back to onListFragmentSelected.
 */
public class AddItemActivity extends SherlockFragmentActivity implements
                                   ListFragmentDialog.ListFragmentDialogSelectedListener {
    /**
     * Set anew in each onStart: today's day for ADD_PRODUCT, otherwise the DAY_ID extra,
     * defaulting to 0.
     */
    private long                            dayId;
    /**
     * -1 means no meal is preset, so add asks through MealDialog instead of writing straight away.
     * Public, like quantity, product, time and showTime, so code outside the activity can read or
     * set it before add or addToMeal runs.
     */
    public long                             mealId = -1;
    private TextView                        emptyText;
    /**
     * Amount per entry; writes scale per-100 nutrient values by quantity / 100.
     */
    public float                            quantity;
    private String                          action;
    public Product                          product;
    private ListView                        mList;
    private EditText                        srchLine;
    public String                           time;
    public boolean                          showTime = false;
    public CaltrApp                         app;
    /**
     * Cursors of the last delivered search, shown by the two adapters and closed in onDestroy.
     */
    private Cursor                          favCur, productCursor;
    private MergeAdapter                    adapter;
    private ProductAdapter                  productAdapter, favoritesAdapter;
    /**
     * Ids of context menu items; they only need to differ from each other within that menu.
     */
    public static final int                 ADD_TO_FAVORITES         = 2803;
    public static final int                 REMOVE_FROM_FAVORITES    = 2804;
    public static final int                 EDIT_PRODUCT             = 2805;
    public static final int                 COPY_EDIT_HIDE           = 2806;
    public static final int                 HIDE                     = 2807;
    public static final int                 REMOVE                   = 2808;
    public static final String              FROM_WIDGET_TO_MAIN      = "FROM_WIDGET_TO_MAIN";

    @Override
    public void onListFragmentSelected(long id) {
        // Copies the long-pressed product into the chosen list and hides the original, then opens
        // the copy for editing in that list.
        long newId = Product.copy(app, product.id, id);
        product.setHidden(true);
        this.editProduct(newId, id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Etc.initTheme(this);
        setContentView(R.layout.ac_add_item_activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Without a MEAL_ID extra the -1 default leaves the meal unset.
        mealId = getIntent().getLongExtra("MEAL_ID", -1);
        app = (CaltrApp) getApplicationContext();
        mList = (ListView) findViewById(android.R.id.list);
        emptyText = (TextView) findViewById(R.id.aia_empty);
        adapter = (MergeAdapter) mList.getAdapter();
        if (savedInstanceState != null) {
            product = (Product) savedInstanceState.getSerializable("ITEM");
            // The app is not saved with the product.
            if (product != null) {
                product.app = app;
            }
        }
        ActionBar aBar = getSupportActionBar();
        aBar.setHomeButtonEnabled(true);
        aBar.setDisplayHomeAsUpEnabled(true);
        // An empty preference gives 0, which makes add do nothing. An unparsable value such as
        // "abc" is overwritten with "100", and quantity becomes 100.
        try {
            String defaultQuantity = prefs.getString("default_quantity", "100");
            if (defaultQuantity.length() == 0) {
                quantity = 0;
            } else {
                quantity = Float.parseFloat(defaultQuantity);
            }
        } catch (NumberFormatException e) {
            prefs.edit().putString("default_quantity", "100").commit();
            quantity = 100;
        }
        // The time option is offered only for EAT_ACTION and only when the show_time preference is
        // on.
        if ("EAT_ACTION".equals(getIntent().getAction())) {
            if (prefs.getBoolean("show_time", false)) {
                showTime = true;
            }
        }
        registerForContextMenu(mList);
        srchLine = (EditText) findViewById(R.id.aia_srchLine);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is used as the product id. The product stays in the field for add and
                // for restoring after a rotation.
                product = Product.get(app, id);
                QuantityDialog quantityDialog = new QuantityDialog();
                quantityDialog.show(getSupportFragmentManager(), "qD");
            }
        });
        srchLine.addTextChangedListener(new TextWatcher() {
            private AsyncSearch task;
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An earlier unfinished search is cancelled so its results never reach the list;
                // its cursors are then closed in onCancelled.
                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                    task.cancel(true);
                }
                task = new AsyncSearch();
                String q = srchLine.getText().toString();
                // Text under three non-blank characters is sent as an empty string, which lists
                // frequent products. For example, " ab " trims to two characters and sends "",
                // while "a b" is searched as typed.
                if (q.trim().length() >= 3) {
                    task.execute(q);
                } else {
                    task.execute("");
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Orientation follows the is_only_portrait preference each time the activity becomes
        // visible.
        if (prefs.getBoolean("is_only_portrait", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        action = getIntent().getAction();
        // ADD_PRODUCT records into today's day, created if needed; other actions take the DAY_ID
        // extra.
        if ("ADD_PRODUCT".equals(action)) {
            Date date = new Date();
            dayId = Day.getOrCreateByDate(app, date);
        } else {
            dayId = getIntent().getLongExtra("DAY_ID", 0);
        }
        srchLine.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With a preset meal, the action bar shows that meal's NAME column as its title.
        if (mealId != -1) {
            Cursor c = Meal.get(app, mealId);
            if (c != null) {
                getSupportActionBar().setTitle(c.getString(c.getColumnIndex("NAME")));
            }
        }
        // Reruns the search for the current text, so the list also reflects changes made on other
        // screens.
        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both stay null until the first search has delivered its cursors.
        if (favCur != null) {
            favCur.close();
        }
        if (productCursor != null) {
            productCursor.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.add_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // For ADD_PRODUCT, Main is started with the FROM_WIDGET_TO_MAIN action before this
                // activity finishes as cancelled.
                if ("ADD_PRODUCT".equals(getIntent().getAction())) {
                    this.callMain();
                }
                setResult(RESULT_CANCELED);
                finish();
                handled = true;
                break;
            case R.id.m_additem_barcode:
                barcodeBtnClicked();
                handled = true;
                break;
            case R.id.m_add_item:
                // REQUEST_PRODUCT_PAGE gets no handling in onActivityResult. The list refreshes in
                // onResume instead.
                Intent intent = new Intent(this, ProductPageActivity.class);
                startActivityForResult(intent, ProductPageActivity.REQUEST_PRODUCT_PAGE);
        }
        // handled stays false for m_add_item as well, so that item also reaches the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Makes the given cursors current and reuses both ProductAdapters through changeCursor once
     * they exist, but builds a new MergeAdapter on every call. Neither cursor may be null.
     * Example: 2 favorites and 0 results give a titled header, 2 favorite rows and a blank header,
     * with no product section.
     */
    private void updateAdapter(Cursor result, Cursor favCursor) {
        productCursor = result;
        favCur = favCursor;
        adapter = new MergeAdapter();
        // Creating adapters
        if (productAdapter != null) {
            productAdapter.changeCursor(result);
        } else {
            productAdapter = new ProductAdapter(this,
                R.layout.adp_product_list,
                result,
                new String[] {"NAME", "MANUFACTURER"},
                new int[] {android.R.id.text1, android.R.id.text2});
        }
        if (favoritesAdapter != null) {
            favoritesAdapter.changeCursor(favCursor);
        } else {
            favoritesAdapter = new ProductAdapter(this,
                R.layout.adp_product_list,
                favCursor,
                new String[] {"NAME", "MANUFACTURER"},
                new int[] {android.R.id.text1, android.R.id.text2});
        }
        if (favCursor.getCount() != 0) {
            adapter.addView(createHeader(getString(R.string.favorites)));
            adapter.addAdapter(favoritesAdapter);
            adapter.addView(createHeader(null));
        }
        if (result.getCount() != 0) {
            adapter.addAdapter(productAdapter);
        }
        mList.setAdapter(adapter);
    }

    /**
     * With null text the header keeps the layout's own text; updateAdapter uses this as a
     * separator after the favorites.
     */
    private View createHeader(String text) {
        LayoutInflater inflater = (LayoutInflater) getBaseContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.list_header, null);
        if (text != null) {
            TextView header = (TextView) v.findViewById(R.id.lh_header);
            header.setText(text);
        }
        return v;
    }

    /**
     * Passes the raw text: doInBackground applies the three-character rule after lowercasing,
     * without trimming, so "ab " is searched here as typed.
     */
    private void refreshList() {
        Log.d("SANDWICH", "Refreshing list...");
        String query = srchLine.getText().toString();
        new AsyncSearch().execute(query);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // info.id is the long-pressed row's product id. That product stays in the field for
        // onContextItemSelected and onListFragmentSelected.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        product = Product.get(app, info.id);
        if (product.isFavorited()) {
            menu.add(0, REMOVE_FROM_FAVORITES, 0, R.string.remove_from_favorites);
        } else {
            menu.add(0, ADD_TO_FAVORITES, 0, R.string.add_to_favorites);
        }
        // Editable products get edit and remove; the others can only be copied to another list or
        // hidden.
        if (product.canBeEdited(1L)) {
            menu.add(0, EDIT_PRODUCT, 0, R.string.edit);
            menu.add(0, REMOVE, 0, R.string.remove);
        } else {
            menu.add(0, COPY_EDIT_HIDE, 0, R.string.copy_hide_edit);
            menu.add(0, HIDE, 0, R.string.hide);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case ADD_TO_FAVORITES:
                Product.favorite(app.getDb(), product.id, true);
                handled = true;
                break;
            case REMOVE_FROM_FAVORITES:
                Product.favorite(app.getDb(), product.id, false);
                handled = true;
                break;
            case REMOVE:
                product.remove();
                handled = true;
                break;
            case EDIT_PRODUCT:
                this.editProduct(product.id, product.listId);
                handled = true;
                break;
            case COPY_EDIT_HIDE:
                // The chosen list reaches onListFragmentSelected, which performs the copy.
                ListFragmentDialog lfDialog = new ListFragmentDialog("Куда копировать");
                lfDialog.show(getSupportFragmentManager(), "lfd");
                handled = true;
                break;
            case HIDE:
                product.setHidden(true);
                handled = true;
                break;
        }
        // Every handled item reruns the search, including edit and copy, which only open other
        // screens.
        if (handled) {
            refreshList();
        }
        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The quantity dialog, restored with the activity, reads the chosen product.
        outState.putSerializable("ITEM", product);
    }

    /**
     * Starts a ZXing scan limited to product code formats. If no scanner app is installed, the
     * integrator shows a prompt built from these strings.
     */
    public void barcodeBtnClicked() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setTitleByID(R.string.warning);
        integrator.setMessageByID(R.string.ask_for_install_barcode_scanner);
        integrator.setButtonYesByID(R.string.yes_btn);
        integrator.setButtonNoByID(R.string.no_btn);
        integrator.initiateScan(IntentIntegrator.PRODUCT_CODE_TYPES);
    }

    private void addToIngredient(Product product, float quantity) {
        // ID names the item that receives the ingredient; without the extra it is -1.
        long itemId = getIntent().getLongExtra("ID", -1);
        ContentValues cv = new ContentValues();
        // Values are stored per 100 units, so k scales them. Example: 250 calories with quantity
        // 150 gives k = 1.5 and 375 stored. WEIGHT holds k, not quantity.
        float k = quantity / 100;
        cv.put("NAME", product.name);
        cv.put("NAME_LOW", product.name_low);
        cv.put("MANUFACTURER", product.manufacturer);
        cv.put("MANUFACTURER_LOW", product.manufacturer_low);
        cv.put("CALLORIES", product.calories * k);
        cv.put("PROTEIN", product.protein * k);
        cv.put("FAT", product.fat * k);
        cv.put("CARBOHYDRATES", product.carbohydrates * k);
        cv.put("PRODUCTFK", itemId);
        cv.put("WEIGHT", k);
        Log.d("SANDWICH", "Inserting...INGREDIENT: " + product.name);
        DbFuncs.insert(app.getDb(), "INGRIDIENTS", null, cv);
        setResult(RESULT_OK);
        finish();
    }

    private void addToTemplate(Product product, float quantity) {
        // Same scaling as addToIngredient. MEALFK comes from product.mealId, which addToMeal sets
        // just before calling this. Finishing is left to addToMeal.
        long itemId = getIntent().getLongExtra("ID", -1);
        Log.w("SANDWICH", "ID = " + itemId);
        ContentValues cv = new ContentValues();
        float k = quantity / 100;
        cv.put("NAME", product.name);
        cv.put("NAME_LOW", product.name_low);
        cv.put("MANUFACTURER", product.manufacturer);
        cv.put("MANUFACTURER_LOW", product.manufacturer_low);
        cv.put("CALLORIES", product.calories * k);
        cv.put("PROTEIN", product.protein * k);
        cv.put("FAT", product.fat * k);
        cv.put("CARBOHYDRATES", product.carbohydrates * k);
        cv.put("TEMPLATEFK", itemId);
        cv.put("QUANTITY", k);
        cv.put("MEALFK", product.mealId);
        Log.d("SANDWICH", "Inserting...TEMPLATE: " + product.name);
        DbFuncs.insert(app.getDb(), "TEMPLATE_ITEM", null, cv);
    }

    @Override
    public boolean onSearchRequested() {
        srchLine.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        // Returning false keeps the system search UI from opening; the search line is used
        // instead.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scan started in barcodeBtnClicked returns here. The scanned code becomes the search
        // text, which triggers a search through the text watcher.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // Cancelled or failed scans leave the search text unchanged.
            if (resultCode == RESULT_OK) {
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode,
                    resultCode,
                    data);
                srchLine.setText(scanResult.getContents());
            }
        }
    }

    /**
     * Opens Main with an action that Main can recognize; the activity is not finished here.
     */
    private void callMain() {
        Intent toMainIntent = new Intent(this, Main.class);
        toMainIntent.setAction(FROM_WIDGET_TO_MAIN);
        startActivity(toMainIntent);
    }

    /**
     * A zero quantity makes the call do nothing. Ingredient adds go straight to the ingredient
     * table. Without a preset meal a MealDialog is shown; otherwise the entry is written at once.
     */
    public void add() {
        if (quantity != 0) {
            if ("INGREDIENTS_ADD_ITEM".equals(action)) {
                this.addToIngredient(product, quantity);
            } else if (mealId == -1) {
                MealDialog mealDialog = new MealDialog();
                mealDialog.show(getSupportFragmentManager(), "mD");
            } else {
                addToMeal();
            }
        }
    }

    public void addToMeal() {
        // Set first because the template write reads product.mealId.
        product.mealId = mealId;
        if ("TEMPLATE_ADD_ACTION".equals(action)) {
            addToTemplate(product, quantity);
        } else {
            product.eat(dayId, quantity, time);
        }
        // ADD_PRODUCT moves on to Main and does not finish this activity; other actions return
        // RESULT_OK to the caller.
        if ("ADD_PRODUCT".equals(getIntent().getAction())) {
            callMain();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The result of the product page is not handled; onResume refreshes the list on return.
     */
    public void editProduct(long productId, long listId) {
        Intent intent = new Intent(this, ProductPageActivity.class);
        intent.putExtra("EDIT", true);
        intent.putExtra("ID", productId);
        intent.putExtra("LIST_ID", listId);
        startActivityForResult(intent, ProductPageActivity.REQUEST_PRODUCT_PAGE);
    }

    /**
     * Each keystroke or refresh creates its own instance, because an AsyncTask can run only once.
     */
    class AsyncSearch extends AsyncTask<String, Void, Cursor> {
        /**
         * Set for short queries so onPostExecute shows the search hint instead of "empty list".
         */
        private boolean emptyQuery = false;
        // This search's own favorites, so that another search running meanwhile cannot replace them.
        private Cursor fav;
        @Override
        protected Cursor doInBackground(String... queryArray) {
            // Lowercases the query; Product.lookFor doubles its single quotes.
            String query = queryArray[0].toLowerCase();
            Cursor c;
            // Short queries show up to FREQUENCY_PRODUCTS_COUNT products ordered by frequency,
            // plus favorites matched with the same short query.
            if (query.length() < 3) {
                emptyQuery = true;
                synchronized (this) {
                    c = Product.getFirstNItemsByFreq(app.getDb(), Etc.FREQUENCY_PRODUCTS_COUNT);
                    fav = Product.lookFor(app.getDb(), query, true, 0);
                }
            } else {
                synchronized (this) {
                    c = Product.lookFor(app.getDb(), query, false, 0);
                    fav = Product.lookFor(app.getDb(), query, true, 0);
                }
            }
            return c;
        }

        @Override
        protected void onPostExecute(final Cursor result) {
            emptyText.setVisibility(View.GONE);
            if (emptyQuery) {
                // For a short query the hint appears only when both frequent products and
                // favorites are empty. For a real query, moveToFirst reports whether any product
                // matched.
                if (result.getCount() == 0 && fav.getCount() == 0) {
                    emptyText.setText(R.string.enter_search);
                    emptyText.setVisibility(View.VISIBLE);
                }
            } else {
                if (!result.moveToFirst()) {
                    emptyText.setText(R.string.empty_list);
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
            }
            // onPostExecute already runs on the UI thread, so runOnUiThread runs this at once.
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
            if (result != null) {
                result.close();
            }
            if (fav != null) {
                fav.close();
            }
        }
    }
}
