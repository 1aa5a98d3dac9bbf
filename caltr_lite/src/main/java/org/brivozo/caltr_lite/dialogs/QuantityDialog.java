/*
 * Edits the quantity of a product being added in AddItemActivity and writes the result back into
 * that activity's quantity and time. The value can be typed as a number or stepped with hundreds,
 * tens and ones buttons, in a unit chosen from a spinner of the product's measures. Each button
 * press rebuilds the number from the digits and writes it into the value field, and that field's
 * watcher then splits it back into digits and updates the activity's gram total. OK copies the
 * time and calls the activity's add().
 */
package org.brivozo.caltr_lite.dialogs;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import org.brivozo.caltr_lite.AddItemActivity;
import org.brivozo.caltr_lite.R;
import org.brivozo.caltr_lite.util.Etc;

public class QuantityDialog extends SherlockDialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private AddItemActivity mActivity;
	private EditText mTimeEdit, mValueEdit;
	private TextView mTotalView;
	private Spinner mMeasureSpinner;
	/**
	 * Grams per unit for each spinner position; position 0 starts as grams (1). A value of 0 marks
	 * a portion measure.
	 */
	private Float[] measuresValues;
	/**
	 * mQuantity is counted in the chosen unit. The activity's quantity is always mMeasureValue
	 * times mQuantity, in grams.
	 */
	private float mQuantity, mMeasureValue = 1;
	private EditText mHundredsEdit, mTensEdit, mOnesEdit;
	private int hundreds, tens, ones;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = ((AddItemActivity) getSherlockActivity());
		// mMeasureValue is still 1 here, so the starting count equals the activity's gram
		// quantity.
		mQuantity = mActivity.quantity / mMeasureValue;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.dialog_add_item, container, false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		final int buttons[] = { R.id.dai_ok_btn, R.id.dai_cancel_btn, R.id.dai_hundreds_minus, R.id.dai_hundreds_plus, R.id.dai_tens_minus, R.id.dai_tens_plus, R.id.dai_ones_minus,
				R.id.dai_ones_plus };
		for (final int btnId : buttons)
			v.findViewById(btnId).setOnClickListener(this);

		mTimeEdit = (EditText) v.findViewById(R.id.dai_time);
		if (!mActivity.showTime) mTimeEdit.setVisibility(View.GONE);
		mTimeEdit.setText(Etc.getCurrentTimeString());
		mTimeEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final TimePickerFragment timePicker = new TimePickerFragment(mTimeEdit);
				timePicker.show(getFragmentManager(), "timePicker");
			}
		});

		mValueEdit = (EditText) v.findViewById(R.id.dai_valueLine);
		mValueEdit.requestFocus();
		mTotalView = (TextView) v.findViewById(R.id.dai_total);

		mMeasureSpinner = (Spinner) v.findViewById(R.id.dai_choose_measure);

		setMeasures();

		mHundredsEdit = (EditText) v.findViewById(R.id.dai_count_hundreds);
		mTensEdit = (EditText) v.findViewById(R.id.dai_count_tens);
		mOnesEdit = (EditText) v.findViewById(R.id.dai_count_ones);

		mValueEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

			@Override
			public void afterTextChanged(final Editable s) {
				try {
					if (s.length() == 0) mQuantity = 0;
					else mQuantity = Float.parseFloat(s.toString().replace(",", "."));
					// Digits are taken from the integer part. For 347.5 this gives hundreds 3,
					// tens 4, ones 7; values of 1000 or more keep the extra in hundreds, such as
					// 1234 giving hundreds 12.
					hundreds = (int) (mQuantity / 100);
					tens = (int) (mQuantity % 100 / 10);
					ones = (int) (mQuantity % 10);
					mHundredsEdit.setText(String.valueOf(hundreds));
					mTensEdit.setText(String.valueOf(tens));
					mOnesEdit.setText(String.valueOf(ones));
				} catch (final NumberFormatException e) {
					Log.w("DEBUG", "OnSetting text exception: " + e.getMessage());
				}
				mActivity.quantity = mMeasureValue * mQuantity;
				mTotalView.setText(Etc.nf.format(mActivity.quantity) + getResources().getString(R.string.gram));
			}
		});
		// Fills the field from the starting quantity. Since the watcher is already attached, this
		// also sets the digits and the total.
		setValueEditText();

		return v;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.dai_ok_btn:
			// The time is stored before add() so that the add call sees it.
			mActivity.time = mTimeEdit.getText().toString();
			mActivity.add();
			dismiss();
			break;
		case R.id.dai_cancel_btn:
			dismiss();
			break;
		case R.id.dai_hundreds_minus:
			// Hundreds never goes below zero and has no upper limit.
			hundreds = hundreds != 0 ? hundreds - 1 : 0;
			break;
		case R.id.dai_hundreds_plus:
			hundreds = hundreds + 1;
			break;
		case R.id.dai_tens_minus:
			// Tens at zero borrows from hundreds, so 100 becomes 90; 0 stays 0. The ones digit is
			// left alone, so 105 becomes 95.
			if (tens == 0) {
				if (hundreds > 0) {
					hundreds--;
					tens = 9;
				}
			}
			else tens--;
			break;
		case R.id.dai_tens_plus:
			// Tens at nine carries into hundreds, so 95 becomes 105.
			if (tens == 9) {
				hundreds++;
				tens = 0;
			}
			else tens++;
			break;
		case R.id.dai_ones_minus:
			// Borrows through tens and hundreds as needed: 100 becomes 99, 10 becomes 9, and 0
			// stays 0.
			if (ones == 0) if (tens == 0) {
				if (hundreds > 0) {
					hundreds--;
					tens = 9;
					ones = 9;
				}
			}
			else {
				tens--;
				ones = 9;
			}
			else ones--;
			break;
		case R.id.dai_ones_plus:
			// Carries through tens into hundreds: 9 becomes 10 and 199 becomes 200.
			if (ones == 9) {
				if (tens == 9) {
					hundreds++;
					tens = 0;
				}
				else tens++;
				ones = 0;
			}
			else ones++;
			break;
		}
		// Runs after every button, including OK and Cancel.
		updateQuantity();
	}

	private void updateQuantity() {
		// Rebuilding from the digits drops any fraction, so 12.5 followed by ones plus gives 13.
		mQuantity = hundreds * 100 + tens * 10 + ones;
		// The new text fires the watcher, which updates the activity's quantity and the total
		// label.
		setValueEditText();
	}

	private void setMeasures() {
		final Cursor c = mActivity.product.getMeasures();
		// Starts at 1 to leave room for the built-in grams entry at index 0.
		int count = 1;
		if (c.moveToFirst()) do
			count++;
		while (c.moveToNext());

		final boolean isPortionFirst = PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("show_portion_first", true);

		// Example: grams plus rows "slice" 30 and "portion" 0 start as [grams, slice, portion].
		// With the preference on, the swap gives [portion, slice, grams], so the portion is shown
		// first.
		final String[] measuresNames = new String[count];
		measuresValues = new Float[count];
		measuresNames[0] = getResources().getString(R.string.in_gram);
		measuresValues[0] = 1f;
		int i = 1;
		if (c.moveToFirst()) do {
			measuresNames[i] = c.getString(c.getColumnIndex("NAME"));
			measuresValues[i] = c.getFloat(c.getColumnIndex("VALUE"));
			// a portion measure (value 0) is moved to the first spinner position
			if (measuresValues[i] == 0 && isPortionFirst) {
				float bufVal = measuresValues[0];
				measuresValues[0] = measuresValues[i];
				measuresValues[i] = bufVal;

				String bufName = measuresNames[0];
				measuresNames[0] = measuresNames[i];
				measuresNames[i] = bufName;

			}

			i++;
		}
		while (c.moveToNext());

		final ArrayAdapter<String> aa = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, measuresNames);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mMeasureSpinner.setAdapter(aa);
		mMeasureSpinner.setOnItemSelectedListener(this);
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		mMeasureValue = measuresValues[position];
		// A portion uses the product's netto weight, and a netto of -1 gives 0.
		if (mMeasureValue == 0) mMeasureValue = mActivity.product.netto != -1 ? mActivity.product.netto : 0;
		// In grams the count is kept; any other unit resets the count to 1. For example, choosing
		// a 250 g cup sets the quantity to 250.
		if (mMeasureValue == 1) mQuantity = mActivity.quantity / mMeasureValue;
		else mQuantity = 1;
		mActivity.quantity = mMeasureValue * mQuantity;
		mTotalView.setText(Etc.nf.format(mActivity.quantity) + getResources().getString(R.string.gram));
		setValueEditText();
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		// Shows the bare count without the gram unit.
		mTotalView.setText(Etc.nf.format(mQuantity));
	}

	private void setValueEditText() {
		// Zero shows an empty field, which the watcher reads back as 0.
		if (mQuantity == 0) mValueEdit.setText("");
		else {
			// Writes dots so the text matches what the watcher parses. The cursor is then moved to
			// the end for further typing.
			mValueEdit.setText(Etc.nf.format(mQuantity).replace(',', '.'));
			mValueEdit.setSelection(mValueEdit.length());
		}
	}
}
