/*
 * Shows every product list through loader 0, a ListCursorLoader that calls List.query(db, false).
 * Each row has a checkbox that binds or unbinds its list. Tapping a row opens a description
 * dialog. The context menu removes a list after confirmation or opens ListPageActivity to edit it.
 * Loader 0 restarts after a removal and when ListPageActivity returns RESULT_OK, whether it was
 * opened by adding or by editing a list. The checkbox does not restart the loader.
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
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;

import org.brivozo.caltr.adapters.TextCheckBoxAdapter;
import org.brivozo.caltr.dialogs.ListDescriptionDialog;
import org.brivozo.caltr.models.List;
import org.brivozo.caltr.util.Etc;
import org.brivozo.caltr.util.SimpleCursorLoader;

public class ProductListsActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private CaltrApp app;

	private TextCheckBoxAdapter mAdapter;

	/**
	 * Ids of the two context menu items, matched in onContextItemSelected.
	 */
	private static final int REMOVE_MENU_ITEM_ID = 16777218;
	private static final int VIEW_INFO_MENU_ITEM_ID = 16777219;

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A new loader is built on each restart. It holds only the database, and the query has no
		// parameters.
		return new ListCursorLoader(this, app.getDb());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(android.view.Menu.NONE, REMOVE_MENU_ITEM_ID, android.view.Menu.NONE, R.string.remove);
		menu.add(android.view.Menu.NONE, VIEW_INFO_MENU_ITEM_ID, android.view.Menu.NONE, R.string.details);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean res = true;
		// Final so the dialog's click listener can read info.id after this method returns.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

		switch (menuItem.getItemId()) {
		case REMOVE_MENU_ITEM_ID:
			AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.sure_remove))
					.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes the list by its adapter row id, then reloads so the row
							// disappears.
							List.delete(app.getDb(), info.id);
							getSupportLoaderManager().restartLoader(0, null, ProductListsActivity.this);
						}
					}).setNegativeButton(R.string.no_btn, null).create();
			alertDialog.show();
			break;

		case VIEW_INFO_MENU_ITEM_ID:
			Intent listPageIntent = new Intent(this, ListPageActivity.class);
			listPageIntent.putExtra("ID", info.id);
			// The EDIT action and the ID extra tell this request apart from addList, which sends
			// neither.
			listPageIntent.setAction("EDIT");
			// INTENT_LIST_PAGE_REQUEST is shared with addList. onActivityResult reloads only on
			// RESULT_OK.
			startActivityForResult(listPageIntent, ListPageActivity.INTENT_LIST_PAGE_REQUEST);
			break;
		default:
			res = false;
		}

		return res;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Etc.initTheme(this);
		setContentView(R.layout.ac_productlist);

		app = (CaltrApp) getApplicationContext();

		ListView mListView = (ListView) findViewById(android.R.id.list);
		registerForContextMenu(mListView);

		ActionBar mAbar = getSupportActionBar();
		mAbar.setHomeButtonEnabled(true);
		mAbar.setDisplayHomeAsUpEnabled(true);
		mAbar.setTitle(R.string.lists);

		mAdapter = new TextCheckBoxAdapter(this, null, 0, new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Expects the adapter to have stored each row's list id as a Long tag under
				// R.string.tag_id. Checking binds the list and unchecking unbinds it.
				final long id = (Long) buttonView.getTag(R.string.tag_id);
				if (isChecked)
					List.bind(app.getDb(), id);
				else
					List.unbind(app.getDb(), id);
			}
		});
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A plain tap only shows the list's description. Editing goes through the context
				// menu.
				ListDescriptionDialog descriptionDialog = new ListDescriptionDialog(app, id);
				descriptionDialog.show(getSupportFragmentManager(), "dD");
			}
		});
		getSupportLoaderManager().initLoader(0, null, ProductListsActivity.this);

	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only on RESULT_OK, after either adding or editing a list.
        if (requestCode == ListPageActivity.INTENT_LIST_PAGE_REQUEST && resultCode == RESULT_OK) {
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.product_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean res = true;

        switch (item.getItemId()) {
        case android.R.id.home:
            this.setResult(RESULT_CANCELED);
            finish();
            break;
        case R.id.m_list_add:
            addList();
            break;
        default:
            // Item ids not handled here go to the superclass.
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

	public void addList() {
		Intent listPageIntent = new Intent(this, ListPageActivity.class);
		// No extras and no action, unlike the edit path in onContextItemSelected.
		startActivityForResult(listPageIntent, ListPageActivity.INTENT_LIST_PAGE_REQUEST);
	}

	public static final class ListCursorLoader extends SimpleCursorLoader {

		private SQLiteDatabase db = null;

		public ListCursorLoader(Context context, SQLiteDatabase db) {
			super(context);
			this.db = db;
		}

		@Override
		public Cursor loadInBackground() {
			// Runs on the loader's background thread. The false argument is passed to List.query
			// as it stands.
			return List.query(db, false);
		}
	}

}
