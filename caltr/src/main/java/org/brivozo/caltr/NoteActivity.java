/*
 * Edits the note text of one day record, chosen by the DAY_ID extra. onResume loads the NOTE
 * column into the text field, and onPause writes the field's text back through Day.updateByParams.
 * Every pause therefore saves the note, including leaving through the home button.
 */
package org.brivozo.caltr;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import org.brivozo.caltr.models.Day;
import org.brivozo.caltr.util.Etc;

public class NoteActivity extends SherlockActivity {

    private CaltrApp app;
    private long dayId;
    private ActionBar aBar;

    EditText noteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Etc.initTheme(this);
        setContentView(R.layout.ac_note);
        app = (CaltrApp) getApplicationContext();
        // Defaults to 0 when the extra is missing.
        dayId = getIntent().getLongExtra("DAY_ID", 0);
        noteView = (EditText) findViewById(R.id.an_note_edit);
        noteView.requestFocus();
        aBar = getSupportActionBar();
        aBar.setTitle(R.string.note_title);
        aBar.setHomeButtonEnabled(true);
        aBar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so the field always shows the saved note and replaces whatever
        // it held before.
        initialize();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveNote();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
            break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void initialize() {
        Cursor c = Day.get(app, dayId);
        // With no matching row the field keeps its current text.
        if (c.moveToFirst()) {
            noteView.setText(c.getString(c.getColumnIndex("NOTE")));
        }
        c.close();
    }

    private void saveNote() {
        String text = noteView.getText().toString();
        ContentValues cv = new ContentValues();
        cv.put("NOTE", text);
        // Writes even when the text has not changed. An empty field stores an empty note.
        Day.updateByParams(app.getDb(), cv, dayId);
    }
}
