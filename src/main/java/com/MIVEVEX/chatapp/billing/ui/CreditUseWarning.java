/*
 * Full-screen confirmation shown before credit is spent, with a "do not show again" checkbox.
 * setContentText must be called with a valid string resource before the dialog is created, since
 * onCreateDialog passes mContentResId to setText. OK stores the checkbox choice in the user
 * profile and then runs the optional callback; cancel only dismisses.
 */
package com.MIVEVEX.chatapp.billing.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;

public class CreditUseWarning extends DialogFragment implements View.OnClickListener {

	private TextView mTitle;
	private TextView mContent;
	private CheckBox mDoNotShow;
	private Button mCancelButton;
	private Button mOkButton;

	private OnPositiveClick onPositiveClick;

	private int mContentResId;

	public void setContentText(int contentResId) {
		this.mContentResId = contentResId;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setCanceledOnTouchOutside(true);

		mTitle = (TextView) dialog.findViewById(R.id.dialog_media_title);
		mContent = (TextView) dialog.findViewById(R.id.dialog_content);
		mCancelButton = (Button) dialog.findViewById(R.id.dialog_negative);
		mOkButton = (Button) dialog.findViewById(R.id.dialog_positive);
		mDoNotShow = (CheckBox) dialog.findViewById(R.id.do_not_show);

		// The shared dialog layout has a title view, hidden here; the checkbox is made visible
		// because this dialog uses it.
		mTitle.setVisibility(View.GONE);
		mContent.setText(mContentResId);
		mCancelButton.setText(R.string.cancel);
		mOkButton.setText(R.string.positive);

		mCancelButton.setOnClickListener(this);
		mOkButton.setOnClickListener(this);
		mDoNotShow.setVisibility(View.VISIBLE);

		return dialog;
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.dialog_positive) {

			// A checked box stores false, turning the warning off. The flag is written before the
			// callback runs, so the callback sees the new setting.
			AppData.INSTANCE.userProfile.setCreditUseWarning(!mDoNotShow.isChecked());

			if(onPositiveClick != null) {
				onPositiveClick.onClick();
			}
		}
		dismiss();
	}

	public void setOnPositiveClick(OnPositiveClick l) {
		this.onPositiveClick = l;
	}

	public interface OnPositiveClick {
		void onClick();
	}
}
