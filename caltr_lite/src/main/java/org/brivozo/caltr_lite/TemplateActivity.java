/*
 * Lists the meal templates kept in the TEMPLATE table and lets the user apply, create, rename,
 * remove or open one. refresh rebuilds the list cursor c on every resume and after each change.
 * The list-click and context-menu handlers both read the row at a list position from c, so its
 * rows must line up with the adapter's positions. Tapping a template copies its live TEMPLATE_ITEM
 * rows into EATEN_LIST for the day in the DAY_ID extra, recalculates that day and closes the
 * screen. New names and renames come back from EnterTextDialogActivity through onActivityResult,
 * and a new template is then opened in TemplateItemsActivity.
 */
package org.brivozo.caltr_lite;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

import org.brivozo.caltr_lite.adapters.BasicCaltrAdapter;
import org.brivozo.caltr_lite.database.DbFuncs;
import org.brivozo.caltr_lite.dialogs.EnterTextDialogActivity;
import org.brivozo.caltr_lite.models.Day;
import org.brivozo.caltr_lite.util.Etc;

public class TemplateActivity extends SherlockListActivity {

    private CaltrApp app;
    /**
     * Cursor over the listed TEMPLATE rows; each refresh replaces it, and the click and
     * context-menu handlers use it for position lookups.
     */
    Cursor c;

    public static final int RENAME_MENU_ITEM_ID = 763463;
    public static final int REMOVE_MENU_ITEM_ID = 165846;
    public static final int EDIT_MENU_ITEM_ID = 7963;
    public static final int RENAME_REQUEST = 11355;
    public static final int SET_NAME_REQUEST = 884563545;
    /**
     * _id of the template last picked from the context menu; the delete confirmation and the
     * rename result read it later, so a newer context selection replaces it.
     */
    long id;
    /**
     * Day that tapped templates are added to; -1 when the starting intent has no DAY_ID extra.
     */
    long dayId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Etc.initTheme(this);
        setContentView(R.layout.ac_templates);

        app = (CaltrApp) this.getApplicationContext();
        Intent intent = getIntent();
        dayId = intent.getLongExtra("DAY_ID", -1);
        // Lets a long press on a row open the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());

        ActionBar aBar = getSupportActionBar();
        aBar.setHomeButtonEnabled(true);
        aBar.setDisplayHomeAsUpEnabled(true);
        aBar.setTitle(R.string.templates);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up changes made in TemplateItemsActivity, including the totals it
        // writes back to TEMPLATE.
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        c.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.templates, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation reports RESULT_CANCELED, since no template was applied.
                this.setResult(RESULT_CANCELED);
                this.finish();
                break;
            case R.id.m_template_add_item:
                addItemBtnClicked();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void refresh() {
        // A NULL DELETED also fails the <> 1 test in SQLite, so only rows with a non-NULL DELETED
        // other than 1 are listed.
        c = app.getDb().rawQuery("select * from TEMPLATE where DELETED <> 1", null);
        // Five column names are passed with two view ids; how BasicCaltrAdapter pairs them is
        // decided by that adapter.
        BasicCaltrAdapter adapter = new BasicCaltrAdapter(this, R.layout.adp_product_list, c,
                new String[]{
                        "NAME",
                        "CALORIES",
                        "PROTEIN",
                        "FAT",
                        "CARBOHYDRATES"
                },
                new int[]{
                        R.id.text1,
                        R.id.text3
                }
        );
        setListAdapter(adapter);
    }

    public void addItemBtnClicked() {
        Intent setNameIntent = new Intent(this, EnterTextDialogActivity.class);
        setNameIntent.putExtra("TITLE", "Название");
        // The chosen name comes back to onActivityResult under SET_NAME_REQUEST.
        this.startActivityForResult(setNameIntent, SET_NAME_REQUEST);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The adapter is built straight on c, so the list position is also the cursor row.
        c.moveToPosition(position);
        addToEatenList(c.getLong(c.getColumnIndex("_id")));
        // Day totals are recomputed only after every item is inserted, so they include the whole
        // template.
        Day.recalcStat(app, dayId);
        c.close();
        this.finish();
    }

    /**
     * Copies each TEMPLATE_ITEM row of the given template whose DELETED is not 1 into EATEN_LIST,
     * keeping name, manufacturer, meal, nutrient and quantity values and adding this screen's
     * DAY_ID and the current clock time; a template with no live items inserts nothing.
     */
    private void addToEatenList(long id) {
        ContentValues cv;
        Cursor buf = app.getDb().rawQuery("select * from TEMPLATE_ITEM where TEMPLATEFK = " + id + " and DELETED <> 1", null);
        if (buf.moveToFirst()) {
            do {
                cv = new ContentValues();
                cv.put("NAME", buf.getString(buf.getColumnIndex("NAME")));
                cv.put("NAME_LOW", buf.getString(buf.getColumnIndex("NAME_LOW")));
                cv.put("MANUFACTURER", buf.getString(buf.getColumnIndex("MANUFACTURER")));
                cv.put("MANUFACTURER_LOW", buf.getString(buf.getColumnIndex("MANUFACTURER_LOW")));
                // Every value, numeric ones included, is read with getString and put as text.
                cv.put("MEALFK", buf.getString(buf.getColumnIndex("MEALFK")));
                cv.put("CALLORIES", buf.getString(buf.getColumnIndex("CALLORIES")));
                cv.put("CARBOHYDRATES", buf.getString(buf.getColumnIndex("CARBOHYDRATES")));
                cv.put("PROTEIN", buf.getString(buf.getColumnIndex("PROTEIN")));
                cv.put("FAT", buf.getString(buf.getColumnIndex("FAT")));
                cv.put("QUANTITY", buf.getString(buf.getColumnIndex("QUANTITY")));
                cv.put("DAY_ID", dayId);
                // The clock is read per row, so items of one template can get different times if
                // the loop crosses a minute.
                Calendar cal = Calendar.getInstance();
                // minutes are zero-padded to two digits
                String s;
                // For example at 14:07 s is "07" and time "14:07"; at 9:45 time is "9:45", since
                // the hour is not padded.
                if (cal.get(Calendar.MINUTE) > 9) {
                    s = String.valueOf(cal.get(Calendar.MINUTE));
                } else {
                    s = "0" + cal.get(Calendar.MINUTE);
                }
                String time = cal.get(Calendar.HOUR_OF_DAY) + ":" + s;
                cv.put("EATEN_TIME", time);
                DbFuncs.insert(app.getDb(), "EATEN_LIST", null, cv);
            } while (buf.moveToNext());
        }
        buf.close();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Menu order is remove, rename, details.
        menu.add(Menu.NONE, REMOVE_MENU_ITEM_ID, Menu.NONE, this.getResources().getString(R.string.remove));
        menu.add(Menu.NONE, RENAME_MENU_ITEM_ID, Menu.NONE, this.getResources().getString(R.string.rename));
        menu.add(Menu.NONE, EDIT_MENU_ITEM_ID, Menu.NONE, this.getResources().getString(R.string.details));
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // The position indexes c directly; the row's _id is kept in the id field for the dialog
        // and rename callbacks.
        c.moveToPosition(info.position);
        id = c.getInt(c.getColumnIndex("_id"));

        switch (item.getItemId()) {
            case REMOVE_MENU_ITEM_ID:
                // Removal waits for confirmation; the No button only dismisses the dialog.
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.sure_remove_template))
                        .setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Reads the id field when the button is pressed, not when the
                                // dialog was built.
                                removeFromList(id);
                            }
                        })
                        .setNegativeButton(R.string.no_btn, null).create().show();

                break;


            case RENAME_MENU_ITEM_ID:
                Intent setNameIntent = new Intent(this, EnterTextDialogActivity.class);
                String name = c.getString(c.getColumnIndex("NAME"));
                setNameIntent.putExtra("TITLE", "Название");
                // The current name goes along as the TEXT extra; the answer is handled under
                // RENAME_REQUEST.
                setNameIntent.putExtra("TEXT", name);
                this.startActivityForResult(setNameIntent, RENAME_REQUEST);
                break;

            case EDIT_MENU_ITEM_ID:
                // Opens the item editor for this template, with its name passed for the title.
                Intent editIntent = new Intent(this, TemplateItemsActivity.class);
                editIntent.putExtra("ID", id);
                editIntent.putExtra("TEMPLATE_NAME", c.getString(c.getColumnIndex("NAME")));
                startActivity(editIntent);
                break;

            default:
                // Items not added by this menu are reported as unhandled.
                result = false;
        }
        return (result);
    }

    private void removeFromList(long id) {
        Log.w("SANDWICH", "Removing Item");
        // Removes the template row and then all its items through DbFuncs, which decides how a
        // delete is carried out.
        DbFuncs.delete(app.getDb(), "TEMPLATE", "_id=" + id, null);
        DbFuncs.delete(app.getDb(), "TEMPLATE_ITEM", "TEMPLATEFK=" + id, null);
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_NAME_REQUEST && resultCode == RESULT_OK) {
            Intent addTemplateIntent = new Intent(this, TemplateItemsActivity.class);
            String name = data.getStringExtra("RESULT");
            // The template is inserted first so its new row id can be handed to the editor as ID.
            addTemplateIntent.putExtra("ID", createNewTemplate(name));
            addTemplateIntent.putExtra("TEMPLATE_NAME", name);
            startActivity(addTemplateIntent);
        }
        if (requestCode == RENAME_REQUEST && resultCode == RESULT_OK) {
            ContentValues cv = new ContentValues();
            cv.put("NAME", data.getStringExtra("RESULT"));
            // Renames the template whose id was saved when the context item was picked, then
            // reloads the list.
            DbFuncs.update(app.getDb(), "TEMPLATE", cv, "_id=" + id, null);
            refresh();
        }
    }

    /**
     * Inserts a TEMPLATE row holding only NAME and returns the id DbFuncs.insert reports.
     */
    private long createNewTemplate(String name) {
        ContentValues cv = new ContentValues();
        cv.put("NAME", name);
        return DbFuncs.insert(app.getDb(), "TEMPLATE", null, cv);
    }
}
