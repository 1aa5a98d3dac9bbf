/*
 * Shows chart types as an expandable list grouped by category and returns the chosen chart's name
 * as the "CHOICE" extra. Group names come from the chart_types_groups array, and the children of
 * group i (counting from 1) come from an array resource named "chart_types_names_i", found by name
 * at runtime. Both the adapter's data and the click handler read the same arrays, so list
 * positions map directly to array indexes.
 */
package org.brivozo.caltr.dialogs;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brivozo.caltr.R;

public class ChooseChartActivity extends ExpandableListActivity {
	private SimpleExpandableListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_choose_chart);

		// Groups and children are shown through the "name" key of each map, bound to text1 in the
		// built-in layouts.
		adapter = new SimpleExpandableListAdapter(
				this,
				createGroups(),
				android.R.layout.simple_expandable_list_item_1,
				new String[] { "name" },
				new int[] { android.R.id.text1},
				createItems(),
				android.R.layout.simple_list_item_1,
				new String[] { "name" },
				new int[] { android.R.id.text1});
		setListAdapter(adapter);
		
		getExpandableListView().setOnChildClickListener(this);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Group positions start at 0 and array names at 1, so position 0 reads
		// chart_types_names_1.
		int group = getResources().getIdentifier("chart_types_names_"+(groupPosition+1), "array", getPackageName());
		String[] chartsNames = getResources().getStringArray(group);
		// The returned choice is the chart's display string, not its index.
		String choice = chartsNames[childPosition];
		
		Intent resultIntent = new Intent();
		resultIntent.putExtra("CHOICE", choice);
		this.setResult(RESULT_OK, resultIntent);
		this.finish();
		
		return true;
	}

	private List<Map<String, ?>> createGroups() {
		List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
		String[] groups = getResources().getStringArray(R.array.chart_types_groups);
		for (String group : groups) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("name", group);
			list.add(item);
		}
		
		return list;
	}

	private List<List<Map<String, ?>>> createItems() {
		List<List<Map<String, ?>>> list = new ArrayList<List<Map<String, ?>>>();
		int countOfGroups = getResources().getStringArray(R.array.chart_types_groups).length;
		for (int i = 1; i <= countOfGroups; i++) {
			List<Map<String, ?>> item = new ArrayList<Map<String, ?>>();
			// This lookup names the package literally, while onChildClick uses getPackageName();
			// both must resolve to the same resources.
			int chartTypeId = getResources().getIdentifier("chart_types_names_"+i, "array", "org.brivozo.caltr");
			String[] itemArray = getResources().getStringArray(chartTypeId);
			for (String itemName : itemArray) {
				Map<String, String> subitem = new HashMap<String, String>();
				subitem.put("name", itemName);
				item.add(subitem);
			}			
			list.add(item);
		}

		return list;
	}
}
