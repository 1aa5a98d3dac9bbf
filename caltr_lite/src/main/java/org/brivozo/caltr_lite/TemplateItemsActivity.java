/*
 * Edits one template, given by the ID extra, as a list grouped by meal with nutrient totals above
 * it. initAdapter builds a MergeAdapter that, for each meal row from Meal.query, adds a header
 * view with a plus button followed by a ProductCursorAdapter over that meal's items in the
 * template. refreshStat sums the template's live items, shows the totals in four text views and
 * writes them back to the TEMPLATE row, which the template list displays. Both run on every resume
 * and after each removal, so items added in AddItemActivity or viewed in ItemInfoActivity are
 * reloaded on return.
 */
package org.brivozo.caltr_lite;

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
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.merge.MergeAdapter;

import java.text.NumberFormat;

import org.brivozo.caltr_lite.adapters.ProductCursorAdapter;
import org.brivozo.caltr_lite.database.DbFuncs;
import org.brivozo.caltr_lite.models.Meal;
import org.brivozo.caltr_lite.models.TemplateProduct;
import org.brivozo.caltr_lite.util.Etc;

public class TemplateItemsActivity extends SherlockFragmentActivity {

    private static final int REMOVE_MENU_ITEM_ID = 9848965;
    private static final int VIEW_INFO_MENU_ITEM_ID = 456132;
    private static final int VIEW_INFO_REQUEST = 18423;

    private ListView mListView;
    private CaltrApp app;
    /**
     * Template being edited; -1 when the ID extra is missing.
     */
    private long templateId;
    /**
     * Row id of the item last picked from the context menu; the delete confirmation reads it when
     * pressed.
     */
    private long productId;

    private TextView statText1;
    private TextView statText2;
    private TextView statText3;
    private TextView statText4;

    /**
     * Action put on the intent that starts AddItemActivity from this screen.
     */
    public static final String TEMPLATE_ADD_ACTION = "TEMPLATE_ADD_ACTION";

    /**
     * Formats totals with the default locale; onCreate limits it to two fraction digits.
     */
    private NumberFormat nf = NumberFormat.getInstance();

    private SharedPreferences prefs;

    /**
     * Theme resource id returned by Etc.initTheme, used to pick the stats header colour.
     */
    private int theme;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theme = Etc.initTheme(this);
        setContentView(R.layout.ac_template_items);

        // Must follow setContentView, since it looks up the stats header in the inflated layout.
        setCustomThemeValues();

        app = (CaltrApp) this.getApplicationContext();
        Intent intent = getIntent();
        templateId = intent.getLongExtra("ID", -1);

        // prefs and mListView must be set before initAdapter, which reads both.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        mListView = (ListView) findViewById(android.R.id.list);

        // onResume rebuilds the adapter again right after this first build.
        initAdapter();

        statText1 = (TextView) findViewById(R.id.statText1);
        statText2 = (TextView) findViewById(R.id.statText2);
        statText3 = (TextView) findViewById(R.id.statText3);
        statText4 = (TextView) findViewById(R.id.statText4);

        nf.setMaximumFractionDigits(2);

        registerForContextMenu(mListView);

        ActionBar aBar = getSupportActionBar();
        aBar.setHomeButtonEnabled(true);
        aBar.setDisplayHomeAsUpEnabled(true);

        String templateName = getIntent().getStringExtra("TEMPLATE_NAME");
        // Without a TEMPLATE_NAME extra the action bar keeps its default title.
        if (templateName != null) {
            aBar.setTitle(templateName);
        }
    }

    private void setCustomThemeValues() {
        // The light theme gets the light footer colour; every other theme uses the default footer
        // colour.
        switch (theme) {
            case R.style.lightTheme:
                findViewById(R.id.ati_statHeader).setBackgroundColor(getResources().getColor(R.color.footer_light));
                break;
            default:
                findViewById(R.id.ati_statHeader).setBackgroundColor(getResources().getColor(R.color.footer));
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
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.setResult(RESULT_CANCELED);
                this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void refresh() {
        initAdapter();
        refreshStat();
    }

    /**
     * Returns one row of sums over the template's items whose DELETED is not 1; SUM yields NULL
     * when no item matches.
     */
    private Cursor getTotal() {
        return app.getDb().rawQuery("select sum(CALLORIES) as CALLORIES,"
                + " sum(CARBOHYDRATES) as CARBOHYDRATES,"
                + " sum(PROTEIN) as PROTEIN,"
                + " sum(FAT) as FAT"
                + " from TEMPLATE_ITEM"
                + " where TEMPLATEFK = " + templateId
                + " and DELETED <> 1", null);
    }

    private void refreshStat() {
        Cursor tot = getTotal();
        // An aggregate query always returns one row, so this branch runs even for an empty
        // template.
        if (tot.moveToFirst()) {
            String gram = getResources().getString(R.string.gram);
            String ccal = getResources().getString(R.string.cal);
            Float calStat = tot.getFloat(tot.getColumnIndex("CALLORIES"));
            Float prtnStat = tot.getFloat(tot.getColumnIndex("PROTEIN"));
            Float fatStat = tot.getFloat(tot.getColumnIndex("FAT"));
            Float carbsStat = tot.getFloat(tot.getColumnIndex("CARBOHYDRATES"));
            // Example: a total of 1234.567 shows as "1,234.57" in an English locale, with grouping
            // and two fraction digits.
            statText1.setText(getString(R.string.calories) + " " + nf.format(calStat) + " " + ccal);
            statText2.setText(getString(R.string.carbos) + " " + nf.format(carbsStat) + " " + gram);
            statText3.setText(getString(R.string.protein) + " " + nf.format(prtnStat) + " " + gram);
            statText4.setText(getString(R.string.fat) + " " + nf.format(fatStat) + " " + gram);


            // The summed CALLORIES total is stored in the template's CALORIES column, the other
            // three under their own names, keeping the template list up to date.
            ContentValues cv = new ContentValues();
            cv.put("CARBOHYDRATES", carbsStat);
            cv.put("CALORIES", calStat);
            cv.put("FAT", fatStat);
            cv.put("PROTEIN", prtnStat);
            DbFuncs.update(app.getDb(), "TEMPLATE", cv, "_id = " + templateId, null);
            tot.close();
        }
    }

    /**
     * Opens AddItemActivity for the given meal with the template id as ID and the meal id as
     * MEAL_ID; the list reloads in onResume on return.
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
        menu.add(Menu.NONE, REMOVE_MENU_ITEM_ID, Menu.NONE, this.getResources().getString(R.string.remove));
        menu.add(Menu.NONE, VIEW_INFO_MENU_ITEM_ID, Menu.NONE, this.getResources().getString(R.string.details));
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // info.id is the adapter's row id, read directly because the merged list mixes meal
        // headers with item rows, so positions do not match any single cursor.
        productId = info.id;

        switch (item.getItemId()) {
            case REMOVE_MENU_ITEM_ID:
                // Removal waits for confirmation; the No button only dismisses the dialog.
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.sure_remove))
                        .setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                removeFromList(productId);
                            }
                        })
                        .setNegativeButton(R.string.no_btn, null).create().show();

                break;

            case VIEW_INFO_MENU_ITEM_ID:
                // Row id and table name are sent together; this class does not handle a result for
                // VIEW_INFO_REQUEST, and onResume reloads the list on return.
                Intent viewInfoIntent = new Intent(this, ItemInfoActivity.class);
                viewInfoIntent.putExtra("ID", productId);
                viewInfoIntent.putExtra("TABLENAME", "TEMPLATE_ITEM");
                startActivityForResult(viewInfoIntent, VIEW_INFO_REQUEST);
                break;

            default:
                result = false;
        }
        return (result);
    }

    private void removeFromList(long id) {
        // Deletes one item by row id; refresh then recomputes and stores the new totals.
        DbFuncs.delete(app.getDb(), "TEMPLATE_ITEM", "_id=" + id, null);
        refresh();
    }


    public void initAdapter() {
        // show_weight is passed to each ProductCursorAdapter; big_meals enlarges the plus button
        // text to 30sp.
        boolean showWeight = prefs.getBoolean("show_weight", false);
        boolean bigMeals = prefs.getBoolean("big_meals", false);
        MergeAdapter adapter = new MergeAdapter();
        Cursor mealsCursor = Meal.query(app);
        if (mealsCursor.moveToFirst()) {
            do {
                String text = mealsCursor.getString(mealsCursor.getColumnIndex("NAME"));
                // Each meal gets its own header view, inflated with no parent.
                View v = ((LayoutInflater) this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adp_meal, null);
                // A meal with a NULL name keeps the layout's default text and plus size.
                if (text != null) {
                    ((TextView) v.findViewById(android.R.id.text1)).setText(text);
                    if (bigMeals) {
                        ((TextView) v.findViewById(R.id.am_plus)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                    }
                }
                adapter.addView(v);
                long mealId = mealsCursor.getLong(mealsCursor.getColumnIndex("_id"));
                View plusView = v.findViewById(R.id.am_plus);
                // The meal id is stored on the button under tag_id, and the click handler reads it
                // from the clicked view.
                plusView.setTag(R.string.tag_id, mealId);
                plusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToAddItem((Long) v.getTag(R.string.tag_id));
                    }
                });
                // This meal's items in the template appear right under its header; a meal with no
                // items still shows its header.
                Cursor products = TemplateProduct.getProductsByMealId(app, templateId, mealId);
                ProductCursorAdapter pAdapter = new ProductCursorAdapter(this, products, 0, false, showWeight, true);

                adapter.addAdapter(pAdapter);
            } while (mealsCursor.moveToNext());
        }

        mListView.setAdapter(adapter);
    }
}
