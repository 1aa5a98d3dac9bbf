/*
 * Shows all product lists with a checkbox on each row, fed by a cursor loader. Checking or
 * unchecking a box binds or unbinds that list in the database at once. Tapping a row opens a
 * description dialog, and the context menu either removes a list after confirmation or opens its
 * details page. Creating and editing happen in ListPageActivity, and a RESULT_OK return restarts
 * the loader; removal restarts the loader directly.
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
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.brivozo.caltr_lite.adapters.TextCheckBoxAdapter;
import org.brivozo.caltr_lite.dialogs.ListDescriptionDialog;
import org.brivozo.caltr_lite.models.List;
import org.brivozo.caltr_lite.util.Etc;
import org.brivozo.caltr_lite.util.SimpleCursorLoader;

public class ProductListsActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    
    /**
     * Context-menu ids for remove and details, matched in onContextItemSelected.
     */
    private static final int REMOVE_MENU_ITEM_ID = 16777218;
    private static final int VIEW_INFO_MENU_ITEM_ID = 16777219;

    private TextCheckBoxAdapter mAdapter;
    private CaltrApp app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Etc.initTheme(this);
        setContentView(R.layout.ac_productlist);

        app = (CaltrApp) getApplicationContext();

        final ListView mListView = (ListView) findViewById(android.R.id.list);
        registerForContextMenu(mListView);

        ActionBar mAbar = getSupportActionBar();
        mAbar.setHomeButtonEnabled(true);
        mAbar.setDisplayHomeAsUpEnabled(true);
        mAbar.setTitle(R.string.lists);

        // The adapter has no cursor until onLoadFinished, and the listener runs on every checkbox
        // change.
        mAdapter = new TextCheckBoxAdapter(this, null, 0, new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The list id comes from the checkbox tag stored under R.string.tag_id, and it
                // must be a Long for this cast.
                long id = (Long) buttonView.getTag(R.string.tag_id);
                if (isChecked) {
                    // The change goes straight to the database without restarting the loader.
                    List.bind(app.getDb(), id);
                } else {
                    List.unbind(app.getDb(), id);
                }
            }

        });
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the row id of the tapped list.
                ListDescriptionDialog descriptionDialog = new ListDescriptionDialog(app, id);
                descriptionDialog.show(getSupportFragmentManager(), "dD");
            }

        });

        // Prepare the loader
        getSupportLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // INTENT_LIST_PAGE_REQUEST is shared by addList and the details page. The lists reload
        // only on RESULT_OK.
        if (requestCode == ListPageActivity.INTENT_LIST_PAGE_REQUEST) {
            // Other result codes leave the loaded lists as they are.
            if (resultCode == RESULT_OK) {
                getSupportLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    /*****************************
     * Start of Context menu block
     *****************************/

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, REMOVE_MENU_ITEM_ID, 0, R.string.remove);
        menu.add(0, VIEW_INFO_MENU_ITEM_ID, 0, R.string.details);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean result = true;
        // Declared final so the confirmation listener can still read info.id after this method
        // returns.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        switch (menuItem.getItemId()) {

            case REMOVE_MENU_ITEM_ID:
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the list, then the restart below requeries so the adapter shows
                        // the remaining lists.
                        List.delete(app.getDb(), info.id);
                        // restarting loader
                        getSupportLoaderManager().restartLoader(0, null, ProductListsActivity.this);
                    }

                };

                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage(getString(R.string.sure_remove))
                        .setPositiveButton(R.string.yes_btn, dialogClickListener)
                        .setNegativeButton(R.string.no_btn, null).create().show();
                break;

            case VIEW_INFO_MENU_ITEM_ID:
                // Opens the details page with the ID extra and the EDIT action, using the same
                // request code as addList, so either return can trigger the reload.
                Intent listPageIntent = new Intent(this, ListPageActivity.class);
                listPageIntent.putExtra("ID", info.id);
                listPageIntent.setAction("EDIT");
                startActivityForResult(listPageIntent, ListPageActivity.INTENT_LIST_PAGE_REQUEST);
                break;
            default:
                // Unknown ids return false so that other handlers may process them.
                result = false;
                break;
        }
        return result;
    }

    /***************************
     * End of Context menu block
     ***************************/

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        getSupportMenuInflater().inflate(R.menu.product_list, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation closes the screen with RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.m_list_add:
                addList();
                break;

            default:
                // Any other item goes to the superclass, and its answer is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Opens the page for creating a new list
     */
    public void addList() {
        // Uses INTENT_LIST_PAGE_REQUEST so a saved new list triggers a reload.
        startActivityForResult(new Intent(this, ListPageActivity.class), ListPageActivity.INTENT_LIST_PAGE_REQUEST);
    }

    /**
     * Loads all product lists.
     */
    public static final class ListCursorLoader extends SimpleCursorLoader {

        private SQLiteDatabase db;

        /**
         * Holds only the database, so every load runs the same query and a restart simply
         * requeries.
         */
        public ListCursorLoader(Context context, SQLiteDatabase db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            return List.query(db, false);
        }

    }

    // Loader begin

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.
        return new ListCursorLoader(this, app.getDb());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Shows the freshly loaded lists.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the cursor when the loader resets, so the adapter stops reading released rows.
        mAdapter.swapCursor(null);
    }

    // Loader end
}
