/*
 * Full-screen dialog telling the user they have no credit left, with cancel and purchase buttons.
 * Both buttons route to onClick, which runs the matching optional callback and then dismisses.
 * Purchase also opens MainActivity with a slide-left transition.
 */
package com.MIVEVEX.chatapp.billing.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;

public class CreditEmptyDialog extends DialogFragment implements View.OnClickListener {

	private FrameLayout mParentView;
	private TextView mContent;
	private Button mCancelButton;
	private Button mPurchaseButton;
	private OnPositiveClick onPositiveClick;
	private OnNegativeClick onNegativeClick;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);
		// The transparent window background plus MATCH_PARENT size lets the layout draw its own
		// full-screen frame. Tapping outside the content cancels without running either callback.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setCanceledOnTouchOutside(true);

		mParentView = 	 (FrameLayout) dialog.findViewById(R.id.dialog);
		mContent 	 	  = (TextView) dialog.findViewById(R.id.dialog_content);
		mCancelButton   = (Button) dialog.findViewById(R.id.dialog_negative);
		mPurchaseButton = (Button) dialog.findViewById(R.id.dialog_positive);

		mContent.setText(R.string.credit_no_more);
		mCancelButton.setText(R.string.cancel);
		mPurchaseButton.setText(R.string.credit_purchase);

		mCancelButton.setOnClickListener(this);
		mPurchaseButton.setOnClickListener(this);

		return dialog;
	}

	@Override
	public void onClick(View v) {
		if( v.getId() == R.id.dialog_positive ) {
			if( onPositiveClick != null ){
				onPositiveClick.onClick();
			}
			// The callback runs before the activity starts, so it cannot stop the navigation.
			startActivity(new Intent(getActivity(), MainActivity.class));
			this.getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		else if( v.getId() == R.id.dialog_negative ){
			if( onNegativeClick != null ){
				onNegativeClick.onClick();
			}
		}
		// Reached from either button, so the dialog closes even when no listener is set.
		dismiss();
	}

	public void setOnPositiveClick( OnPositiveClick l ){
		onPositiveClick = l;
	}

	public void setOnNegativeClick( OnNegativeClick l ){
		this.onNegativeClick = l;
	}

	public interface OnPositiveClick {
		public void onClick();
	}

	public interface OnNegativeClick {
		public void onClick();
	}
}
