package org.brivozo.caltr_lite.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.brivozo.caltr_lite.util.Etc;

/**
 * Picks a time for the target field. It starts from the field's "H:mm" text, or from now when that
 * does not parse, and writes the picked time back as "H:mm".
 */
public class TimePickerFragment extends SherlockDialogFragment implements TimePickerDialog.OnTimeSetListener {

	private EditText target;

	public TimePickerFragment() {
	}

	public TimePickerFragment(EditText target) {
		this.target = target;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(new SimpleDateFormat("H:mm").parse(target.getText().toString()));
		} catch (ParseException e) {
			// not a time: start from now
		}
		return new TimePickerDialog(getActivity(), this, cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE), true);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		target.setText(hourOfDay + ":" + Etc.lpad(String.valueOf(minute), 2, '0'));
	}
}
