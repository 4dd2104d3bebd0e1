/*
 * Validates the second registration page (email, password, its confirmation, profile name and the
 * CASL agreement). When every check passes, it copies the values into static RegistrationActivity
 * fields and moves the pager to page 2. If a check fails, it marks the failing fields with errors
 * and stays on this page. The Back button returns to page 0 after clearing field errors and hiding
 * the keyboard. The agreement text gets two clickable link spans.
 */
package com.MIVEVEX.chatapp.registrationActivity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.activities.RegistrationActivity;
import com.MIVEVEX.chatapp.utils.Utils;

/**
 * Fragment used in registration activity to enter required information. Used to set: email, password, profile name and CASL agreement
 * 
 * @see Fragment
 *
 */
public class RequiredFields extends Fragment {
	
	private EditText email;
	private EditText password;
	private EditText passwordConfirm;
	private EditText profileName;
	private Button back;
	private Button signup;
	private CheckBox caslCheckBox;
	private TextView caslView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
		    return null;
		}
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.registration_required_fields, container, false);
		back = (Button) layout.findViewById(R.id.back);
		// This listener uses fields that are only assigned further down. That works because a
		// click can happen only after onCreateView has returned.
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((RegistrationActivity) getActivity()).mPager.setCurrentItem(0, true);
				email.setError(null);
				password.setError(null);
				passwordConfirm.setError(null);
				clearSearchSoftKeyboard();
			}
		});
		email = (EditText) layout.findViewById(R.id.email);
		password = (EditText) layout.findViewById(R.id.password);
		passwordConfirm = (EditText) layout.findViewById(R.id.password_confirm);
		profileName = (EditText) layout.findViewById(R.id.profile_name);
		signup = (Button) layout.findViewById(R.id.sign_up_button);
		caslView = (TextView) layout.findViewById(R.id.casl);
		caslCheckBox = (CheckBox) layout.findViewById(R.id.casl_checkbox);
		signup.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View view) {
			    attemptLogin();
			  }
		});
		
		SpannableString caslText = new SpannableString(getString(R.string.casl));
		// The span bounds are fixed character offsets into the R.string.casl text. If that text is
		// edited, the links move onto other characters, and setSpan throws if an offset passes the
		// end of the text.
		caslText.setSpan(new URLSpan("http://www.app-host.example/privacy-policy/"), 138, 152, 0);
		caslText.setSpan(new URLSpan("http://www.app-host.example/terms-of-use/"), 157, 169, 0);
		// Without LinkMovementMethod the URLSpans would be drawn but taps on them would not open
		// anything.
		caslView.setMovementMethod(LinkMovementMethod.getInstance());
		caslView.setText(caslText, TextView.BufferType.SPANNABLE);
		return layout;
		
	}
	/**
	 * Hides the soft keyboard through each of the four fields' window tokens and clears each
	 * field's focus. This way no input field keeps the keyboard open after leaving the page.
	 */
	public void clearSearchSoftKeyboard() {
    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
		email.clearFocus();
		imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
		password.clearFocus();
		imm.hideSoftInputFromWindow(passwordConfirm.getWindowToken(), 0);
		passwordConfirm.clearFocus();
		imm.hideSoftInputFromWindow(profileName.getWindowToken(), 0);
		profileName.clearFocus();
    }
	/**
	 * The checks run in a fixed order: profile name, mismatch, confirm, password, email. Each
	 * failing check overwrites focusView, so the last failure wins. For example, an empty profile
	 * name plus an email without "@" marks both fields, but focus goes to email.
	 */
	private void attemptLogin() {
		String emailString = email.getText().toString();
	    String passwordString = password.getText().toString();
	    String passwordConfirmString = passwordConfirm.getText().toString();
	    String profileNameString = profileName.getText().toString();
	    Boolean caslChecked = caslCheckBox.isChecked();
	    //Clear all errors before validating
	    email.setError(null);
	    password.setError(null);
	    passwordConfirm.setError(null);
	    profileName.setError(null);
	    boolean cancel = false;
	    View focusView = null;
	    
	    if (TextUtils.isEmpty(profileNameString)) {
	        profileName.setError(getString(R.string.error_field_required));
	        focusView = profileName;
	        cancel = true;
	      }
	    
		// The mismatch check runs only when both fields are filled. A later length check on the
		// confirm field can replace this error: with password "abcd" and confirm "abc", the
		// mismatch is shown first and then replaced by the invalid-password message.
		if (!TextUtils.isEmpty(passwordString) && !TextUtils.isEmpty(passwordConfirmString) && !passwordString.equals(passwordConfirmString)) {
			passwordConfirm.setError(getString(R.string.error_password_confirm_mismatch));
			focusView = passwordConfirm;
		    cancel = true;
			
		}
		//Password Confirm field must be filled in and at least 4 characters long
		if (TextUtils.isEmpty(passwordConfirmString)) {
	        passwordConfirm.setError(getString(R.string.error_field_required));
	        focusView = passwordConfirm;
	        cancel = true;
	      }
		else if(passwordConfirmString.length() < 4) {
			passwordConfirm.setError(getString(R.string.error_invalid_password));
	        focusView = passwordConfirm;
	        cancel = true;
		}
		//Password field must be filled in and at least 4 characters long
		if (TextUtils.isEmpty(passwordString)) {
	        password.setError(getString(R.string.error_field_required));
	        focusView = password;
	        cancel = true;
	     } else if(passwordString.length() < 4) {
			password.setError(getString(R.string.error_invalid_password));
	        focusView = password;
	        cancel = true;
		}
		if (TextUtils.isEmpty(emailString)) {
	        email.setError(getString(R.string.error_field_required));
	        focusView = email;
	        cancel = true;
	      } else if(!emailString.contains("@")) {
			email.setError(getString(R.string.error_invalid_email));
	        focusView = email;
			cancel = true;
		}
		//CASL agreement must be accepted
		if(!cancel && !caslChecked){
			Utils.errorPopup(getString(R.string.casl_agree), getActivity());
			cancel = true;
		}
		//Checks complete
		if (cancel) {
			if(focusView != null) {
		    	focusView.requestFocus();
			}
		} else {
	    	((RegistrationActivity) getActivity()).mPager.setCurrentItem(2, true);
	    	RegistrationActivity.email = emailString;
	    	RegistrationActivity.password = passwordString;
	    	RegistrationActivity.confirmPassword = passwordConfirmString;
	    	RegistrationActivity.profileName = profileNameString;
	    }
	}
}
