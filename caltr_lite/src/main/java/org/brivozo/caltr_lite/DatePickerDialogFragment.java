package org.brivozo.caltr_lite;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * The target fragment (setTargetFragment) receives the chosen date. That fragment must implement
 * OnDateSetListener, or the cast in onCreateDialog fails.
 */
public class DatePickerDialogFragment extends SherlockDialogFragment {
  private Fragment mFragment;
  private int mYear;
  private int mMonth;
  private int mDay;
    
  // Create a new instance of DatePickerDialog and return it
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The fragment manager keeps the arguments and the target fragment when it recreates this
    // dialog, without calling setArguments, so both are read here.
    Bundle args = getArguments();
    mFragment = getTargetFragment();
    mYear = args.getInt("YEAR");
    mMonth = args.getInt("MONTH");
    // MONTH is zero-based, as Calendar.MONTH gives it.
    mDay = args.getInt("DAY");
    return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener)mFragment, mYear, mMonth, mDay);
  } 
    
}
