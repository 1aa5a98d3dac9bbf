package org.brivozo.caltr;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * The target fragment (setTargetFragment) must implement DatePickerDialog.OnDateSetListener, or the
 * cast in onCreateDialog throws ClassCastException.
 */
public class DatePickerDialogFragment extends SherlockDialogFragment {
	
	private Fragment mFragment;
	private int mYear;
	private int mMonth;
	private int mDay;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fragment manager keeps the arguments and the target fragment when it recreates this
		// dialog, without calling setArguments, so both are read here.
		Bundle args = getArguments();
		mFragment = getTargetFragment();
		mYear = args.getInt("YEAR");
		mMonth = args.getInt("MONTH");
		mDay = args.getInt("DAY");
		
		return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) mFragment, mYear, mMonth, mDay );
	}

}
