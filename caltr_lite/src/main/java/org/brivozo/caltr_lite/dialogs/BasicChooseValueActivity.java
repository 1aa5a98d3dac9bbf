/*
 * Lets the user pick a decimal number, either by typing it or by stepping three digit fields with
 * plus and minus buttons, and returns it to the caller. The caller passes an optional "TITLE" and
 * a starting "VALUE". The value is split into a tens part, a ones digit and a tenths digit; each
 * button changes one part, carries or borrows between parts, and rebuilds the value through
 * updateValue. Typing into the value field goes the other way, through valueEditWatcher, and OK
 * returns the current value in the "VALUE" extra.
 */
package org.brivozo.caltr_lite.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.FloatMath;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.text.NumberFormat;

import org.brivozo.caltr_lite.R;

public class BasicChooseValueActivity extends Activity {
	public static final float ONES = 1;
	public static final float TENS = 10;
	public static final float TENTH = (float) 0.1;
	private static final int MAXIMUM_FRACTION_DIGITS = 2;

	// value
	private float coefFirst;
	private float coefSecond;
	private float coefThird;

	/**
	 * value is the number shown and returned. first holds every whole ten, so it can exceed 9
	 * (123.5 gives first 12), while second and third stay within 0 to 9.
	 */
	private float value;
	private int first;
	private int second;
	private int third;

	private EditText firstEdit;
	private EditText secondEdit;
	private EditText thirdEdit;

	private EditText valueEdit;

	private NumberFormat nf = NumberFormat.getInstance();

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String title = intent.getStringExtra("TITLE");
		if (title == null) {
			// window features must be requested before the content is set
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.ac_basic_choose_value_activity);
		// Keeps at most two decimals and no grouping separators, so the watcher can parse the text
		// back with Float.parseFloat. The later replace of ',' with '.' covers locales that use a
		// decimal comma. This must run before initialize, which formats the starting value.
		nf.setMaximumFractionDigits(MAXIMUM_FRACTION_DIGITS);
		nf.setGroupingUsed(false);

		if (title != null) {
			setTitle(title);
		}
		coefFirst = TENS;
		coefSecond = ONES;
		coefThird = TENTH;
		value = intent.getFloatExtra("VALUE", 0);

		initialize();
	}

	private void initialize() {
		valueEdit = (EditText) findViewById(R.id.bcv_value);
		firstEdit = (EditText) findViewById(R.id.bcv_edit_first);
		secondEdit = (EditText) findViewById(R.id.bcv_edit_second);
		thirdEdit = (EditText) findViewById(R.id.bcv_edit_third);
		valueEdit.addTextChangedListener(valueEditWatcher);

		// Splits value into parts, e.g. 57.5 gives first = floor(5.75) = 5, second = (int) 7.5 = 7
		// and third = (int) (575 % 10) = 5; anything below a tenth is dropped.
		first = (int) FloatMath.floor(value / TENS);
		second = (int) (value % TENS);
		third = (int) (value * TENS % TENS);

		// The watcher is already attached, so setting this text makes it repeat the split from the
		// formatted text.
		valueEdit.setText(nf.format(value).replace(',', '.'));
		firstEdit.setText(String.valueOf(first));
		secondEdit.setText(String.valueOf(second));
		thirdEdit.setText(String.valueOf(third));
	}

	private TextWatcher valueEditWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			try {
				// An empty field counts as 0. Text that is not a number shows a toast and leaves
				// value and the digit fields as they were.
				if (s.length() == 0) {
					value = 0;
				} else {
					value = Float.parseFloat(valueEdit.getText().toString());
				}
				first = (int) FloatMath.floor(value / TENS);
				second = (int) (value % TENS);
				third = (int) (value * TENS % TENS);

				firstEdit.setText(String.valueOf(first));
				secondEdit.setText(String.valueOf(second));
				thirdEdit.setText(String.valueOf(third));
			} catch (NumberFormatException e) {
				Toast.makeText(getBaseContext(), R.string.not_number_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void updateValue() {
		// Rebuilds the value from the parts, e.g. 5, 7 and 5 give 50 + 7 + 0.5 = 57.5. Setting
		// valueEdit fires the watcher, and the cursor is then moved to the end of the new text.
		value = first * coefFirst + second * coefSecond + third * coefThird;
		valueEdit.setText(nf.format(value).replace(',', '.'));
		valueEdit.setSelection(valueEdit.length());
		firstEdit.setText(String.valueOf(first));
		secondEdit.setText(String.valueOf(second));
		thirdEdit.setText(String.valueOf(third));
	}

	public void okBtnClicked(View v) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("VALUE", value);

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Finishing without setResult leaves the caller with RESULT_CANCELED and no data.
	 */
	public void cancelBtnClicked(View v) {
		finish();
	}

	public void minusFirstBtnClicked(View v) {
		// first never goes below 0; plusFirstBtnClicked sets no upper limit.
		first = (first == 0) ? 0 : first - 1;
		updateValue();
	}

	public void plusFirstBtnClicked(View v) {
		first++;
		updateValue();
	}

	public void minusSecondBtnClicked(View v) {
		// Borrows from first: first 1, second 0 becomes first 0, second 9. When both are 0,
		// nothing changes.
		if (second == 0) {
			if (first > 0) {
				first--;
				second = 9;
			}
		} else {
			second--;
		}
		updateValue();
	}

	public void plusSecondBtnClicked(View v) {
		if (second == 9) {
			first++;
			second = 0;
		} else {
			second++;
		}
		updateValue();
	}

	public void minusThirdBtnClicked(View v) {
		// Borrows across both higher parts, e.g. 10.0 becomes 9.9; at 0.0 the value stays 0.
		if (third == 0) {
			if (second == 0) {
				if (first > 0) {
					first--;
					second = 9;
					third = 9;
				}
			} else {
				second--;
				third = 9;
			}
		} else {
			third--;
		}
		updateValue();
	}

	public void plusThirdBtnClicked(View v) {
		// Carries upward, e.g. 9.9 becomes 10.0 and 12.9 becomes 13.0.
		if (third == 9) {
			if (second == 9) {
				first++;
				second = 0;
			} else {
				second++;
			}
			third = 0;
		} else {
			third++;
		}
		updateValue();
	}
}
