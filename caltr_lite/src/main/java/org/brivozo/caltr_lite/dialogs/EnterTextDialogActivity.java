/*
 * Runs as a single-field text entry screen and returns the edited text to the caller. The title,
 * starting text and input type all come from intent extras. OK sends the text back under "RESULT";
 * Cancel sends only RESULT_CANCELED.
 */
package org.brivozo.caltr_lite.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import org.brivozo.caltr_lite.R;

public class EnterTextDialogActivity extends Activity {
	EditText editText;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String title = getIntent().getStringExtra("TITLE");
		// Android requires window features to be requested before setContentView, so this check
		// has to come first.
		if (title == null) requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_simple_edit);
		setTitle(title);
		editText = (EditText) findViewById(R.id.dse_edit);
		final String text = getIntent().getStringExtra("TEXT");
		if (text != null) editText.append(text);
		final int inputType = getIntent().getIntExtra("INPUT_TYPE", -1);
		// -1 marks a missing extra, so the layout's own input type is kept.
		if (inputType != -1) editText.setInputType(inputType);
		editText.requestFocus();
	}

	public void okBtnClicked(final View v) {
		final Intent result = new Intent();
		// The text is returned as it stands, including an empty string.
		result.putExtra("RESULT", editText.getText().toString());
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	public void cancelBtnClicked(final View v) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
