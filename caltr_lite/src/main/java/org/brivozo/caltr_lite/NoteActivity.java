/*
 * Edits the note of one day, given by the DAY_ID extra. The stored note is loaded into the editor
 * on every resume and written back on every pause, so the database follows the editor each time
 * the screen leaves the foreground. There is no save button, because leaving by Up or back saves
 * through onPause.
 */
package org.brivozo.caltr_lite;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import org.brivozo.caltr_lite.models.Day;
import org.brivozo.caltr_lite.util.Etc;

public class NoteActivity extends SherlockActivity {

    EditText noteView;
    private ActionBar aBar;
    private CaltrApp app;
    private long dayId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Etc.initTheme(this);
        setContentView(R.layout.ac_note);

        app = (CaltrApp) getApplicationContext();

        // Falls back to 0 when no DAY_ID extra is passed.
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

        // Reloading here replaces the editor text with the stored note each time the activity
        // returns to the foreground.
        initialize();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here means that every exit, including finish from Up, writes the note.
        saveNote();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; close the note
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /*
     * initializing activity with day note
     */
    private void initialize() {
        Cursor c = Day.get(app, dayId);
        // When the cursor is empty, the editor keeps whatever text it already had.
        if (c.moveToFirst()) {
            noteView.setText(c.getString(c.getColumnIndex("NOTE")));
        }
        c.close();
    }
    
    /*
     * Saving day note
     */
    private void saveNote() {
        String text = noteView.getText().toString();

        ContentValues cv = new ContentValues();
        cv.put("NOTE", text);
        
        // Writes the whole text, even when it is empty, into the NOTE column of day dayId.
        Day.updateByParams(app.getDb(), cv, dayId);
    }

}
