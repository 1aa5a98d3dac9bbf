/*
 * Shows every measure from the database as a multiple-choice list, pre-checks those whose ids
 * arrive in the "IDS" extra, and returns the checked choices as the activity result. On OK the
 * result holds the checked ids plus a string of their names, each followed by "|". Cancel returns
 * RESULT_CANCELED with no data. The cursor from Measure.getAll backs the adapter for the
 * activity's whole life and is closed in onDestroy.
 */
package org.brivozo.caltr.dialogs;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;

import org.brivozo.caltr.CaltrApp;
import org.brivozo.caltr.R;
import org.brivozo.caltr.models.Measure;

public class MeasuresDialogActivity extends ListActivity {
    /**
     * Backs the list adapter, so it must stay open while the list is shown; onDestroy closes it.
     */
    private Cursor measures;
    private ListView list;
    private CaltrApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_measures_multiple);
        app = ((CaltrApp) getApplicationContext());
        measures = Measure.getAll(app.getDb());
        SimpleCursorAdapter ca = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice,
                measures, new String[]{"NAME"}, new int[]{android.R.id.text1});
        list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(ca);
        // Ids the caller wants pre-checked; when the extra is absent every row stays unchecked.
        ArrayList<Integer> ids = getIntent().getIntegerArrayListExtra("IDS");
        if (ids != null) {
            for (int i = 0; i < list.getCount(); i++) {
                // The item id at a position is the cursor's _id value, cast to int so contains can
                // match it against the Integer list.
                list.setItemChecked(i, ids.contains((int) list.getItemIdAtPosition(i)));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        measures.close();
    }

    public void okBtnClicked(View v) {
        // get selected items
        long[] itemsIds = list.getCheckedItemIds();
        // Each chosen name is followed by "|", so "cup" and "spoon" give "cup|spoon|"; with
        // nothing checked the string stays "".
        String measuresString = "";
        ArrayList<Integer> idsList = new ArrayList<Integer>();
        for (long i : itemsIds) {
            // Runs one lookup per checked id to fetch its name.
            Measure m = Measure.get(app.getDb(), i);
            measuresString += m.name + "|";
            idsList.add((int) i);
        }
        Intent measuresIntent = new Intent();
        measuresIntent.putExtra("STRING", measuresString);
        measuresIntent.putExtra("IDS", idsList);
        setResult(RESULT_OK, measuresIntent);
        finish();
    }

    public void cancelBtnClicked(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait is forced only when the preference is on; otherwise the requested orientation
        // is not touched.
        boolean isOnlyPortrait = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_only_portrait", false);
        if (isOnlyPortrait)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
