/*
 * Lets the user pick a date range and an output format, then writes the matching records to a file
 * on a background thread. The range is kept twice: as dd.MM.yyyy text in two EditTexts, and as
 * dateFromCal and dateToCal, which setDate keeps in step and which alone drive the export. Dates
 * come from the preset buttons or from a DatePickerDialogFragment. The dialog's answer reaches
 * onDateSet and lands in currentDateView. The export menu item runs Export, which shows progress,
 * calls ExportToHumanReadable and reports the outcome in a toast.
 */
package org.brivozo.caltr_lite;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.brivozo.caltr_lite.util.ExportToHumanReadable;

/**
 * callDatePickerDialog makes this fragment the date dialog's target fragment.
 */
public class ExportFragment extends SherlockFragment implements Serializable, DatePickerDialog.OnDateSetListener {
  private SherlockFragmentActivity activity;

  private static final long serialVersionUID = -5321783461446393436L;
  
  private EditText dateFromView;
  private EditText dateToView;
  /**
   * The field the next picked date goes into, set by dateFromClicked or dateToClicked before the
   * dialog opens.
   */
  private EditText currentDateView;
  private Spinner formatSpinner;

  /**
   * Copies of the chosen start and end, and Export refuses to run while either is null.
   */
  private Calendar dateFromCal;
  private Calendar dateToCal;
  
  public DatePickerDialog.OnDateSetListener dateFromSetListener = new DatePickerDialog.OnDateSetListener() {
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      Log.i("SANDWICH", "HELLO! " + year);
    }
  };

  public DatePickerDialog.OnDateSetListener dateToSetListener = new DatePickerDialog.OnDateSetListener() {
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      Log.i("SANDWICH", "HELLO! " + year);
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(true);

    activity = getSherlockActivity();

    // The container supplies only layout parameters; attachToRoot is false because the fragment
    // manager adds the view itself.
    View v = inflater.inflate(R.layout.fr_export, (ViewGroup)activity.findViewById(R.id.tools_fragment_place), false);

    dateFromView = (EditText)v.findViewById(R.id.exp_from);
    dateToView = (EditText)v.findViewById(R.id.exp_to);
    formatSpinner = (Spinner)v.findViewById(R.id.exp_format);
    // A date dialog that is recreated with the activity writes into the field tapped before,
    // and the dates chosen before are kept.
    if(savedInstanceState != null) {
      currentDateView = savedInstanceState.getBoolean("DATE_TO") ? dateToView : dateFromView;
      dateFromCal = (Calendar)savedInstanceState.getSerializable("DATE_FROM_CAL");
      dateToCal = (Calendar)savedInstanceState.getSerializable("DATE_TO_CAL");
    }

    return v;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored as a flag because a view cannot be saved. A null currentDateView also saves false, so
    // it comes back as the start field.
    outState.putBoolean("DATE_TO", currentDateView == dateToView);
    outState.putSerializable("DATE_FROM_CAL", dateFromCal);
    outState.putSerializable("DATE_TO_CAL", dateToCal);
  }

  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.export, menu);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    boolean ok;
    switch(item.getItemId()) {
    case R.id.m_export_export:
      new Export().execute();
      return true;
    default:
      ok = super.onOptionsItemSelected(item);
      break;
    } 

    return ok;
  }

  public void dateFromClicked() {
    currentDateView = dateFromView;
    callDatePickerDialog();
  }

  public void dateToClicked() {
    currentDateView = dateToView;
    callDatePickerDialog();
  }

  public void oneDayClicked() {
    Calendar cal = Calendar.getInstance();
    // setDate stores clones, so both fields hold today without sharing one Calendar. The other
    // presets rely on this when they move cal back after setting the end.
    setDate(dateToView, cal);
    setDate(dateFromView, cal);
  }

  public void threeDaysClicked() {
    Calendar cal = Calendar.getInstance();
    setDate(dateToView, cal);
    // Today and two days back make three days counting both ends, for example the 8th to the 10th.
    // weekClicked uses -6 for seven days.
    cal.add(Calendar.DAY_OF_MONTH, -2);
    setDate(dateFromView, cal);
  }

  public void weekClicked() {
    Calendar cal = Calendar.getInstance();
    setDate(dateToView, cal);
    cal.add(Calendar.DAY_OF_MONTH, -6);
    setDate(dateFromView, cal);
  }

  public void monthClicked() {
    Calendar cal = Calendar.getInstance();
    setDate(dateToView, cal);
    // Calendar clamps the day, so on the 31st, going back into a 30-day month gives a start on the
    // 30th.
    cal.add(Calendar.MONTH, -1);
    setDate(dateFromView, cal);
  }


  /*
   * callback for date change!
   */
  @Override
  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    // monthOfYear is 0-based like Calendar.MONTH, so it passes straight to cal.set.
    setDate(currentDateView, dayOfMonth, monthOfYear, year);
  }

  /*
   * shows a date picker starting at the date in currentDateView
   */
  public void callDatePickerDialog() {
    Calendar cal = Calendar.getInstance();


    try {
      // This is the same pattern setDate writes, so a filled field reopens at its date. Empty or
      // other text throws, and the dialog then opens at today.
      Date d = (new SimpleDateFormat("dd.MM.yyyy")).parse(currentDateView.getText().toString());
      cal.setTime(d);
    } catch (ParseException e) {
      /* the date is not in that format just leave current cal */
    } 

    FragmentTransaction ft = getFragmentManager().beginTransaction();
    SherlockDialogFragment dateDialog = new DatePickerDialogFragment();    
    Bundle args = new Bundle();
    // The dialog hands the picked date to its target, which is why this fragment implements
    // OnDateSetListener.
    dateDialog.setTargetFragment(this, 0);
    args.putInt("YEAR", cal.get(Calendar.YEAR));
    args.putInt("MONTH", cal.get(Calendar.MONTH));
    args.putInt("DAY", cal.get(Calendar.DAY_OF_MONTH));
    dateDialog.setArguments(args);
    dateDialog.show(ft, "datePickerDialog");
  }

  public void setDate(EditText view, int dayOfMonth, int monthOfYear, int year) {
    Calendar cal = Calendar.getInstance();
    // Only year, month and day are replaced, so the time of day stays at now.
    cal.set(year, monthOfYear, dayOfMonth);
    setDate(view, cal);
  }

  public void setDate(EditText view, Calendar cal) {
    view.setText(DateFormat.format("dd.MM.yyyy", cal)); 

    if(view == dateFromView) {
      // Clones keep the stored range apart from the caller's Calendar, which callers go on
      // changing. Any other view gets text only.
      dateFromCal = (Calendar)cal.clone();
    } else if(view == dateToView) {
      dateToCal = (Calendar)cal.clone();
    }
  } 

  class Export extends AsyncTask<Void, Void, Integer> {
    ProgressDialog progress;

    protected void onPreExecute() {
      progress = ProgressDialog.show(activity, getString(R.string.app_name), getString(R.string.loading_message), true);
    }

    @Override
    protected Integer doInBackground(Void... params) {
      if(dateFromCal == null || dateToCal == null) {
        // Results are string resource ids, which onPostExecute turns into a toast.
        return R.string.EXPORT_ERROR_DATES_NOT_SPECIFIED;
      }

      // The spinner position indexes a parallel array of format values. The chosen value becomes
      // both the file extension and the argument to export.
      String format = getResources().getStringArray(R.array.exportFormatsValues)[formatSpinner.getSelectedItemPosition()];
      // The name follows the form dd.MM.yyyy_dd.MM.yyyy.<format>, start first, and is built from
      // the stored Calendars, not the text.
      String filename = DateFormat.format("dd.MM.yyyy", dateFromCal) + "_" +  DateFormat.format("dd.MM.yyyy", dateToCal) + "." + format;

      ExportToHumanReadable ex = new ExportToHumanReadable(activity, "Sandwich/export", filename, ((CaltrApp)activity.getApplicationContext()).getDb(), dateFromCal, dateToCal);

      int msg;
      try {
        ex.export(format);
        msg = R.string.EXPORT_MESSAGE_SUCCESS;
      } catch (ParseException e) {
        Log.w("SANDWICH", "Export. PARSE ERROR");
        msg = R.string.EXPORT_MESSAGE_FAILURE_PARSING;
      } catch (IOException e) {
        Log.w("SANDWICH", "Export. I/O ERROR");
        msg = R.string.EXPORT_MESSAGE_FAILURE_STORAGE;
      }

      return msg; 
    }

    @Override
    protected void onPostExecute(Integer resultMsg) {
      // After a rotation the activity that showed the dialog is destroyed and its window is gone,
      // so dismissing it would throw.
      if(getActivity() != null) {
        progress.dismiss();
      }
      // The saved activity is used because getActivity may be null here, as the check above
      // allows.
      Toast.makeText(activity, resultMsg, Toast.LENGTH_SHORT).show();
    }
  }
}
