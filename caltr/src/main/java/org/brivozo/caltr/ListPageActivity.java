/*
 * Creates a list or edits an existing one from a name, a description and a kind chosen in a
 * spinner. An intent action of EDIT switches to edit mode, takes the row id from the ID extra and
 * fills the fields from List.get; any other action starts with empty fields. save checks that both
 * text fields are filled, then updates that row, or creates a new one and passes its id to
 * List.bind, and finishes with RESULT_OK. The home button finishes with RESULT_CANCELED.
 */
package org.brivozo.caltr;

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

import org.brivozo.caltr.models.List;
import org.brivozo.caltr.util.Etc;

public class ListPageActivity extends SherlockFragmentActivity {
    public static final int INTENT_LIST_PAGE_REQUEST = 49;

    private ActionBar aBar;
    private CaltrApp app;

    private EditText nameView;
    private EditText descriptionView;
    private Spinner typeView;

    private long id;
    /**
     * Set only in onCreate from the intent action; it decides whether save updates the row with id
     * or creates a new one.
     */
    private boolean isEdit = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Etc.initTheme(this);
		setContentView(R.layout.ac_list_page);
		app = (CaltrApp) getApplicationContext();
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
            Cursor c = List.get(app.getDb(), id);
            // A null cursor leaves the fields empty while edit mode stays on, so save would still
            // update the row with this id.
            if (c != null) {
                nameView.setText(c.getString(c.getColumnIndex("NAME")));
                descriptionView.setText(c.getString(c.getColumnIndex("DESCRIPTION")));
                // The stored KIND is passed to setSelection as a spinner position.
                typeView.setSelection(c.getInt(c.getColumnIndex("KIND")));
                c.close();
            }
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.list_page, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.lp_save:
				save();
				break;
			default:
				res = super.onOptionsItemSelected(item);
		}
		return res;
	}

    private boolean validate() {
        boolean result = true;

        // Both fields are required; on failure a toast is shown and the screen stays open with its
        // input.
        if (nameView.getText().length() == 0 || descriptionView.getText().length() == 0) {
            Toast.makeText(app, R.string.list_page_error_fields_required, Toast.LENGTH_SHORT).show();
            result = false;
        }

        return result;        
    }

    public void save() {
        if (!validate()) {
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("NAME", nameView.getText().toString());
        cv.put("DESCRIPTION", descriptionView.getText().toString());
        cv.put("KIND", typeView.getSelectedItemId());

        if (isEdit) {
            List.update(app.getDb(), cv, id);
        } else {
            // This local id shadows the field; the new row's id from List.create is what List.bind
            // receives.
            long id = List.create(app.getDb(), cv);
            List.bind(app.getDb(), id);
        }

        setResult(RESULT_OK);
        finish();
    }
}
