/*
 * Lets the user pick a number split into a tens part, a ones digit and a tenths digit, and returns
 * it to the caller as the "VALUE" extra. The number can be typed into one text field or stepped
 * with plus and minus buttons per part. Typed text is parsed by a watcher into the three parts.
 * Button presses change the parts, carry or borrow between them, and rebuild the number in
 * updateValue. The number starts from the incoming "VALUE" extra, and "TITLE" sets the window
 * title or hides it.
 */
package org.brivozo.caltr.dialogs;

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

import org.brivozo.caltr.R;

public class BasicChooseValueActivity extends Activity {
	
	private static final int MAXIMUM_FRACTION_DIGITS = 2;
	
	/**
	 * Weights of the three parts: first counts tens, second ones and third tenths, as set up in
	 * onCreate.
	 */
	public static final float ONES = 1;
	public static final float TENS = 10;
	public static final float TENTH = (float) 0.1;
	
	/**
	 * Formats the number for the value field with at most two fraction digits and no grouping, so
	 * sums such as 30.699999 from the float tenths weight show as "30.7".
	 */
	private NumberFormat nf = NumberFormat.getInstance();
	
	/**
	 * Kept as ints: second and third stay in 0..9 through the buttons, while first has no upper
	 * bound.
	 */
	private int first;
	private int second;
	private int third;
	
	private float value;
	
	private float coefFirst;
	private float coefSecond;
	private float coefThird;
	
	private EditText valueEdit;
	private EditText firstEdit;
	private EditText secondEdit;
	private EditText thirdEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.nf.setMaximumFractionDigits(MAXIMUM_FRACTION_DIGITS);
		this.nf.setGroupingUsed(false);
		
		
		Intent intent = this.getIntent();
		String title = intent.getStringExtra("TITLE");
		// The title request must come before setContentView, which is why the title is handled
		// first.
		if (title != null) this.setTitle(title);
		else this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_basic_choose_value_activity);
		
		coefFirst = TENS;
		coefSecond = ONES;
		coefThird  = TENTH;
		
		value = intent.getFloatExtra("VALUE", 0);
		
		initialize();
	}
	
	private void initialize() {
		valueEdit = (EditText) findViewById(R.id.bcv_value);
		firstEdit = (EditText) findViewById(R.id.bcv_edit_first);
		secondEdit = (EditText) findViewById(R.id.bcv_edit_second);
		thirdEdit = (EditText) findViewById(R.id.bcv_edit_third);
		valueEdit.addTextChangedListener(this.valueEditWatcher);
		
		// Splits the number into parts, e.g. 23.7 gives first = floor(2.37) = 2, second = 23.7 %
		// 10 = 3, third = 237 % 10 = 7.
		this.first = (int) FloatMath.floor(this.value / TENS);
		this.second = (int) (this.value % TENS);
		this.third  = (int) (this.value * TENS % TENS);
		
		// NumberFormat follows the default locale, which may use a comma as the decimal mark;
		// swapping it for a dot keeps the text readable by Float.parseFloat in the watcher.
		valueEdit.setText(nf.format(this.value).replace(',','.'));
		firstEdit.setText(String.valueOf(this.first));
		secondEdit.setText(String.valueOf(this.second));
		thirdEdit.setText(String.valueOf(this.third));
	}
	
	/**
	 * Watches only the value field; setting text on the three part fields does not trigger it.
	 */
	private TextWatcher valueEditWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,	int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			try {			
				// An empty field counts as zero. Text that fails to parse leaves value and the
				// parts as they were and shows a toast.
				if (s.length() == 0) value = 0;
				else value = Float.parseFloat(valueEdit.getText().toString());
				BasicChooseValueActivity.this.first = (int) FloatMath.floor(value / TENS);
				BasicChooseValueActivity.this.second = (int) (value % TENS);
				BasicChooseValueActivity.this.third  = (int) (value * TENS % TENS);
				
				firstEdit.setText(String.valueOf(BasicChooseValueActivity.this.first));
				secondEdit.setText(String.valueOf(BasicChooseValueActivity.this.second));
				thirdEdit.setText(String.valueOf(BasicChooseValueActivity.this.third));
			} catch (NumberFormatException e) {
				Toast.makeText(getBaseContext(), R.string.not_number_error, Toast.LENGTH_SHORT).show();
			}			
		}
	};
		
	private void updateValue() {
		// Rebuilds the number from the parts, e.g. first 3, second 0, third 7 gives 30 + 0 + 0.7.
		// Setting the value field's text fires the watcher, which parses the formatted text and
		// splits it into the parts again.
		this.value = first * this.coefFirst + second * this.coefSecond + third  * this.coefThird;
		this.valueEdit.setText(nf.format(value).replace(',', '.'));
		// Puts the cursor at the end of the rewritten text.
		this.valueEdit.setSelection(valueEdit.length());
		
		this.firstEdit.setText(String.valueOf(this.first));
		this.secondEdit.setText(String.valueOf(this.second));
		this.thirdEdit.setText(String.valueOf(this.third));
	}
	
    public void okBtnClicked(View v) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("VALUE", this.value);
		this.setResult(RESULT_OK, resultIntent);
		this.finish();    	
    }
    
    public void cancelBtnClicked(View v) {
    	this.finish();
    }

    public void minusFirstBtnClicked(View v) {
    	// The tens part never goes below zero.
    	this.first = (this.first == 0) ? 0 : this.first - 1;
    	updateValue();
    }
    
    public void plusFirstBtnClicked(View v) {
    	this.first++;
    	updateValue();
    }
    
    public void minusSecondBtnClicked(View v) {
    	// Borrows from the tens part when the ones digit is 0 (e.g. 20 becomes 19); at 0 tens
    	// nothing changes.
    	if (this.second == 0) {
    		if (this.first > 0) {
    			this.first--;
    			this.second = 9;
    		}
    	} else this.second--;
    	updateValue();
    }
    
    public void plusSecondBtnClicked(View v) {
    	// Carries into the tens part, e.g. 19 becomes 20.
    	if (this.second == 9) {
    		this.first++;
    		this.second = 0;
    	} else this.second++;
    	updateValue();
    }
    
    public void minusThirdBtnClicked(View v) {
    	// Borrows through both higher parts, e.g. 10.0 becomes 9.9; at 0.0 nothing changes.
    	if (this.third == 0) {
    		if (this.second == 0) {
    			if (this.first > 0) {
        			this.first--;
        			this.second = 9;
        			this.third = 9;
        		}
    		} else {
    			this.second--;
    			this.third = 9;
    		}
    	} else this.third--;
    	updateValue();
    }
    
    public void plusThirdBtnClicked(View v) {
    	// Carries upward, e.g. 19.9 becomes 20.0 and 13.9 becomes 14.0.
    	if (this.third == 9) {
    		if (this.second == 9) {
        		this.first++;
        		this.second = 0;
        	} else this.second++;
    		this.third = 0;
    	} else this.third++;
    	updateValue();
    }    
}
