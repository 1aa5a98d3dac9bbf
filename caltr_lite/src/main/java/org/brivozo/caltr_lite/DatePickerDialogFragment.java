package org.brivozo.caltr_lite;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Holds the fragment that receives the chosen date. That fragment must implement
 * OnDateSetListener, or the cast in onCreateDialog fails.
 */
public class DatePickerDialogFragment extends SherlockDialogFragment {
  private Fragment mFragment;
  private int mYear;
  private int mMonth;
  private int mDay;
    
  @Override
  public void setArguments(Bundle args) {
    mFragment = (Fragment)args.getSerializable("FRAGMENT");
    mYear = args.getInt("YEAR");
    mMonth = args.getInt("MONTH");
    // MONTH is zero-based, as Calendar.MONTH gives it.
    mDay = args.getInt("DAY");
  }

  // Create a new instance of DatePickerDialog and return it
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener)mFragment, mYear, mMonth, mDay);
  } 
    
}
