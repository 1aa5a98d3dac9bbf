/*
 * Edits the quantity of the product being added in AddItemActivity, writes the gram total back to
 * the activity's quantity field, and on OK calls its add(). mQuantity holds the amount in units of
 * the selected measure, and mMeasureValue is the grams per unit, so the total is mMeasureValue *
 * mQuantity. Text typed in the value field is split into hundreds, tens and ones fields. The plus
 * and minus buttons change those digits and rebuild mQuantity, which is written back into the
 * value field; its watcher then recomputes the total. The spinner lists grams plus the product's
 * own measures, and choosing one recalculates the amount.
 */
package org.brivozo.caltr.dialogs;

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

import org.brivozo.caltr.AddItemActivity;
import org.brivozo.caltr.R;
import org.brivozo.caltr.util.Etc;

public class QuantityDialog extends SherlockDialogFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {
    private AddItemActivity mActivity;
    private EditText mValueEdit;
    private EditText mHundredsEdit;
    private EditText mTensEdit;
    private EditText mOnesEdit;
    private TextView mTotalView;
    private Spinner mMeasureSpinner;
    /**
     * Grams per unit for each spinner entry, in the same order as the names; a value of 0 marks a
     * portion.
     */
    private Float measuresValues[];
    /**
     * Amount in units of the current measure, not grams.
     */
    private float mQuantity;
    /**
     * Starts at 1 (grams), so onCreate reads the activity's quantity unchanged as the starting
     * amount.
     */
    private float mMeasureValue = 1f;
    private EditText mTimeEdit;
    /**
     * Whole-number digits of mQuantity driven by the buttons; only hundreds may grow past 9.
     */
    private int hundreds;
    private int tens;
    private int ones;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (AddItemActivity) getSherlockActivity();
        // With mMeasureValue still 1, the amount starts equal to the activity's gram quantity.
        mQuantity = mActivity.quantity / mMeasureValue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_add_item, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        final int[] buttons = new int[]{R.id.dai_ok_btn, R.id.dai_cancel_btn,
                R.id.dai_hundreds_minus, R.id.dai_hundreds_plus,
                R.id.dai_tens_minus, R.id.dai_tens_plus,
                R.id.dai_ones_minus, R.id.dai_ones_plus};
        for (int btnId : buttons) {
            v.findViewById(btnId).setOnClickListener(this);
        }
        mTimeEdit = ((EditText) v.findViewById(R.id.dai_time));
        // The field is hidden but still filled with the current time, so OK always passes a time
        // string.
        if (!mActivity.showTime) {
            mTimeEdit.setVisibility(View.GONE);
        }
        mTimeEdit.setText(Etc.getCurrentTimeString());
        mTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker writes the chosen time back into mTimeEdit.
                TimePickerFragment timePicker = new TimePickerFragment(mTimeEdit);
                timePicker.show(getFragmentManager(), "timePicker");
            }
        });
        mValueEdit = ((EditText) v.findViewById(R.id.dai_valueLine));
        mValueEdit.requestFocus();
        mTotalView = ((TextView) v.findViewById(R.id.dai_total));
        mMeasureSpinner = ((Spinner) v.findViewById(R.id.dai_choose_measure));
        // Needs mMeasureSpinner, which is assigned just above.
        setMeasures();
        mHundredsEdit = ((EditText) v.findViewById(R.id.dai_count_hundreds));
        mTensEdit = ((EditText) v.findViewById(R.id.dai_count_tens));
        mOnesEdit = ((EditText) v.findViewById(R.id.dai_count_ones));

        mValueEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // An empty field counts as zero.
                    if (s.length() == 0) {
                        mQuantity = 0;
                    } else {
                        // A comma is accepted as the decimal separator, so "2,5" parses as 2.5.
                        mQuantity = Float.parseFloat(s.toString().replace(
                                ",", "."));
                    }
                    // For 123.7 this gives hundreds 1, tens 2 (23.7 / 10) and ones 3 (3.7); the
                    // fraction is kept in mQuantity but not in the digit fields.
                    hundreds = (int) (mQuantity / 100);
                    tens = (int) ((mQuantity % 100) / 10);
                    ones = (int) (mQuantity % 10);
                    mHundredsEdit.setText(String.valueOf(hundreds));
                    mTensEdit.setText(String.valueOf(tens));
                    mOnesEdit.setText(String.valueOf(ones));
                } catch (NumberFormatException e) {
                    Log.w("DEBUG", "OnSetting text exception: " + e.getMessage());
                }
                // Grams equal units times grams per unit; 2 units of a 150 g measure give 300.
                mActivity.quantity = mMeasureValue * mQuantity;
                mTotalView.setText(Etc.nf.format(mActivity.quantity)
                        + getResources().getString(R.string.gram));
            }
        });
        // Setting the text fires the watcher above, which fills the digit fields and the total.
        setValueEditText();
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dai_ok_btn:
                // The time must be copied to the activity before add() reads it.
                mActivity.time = mTimeEdit.getText().toString();
                mActivity.add();
                dismiss();
                break;
            case R.id.dai_cancel_btn:
                dismiss();
                break;
            case R.id.dai_hundreds_minus:
                // Hundreds never drops below 0.
                hundreds = hundreds != 0 ? hundreds - 1 : 0;
                break;
            case R.id.dai_hundreds_plus:
                hundreds = hundreds + 1;
                break;
            case R.id.dai_tens_minus:
                // Borrows from hundreds: 300 minus ten gives hundreds 2, tens 9; at 0 tens and 0
                // hundreds nothing changes.
                if (tens != 0) {
                    tens = tens - 1;
                } else if (hundreds > 0) {
                    hundreds = hundreds - 1;
                    tens = 9;
                }
                break;
            case R.id.dai_tens_plus:
                // Carries into hundreds: 90 plus ten gives 100.
                if (tens == 9) {
                    hundreds = hundreds + 1;
                    tens = 0;
                } else {
                    tens = tens + 1;
                }
                break;
            case R.id.dai_ones_minus:
                // Borrows down the digits: 100 minus one gives 0, 9, 9 (99); at 000 nothing
                // changes.
                if (ones != 0) {
                    ones = ones - 1;
                } else if (tens != 0) {
                    tens = tens - 1;
                    ones = 9;
                } else if (hundreds > 0) {
                    hundreds = hundreds - 1;
                    tens = 9;
                    ones = 9;
                }
                break;
            case R.id.dai_ones_plus:
                // Carries up the digits: 99 plus one gives 100, and 199 gives 200.
                if (ones == 9) {
                    if (tens == 9) {
                        hundreds = hundreds + 1;
                        tens = 0;
                    } else {
                        tens = tens + 1;
                    }
                    ones = 0;
                } else {
                    ones = ones + 1;
                }
                break;
        }
        // Runs for every button, OK and cancel included. The amount is rebuilt from the digits
        // alone, so a typed 2.5 becomes 2 after any press.
        updateQuantity();
    }

    private void updateQuantity() {
        // Rebuilds the amount from the digit counters. Writing it into the value field fires the
        // watcher, which updates the gram total.
        mQuantity = hundreds * 100 + tens * 10 + ones;
        setValueEditText();
    }

    private void setMeasures() {
        // A first pass counts the rows; count starts at 1 to reserve slot 0 for grams, so 2
        // measures give 3 entries.
        Cursor c = mActivity.product.getMeasures();
        int count = 1;
        if (c.moveToFirst()) {
            do {
                count = count + 1;
            } while (c.moveToNext());
        }
        // The preference defaults to true when it has never been set.
        boolean isPortionFirst = PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("show_portion_first", true);
        String measuresNames[] = new String[count];
        measuresValues = new Float[count];
        measuresNames[0] = getResources().getString(R.string.in_gram);
        measuresValues[0] = 1.0f;
        int i = 1;
        if (c.moveToFirst()) {
            do {
                measuresNames[i] = c.getString(c.getColumnIndex("NAME"));
                measuresValues[i] = c.getFloat(c.getColumnIndex("VALUE"));
                // a portion (value 0) goes first if the user prefers so
                if (measuresValues[i] == 0 && isPortionFirst) {
                    // Swaps the portion into slot 0 and moves the grams entry to position i,
                    // keeping names and values aligned.
                    float bufVal = measuresValues[0];
                    measuresValues[0] = measuresValues[i];
                    measuresValues[i] = bufVal;
                    String bufName = measuresNames[0];
                    measuresNames[0] = measuresNames[i];
                    measuresNames[i] = bufName;
                }
                i += 1;
            } while (c.moveToNext());
        }
        ArrayAdapter<String> aa = new ArrayAdapter<String>(mActivity,
                android.R.layout.simple_spinner_item, measuresNames);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMeasureSpinner.setAdapter(aa);
        // The listener is attached only once measuresValues is filled, since onItemSelected
        // indexes into it.
        mMeasureSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // A value of 0 marks a portion, which takes the product's netto as its weight; a netto of
        // -1 gives 0.
        mMeasureValue = measuresValues[position];
        if (mMeasureValue == 0) {
            mMeasureValue = (mActivity.product.netto.floatValue() != -1) ? mActivity.product.netto.floatValue() : 0;
        }
        // Only grams (value 1) keeps the current amount; any other measure resets to one unit, so
        // choosing a 250 g measure makes the total 250.
        if (mMeasureValue == 1) {
            mQuantity = mActivity.quantity / mMeasureValue;
        } else {
            mQuantity = 1;
        }
        mActivity.quantity = mMeasureValue * mQuantity;
        mTotalView.setText(Etc.nf.format(mActivity.quantity)
                + getResources().getString(R.string.gram));
        setValueEditText();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Shows the bare amount, without the gram suffix used elsewhere.
        mTotalView.setText(Etc.nf.format(mQuantity));
    }

    private void setValueEditText() {
        // Zero shows as an empty field rather than "0".
        if (mQuantity == 0) {
            mValueEdit.setText("");
        } else {
            // The comma is turned into a dot so the watcher parses the text back to the same
            // number; the cursor is moved to the end.
            mValueEdit.setText(Etc.nf.format(mQuantity).replace(',', '.'));
            mValueEdit.setSelection(mValueEdit.length());
        }
    }
}
