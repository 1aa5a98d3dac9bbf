/*
 * Inflates a dialog with a radio group and two buttons. OK maps the checked radio button to a sync
 * type string and runs a new Sync with it, and Cancel dismisses the dialog without reading the
 * choice.
 */
package org.brivozo.caltr.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;

import org.brivozo.caltr.R;
import org.brivozo.caltr.util.Sync;

/**
 * Asks for the sync direction and starts a Sync with it.
 */
public class ChooseSyncTypeDialog extends SherlockDialogFragment {

	/**
	 * Set in onCreateView and read only inside the OK listener, so it is always assigned before
	 * any click can use it.
	 */
	RadioGroup mRgroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_choose_sync_type, container,
				false);
		mRgroup = (RadioGroup) v.findViewById(R.id.dcst_stat_type_radio_group);

		v.findViewById(R.id.dcst_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int radioId = mRgroup.getCheckedRadioButtonId();
				String sync_type = null;
				// -1 when nothing is checked passes a null type to Sync.
				if (radioId == R.id.cstd_from_mobile) {
					sync_type = "SYNC_TYPE_FROM_MOBILE";
				} else if (radioId == R.id.cstd_from_web) {
					sync_type = "SYNC_TYPE_FROM_WEB";
				}
				// Each press builds a fresh Sync, so pressing OK twice starts two syncs.
				Sync s = new Sync(getSherlockActivity(), sync_type);
				// The dialog stays open after starting the sync.
				s.execute();
			}
		});

		v.findViewById(R.id.dcst_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getDialog().dismiss();
					}
				});
		return v;
	}
}
