/*
 * Form for creating or editing a list record with a name, a description and a kind chosen from a
 * spinner. An "EDIT" action with an ID extra loads the existing record, and save then updates it.
 * Any other action makes save create a new record and then bind it. Saving requires both text
 * fields to be non-empty and ends with RESULT_OK, while up navigation cancels.
 */
package org.brivozo.caltr_lite;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.brivozo.caltr_lite.models.List;
import org.brivozo.caltr_lite.util.Etc;

public class ListPageActivity extends SherlockFragmentActivity {

	public static final int INTENT_LIST_PAGE_REQUEST = 49;

	private CaltrApp app;

	private EditText nameView;
	private EditText descriptionView;
	
	private Spinner	typeView;
	private ActionBar aBar;

	private long id;
	/**
	 * Set only for the EDIT action; decides whether save updates the record at id or creates a new
	 * one.
	 */
	private boolean isEdit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Etc.initTheme(this);
		
		setContentView(R.layout.ac_list_page);

		app = (CaltrApp) this.getApplicationContext();

		aBar = getSupportActionBar();
		aBar.setHomeButtonEnabled(true);
		aBar.setDisplayHomeAsUpEnabled(true);
		aBar.setTitle(R.string.lists);

		nameView = (EditText) findViewById(R.id.lp_name);
		descriptionView = (EditText) findViewById(R.id.lp_description);
		typeView = (Spinner) findViewById(R.id.lp_type_spinner);

		if ("EDIT".equals(getIntent().getAction())) {
			
			isEdit = true;

			id = getIntent().getLongExtra("ID", 0);

			// The fields are filled only when a cursor comes back, and KIND is applied as the
			// spinner position.
			Cursor c = List.get(app.getDb(), id);

			if (c != null) {
				nameView.setText(c.getString(c.getColumnIndex("NAME")));
				descriptionView.setText(c.getString(c.getColumnIndex("DESCRIPTION")));
				typeView.setSelection(c.getInt(c.getColumnIndex("KIND")));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.list_page, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		
		boolean handled = true;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				break;
	
			case R.id.lp_save:
				save();
				break;
	
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	private boolean validate() {
		
		boolean valid = false;
		
		// If either text field is empty, a toast is shown and the activity stays open.
		if (nameView.getText().length() == 0 || descriptionView.getText().length() == 0) {
			Toast.makeText(app, R.string.list_page_error_fields_required, Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}
		
		return valid;
	}

	public void save() {
		if (validate()) {
			ContentValues cv = new ContentValues();
			cv.put("NAME", nameView.getText().toString());
			cv.put("DESCRIPTION", descriptionView.getText().toString());
			// Stores the selected item id, which onCreate reads back as a position, so the two
			// agree only while the spinner's item ids equal their positions.
			cv.put("KIND", typeView.getSelectedItemId());
			if (isEdit) {
				List.update(app.getDb(), cv, this.id);
			} else {
				// The id returned by create is passed to List.bind.
				long id = List.create(app.getDb(), cv);
				List.bind(app.getDb(), id);
			}
			setResult(RESULT_OK);
			finish();
		}
	}
}
