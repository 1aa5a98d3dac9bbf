/*
 * Lets the user pick a date range and an export format, then writes the matching records to a file
 * in the background. The range lives in two text fields. The shortcut methods fill both fields at
 * once, while dateFromClicked and dateToClicked mark one field active and open a
 * DatePickerDialogFragment, whose result comes back through onDateSet. Every date write goes
 * through setDate, which updates both the visible text and the dateFromCal/dateToCal pair that
 * Export reads. The export menu item starts Export, which needs both calendars set and reports the
 * outcome as a toast.
 */
package org.brivozo.caltr;

import android.app.DatePickerDialog.OnDateSetListener;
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

import org.brivozo.caltr.util.ExportToHumanReadable;

/**
 * Export Fragment
 * */
public class ExportFragment extends SherlockFragment implements Serializable,
		OnDateSetListener {

	private static final long serialVersionUID = -5321783461446393436L;

	/**
	 * Only logs the chosen year; it changes no field or calendar.
	 */
	public OnDateSetListener dateFromSetListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Log.i("SANDWICH", "HELLO! " + year);
		}
	};

	/**
	 * Like dateFromSetListener, it only logs the year.
	 */
	public OnDateSetListener dateToSetListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Log.i("SANDWICH", "HELLO! " + year);
		}
	};

	private SherlockFragmentActivity activity;

	private EditText dateFromView;
	private EditText dateToView;
	private Spinner formatSpinner;

	/**
	 * The chosen range, kept apart from the field text; null until setDate fills it, and Export
	 * refuses to export while either is null.
	 */
	private Calendar dateFromCal;
	private Calendar dateToCal;

	/**
	 * Field that the next date from the dialog goes into; set by dateFromClicked or dateToClicked
	 * before the dialog opens, and null until one of them runs.
	 */
	private EditText currentDateView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		activity = getSherlockActivity();
		// The container is passed only so layout parameters resolve; attachToRoot is false because
		// the fragment manager adds the returned view itself.
		View v = inflater.inflate(R.layout.fr_export,
				(ViewGroup) activity.findViewById(R.id.tools_fragment_place),
				false);

		dateFromView = (EditText) v.findViewById(R.id.exp_from);
		dateToView = (EditText) v.findViewById(R.id.exp_to);
		formatSpinner = (Spinner) v.findViewById(R.id.exp_format);
		// A date dialog that is recreated with the activity writes into the field tapped before,
		// and the dates chosen before are kept.
		if (savedInstanceState != null) {
			currentDateView = savedInstanceState.getBoolean("DATE_TO") ? dateToView : dateFromView;
			dateFromCal = (Calendar) savedInstanceState.getSerializable("DATE_FROM_CAL");
			dateToCal = (Calendar) savedInstanceState.getSerializable("DATE_TO_CAL");
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Views are rebuilt on recreation, so only which field was active is saved, as a flag;
		// with no field tapped yet currentDateView is null, the flag is false, and the from field
		// comes back as active.
		outState.putBoolean("DATE_TO", currentDateView == dateToView);
		// Calendar is Serializable, so both range ends go into the bundle as they are; an end that
		// was null stays null after restore.
		outState.putSerializable("DATE_FROM_CAL", dateFromCal);
		outState.putSerializable("DATE_TO_CAL", dateToCal);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.export, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.m_export_export:
			new Export().execute();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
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

		// Both ends get the same day, giving a one-day range; sharing cal is harmless because
		// setDate stores a clone.
		setDate(dateToView, cal);
		setDate(dateFromView, cal);
	}

	public void threeDaysClicked() {
		Calendar cal = Calendar.getInstance();

		setDate(dateToView, cal);

		// Minus two, not three: today counts, so the range covers three calendar days. Moving cal
		// after the to date is set works only because setDate stored a clone.
		cal.add(Calendar.DAY_OF_MONTH, -2);

		setDate(dateFromView, cal);
	}

	public void weekClicked() {
		Calendar cal = Calendar.getInstance();

		setDate(dateToView, cal);

		// Minus six days gives seven days including today.
		cal.add(Calendar.DAY_OF_MONTH, -6);

		setDate(dateFromView, cal);
	}

	public void monthClicked() {
		Calendar cal = Calendar.getInstance();

		setDate(dateToView, cal);

		// Calendar pins the day to the shorter month, so from day 31 one month back lands on the
		// last day of that month.
		cal.add(Calendar.MONTH, -1);

		setDate(dateFromView, cal);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// monthOfYear is zero-based, as Calendar expects, and passes through unchanged.
		setDate(currentDateView, dayOfMonth, monthOfYear, year);
	}

	public void callDatePickerDialog() {
		Calendar cal = Calendar.getInstance();
		try {
			// Opens the picker at the date already in the active field; if the field is empty or
			// not in dd.MM.yyyy form, the ParseException is ignored and cal stays at now.
			Date d = new SimpleDateFormat("dd.MM.yyyy")
					.parse(currentDateView.getText().toString());
			cal.setTime(d);
		} catch (ParseException e) {
			// do nothing
		}

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		SherlockDialogFragment dateDialog = new DatePickerDialogFragment();
		Bundle args = new Bundle();

		// This fragment is the dialog's target, which the fragment manager keeps when it recreates
		// the dialog.
		dateDialog.setTargetFragment(this, 0);

		// MONTH is stored zero-based, the same numbering the picker hands back to onDateSet.
		args.putInt("YEAR", cal.get(Calendar.YEAR));
		args.putInt("MONTH", cal.get(Calendar.MONTH));
		args.putInt("DAY", cal.get(Calendar.DAY_OF_MONTH));
		dateDialog.setArguments(args);
		dateDialog.show(ft, "datePickerDialog");
	}

	public void setDate(EditText view, int dayOfMonth, int monthOfYear, int year) {
		Calendar cal = Calendar.getInstance();
		// Only year, month and day are set; the time of day stays at the moment of the call.
		cal.set(year, monthOfYear, dayOfMonth);
		setDate(view, cal);
	}

	public void setDate(EditText view, Calendar cal) {
		// The field shows the date in the same dd.MM.yyyy form that callDatePickerDialog parses
		// back.
		view.setText(DateFormat.format("dd.MM.yyyy", cal));

		if (view == dateFromView) {
			// A clone is stored because callers such as threeDaysClicked keep moving the same
			// Calendar after this call; a view other than the two range fields only gets its text.
			dateFromCal = (Calendar) cal.clone();
		} else if (view == dateToView) {
			dateToCal = (Calendar) cal.clone();
		}
	}

	class Export extends AsyncTask<Void, Void, Integer> {

		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			// Indeterminate progress dialog, shown on the UI thread before doInBackground starts.
			progress = ProgressDialog.show(activity, getString(R.string.app_name), getString(R.string.loading_message), true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The result is a string resource id for the toast, one of four messages.
			int messageId;
			if (dateFromCal != null && dateToCal != null) {
				// The values array is indexed by the spinner's selected position. The value picked
				// is used both as the file extension and as the argument to export.
				String format = getResources().getStringArray(
						R.array.exportFormatsValues)[formatSpinner
						.getSelectedItemPosition()];

				// The name is the from date and the to date, both as dd.MM.yyyy and joined by an
				// underscore, followed by a dot and the format value.
				String filename = DateFormat
						.format("dd.MM.yyyy", dateFromCal)
						+ "_"
						+ DateFormat.format("dd.MM.yyyy", dateToCal)
						+ "."
						+ format;

				ExportToHumanReadable ex = new ExportToHumanReadable(activity,
						"Sandwich/export", filename,
						((CaltrApp) activity.getApplicationContext()).getDb(),
						dateFromCal, dateToCal);

				try {
					ex.export(format);

					messageId = R.string.EXPORT_MESSAGE_SUCCESS;
				} catch (ParseException e) {
					Log.w("SANDWICH", "Export. PARSE ERROR");
					messageId = R.string.EXPORT_MESSAGE_FAILURE_PARSING;
				} catch (IOException e) {
					Log.w("SANDWICH", "Export. I/O ERROR");
					messageId = R.string.EXPORT_MESSAGE_FAILURE_STORAGE;
				}
			} else {
				messageId = R.string.EXPORT_ERROR_DATES_NOT_SPECIFIED;
			}
			return messageId;
		}

		@Override
		protected void onPostExecute(Integer resultMsg) {
			// After a rotation the activity that showed the dialog is destroyed and its window is
			// gone, so dismissing it would throw.
			if (getActivity() != null)
				progress.dismiss();
			// resultMsg is a resource id, so makeText looks up the text; activity is the one
			// captured in onCreateView.
			Toast.makeText(activity, resultMsg, Toast.LENGTH_SHORT).show();
		}
	}

}
