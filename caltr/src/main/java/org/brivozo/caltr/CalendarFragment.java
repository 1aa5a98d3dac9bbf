/*
 * Lists visible, non-deleted days from DAYS_LIST, newest first, for the host Main activity, and
 * rebuilds the cursor and adapter on every resume. A tap stores the row's id in the host's dayId,
 * asks the host to refresh everything and then calls its toggle.
 */
package org.brivozo.caltr;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.brivozo.caltr.adapters.DaysItemsAdapter;

public class CalendarFragment extends ListFragment {
	
	private Cursor c;
	private Main mActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
							Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fr_menu, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host must be Main or this cast fails; refresh and clicks depend on its app and
		// dayId.
		mActivity = (Main) getActivity();		
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	refresh();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {	
		mActivity.dayId = id;
		mActivity.refreshAll();
		mActivity.toggle();
    }
    
    void refresh() {
		// Closes the old cursor before replacing it; the host's current dayId goes to the adapter
		// on every rebuild.
		if (c != null)
	    	c.close();
    	c = getDaysList();	
	    DaysItemsAdapter ca = new DaysItemsAdapter(
	    		mActivity, 
	    		android.R.layout.simple_list_item_2, 
		        c, 
		        new String[] { "DATE", "CALLORIES" }, 
		        new int[] { android.R.id.text1, android.R.id.text2 }, 
		        mActivity.dayId
		        );
	    setListAdapter(ca); 	    
    }
    
    private Cursor getDaysList() {
    	return mActivity.app.getDb().rawQuery("select * from DAYS_LIST where " +
    			"(IS_HIDDEN = 0 or IS_HIDDEN is null) and (DELETED == 0 or DELETED is null)  order by DATE desc", null);        	
    }    
}
