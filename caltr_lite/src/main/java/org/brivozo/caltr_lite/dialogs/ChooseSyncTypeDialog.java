/*
 * Lets the user pick a sync direction and starts a Sync task for it. The OK handler maps the
 * checked radio button to a direction string, and Cancel only closes the dialog. The radio group
 * is looked up in onCreateView, so the OK handler can only run after it is set.
 */
package org.brivozo.caltr_lite.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;

import org.brivozo.caltr_lite.R;
import org.brivozo.caltr_lite.util.Sync;

public class ChooseSyncTypeDialog extends SherlockDialogFragment {
	RadioGroup mRgroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.dialog_choose_sync_type, container, false);
		mRgroup = (RadioGroup) v.findViewById(R.id.dcst_stat_type_radio_group);
		v.findViewById(R.id.dcst_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// sync_type stays null unless a direction is checked, and is passed to Sync
				// either way.
				final int radioId = mRgroup.getCheckedRadioButtonId();
				// A checked button other than the two mapped ids also leaves the value null.
				String sync_type = null;
				if (radioId == R.id.cstd_from_mobile)
					sync_type = "SYNC_TYPE_FROM_MOBILE";
				else if (radioId == R.id.cstd_from_web) sync_type = "SYNC_TYPE_FROM_WEB";
				// Sync gets the host activity as its context. The OK handler does not dismiss the
				// dialog itself.
				final Sync s = new Sync(getSherlockActivity(), sync_type);
				s.execute();
			}
		});
		v.findViewById(R.id.dcst_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				getDialog().dismiss();
			}
		});
		return v;
	}
}
