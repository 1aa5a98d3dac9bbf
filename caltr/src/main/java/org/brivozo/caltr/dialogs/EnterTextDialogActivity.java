/*
 * Shows a single text field with OK and Cancel buttons and returns the text as the "RESULT" extra
 * with RESULT_OK. Optional extras set the title ("TITLE"), the starting text ("TEXT") and the
 * input type ("INPUT_TYPE").
 */
package org.brivozo.caltr.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import org.brivozo.caltr.R;

public class EnterTextDialogActivity extends Activity {

	EditText editText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = this.getIntent().getStringExtra("TITLE");
		// Hiding the title must be requested before setContentView.
		if (title == null) this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_simple_edit);
		this.setTitle(title);
		editText = (EditText) this.findViewById(R.id.dse_edit);
		String text = this.getIntent().getStringExtra("TEXT");
		// append leaves the cursor after the prefilled text.
		if (text!=null) editText.append(text);
		// -1 means no input type was passed, so the field keeps its layout default.
		int inputType = this.getIntent().getIntExtra("INPUT_TYPE", -1);
		if (inputType != -1) editText.setInputType(inputType);
		editText.requestFocus();
	}

	public void okBtnClicked(View v) {
		Intent result = new Intent();
		// Returns the text as typed, including an empty string.
		result.putExtra("RESULT", editText.getText().toString());
		this.setResult(RESULT_OK, result);
		this.finish();
	}

	public void cancelBtnClicked(View v) {
		this.setResult(RESULT_CANCELED);
		this.finish();
	}
	
}
