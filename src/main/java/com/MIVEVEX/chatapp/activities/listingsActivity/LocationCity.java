/*
 * Dialog that lets the user pick a city from SearchByCity's list, narrowed as text is typed into
 * the search box. Picking a city stores it in the "email" shared preferences, starts an
 * UpdateCityTask to save it, hides the keyboard and closes the dialog. The listener given to
 * setOnFinishListener learns of the new city only when the task reports completion, not at the
 * moment of the tap.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.listingsActivity.SearchByCity.City;
import com.MIVEVEX.chatapp.activities.listingsActivity.SearchByCity.SearchByCityArrayAdapter;
import com.MIVEVEX.chatapp.helpers.UpdateCityTask;
import com.MIVEVEX.chatapp.repository.UserProfile;

import java.util.LinkedList;

public class LocationCity extends DialogFragment {
	/**
	 * Set on each tap and read later in the task's finish callback, so it holds the most recently
	 * tapped city.
	 */
	private City city;
	private OnFinishListener onFinishListener;

	public interface OnFinishListener {
		/*
		 * Called when locationUpdate is finished
		 */
		public void onLocationUpdate(City city);
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.location_choice);
		// A transparent background with a full-screen layout means only the layout's own drawing
		// shows, and a touch outside it cancels the dialog.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		dialog.setCanceledOnTouchOutside(true);

		LinkedList<City> city_names = SearchByCity.loadCityNames();
		ListView resultsListView = (ListView) dialog
				.findViewById(R.id.search_results_by_city);
		final EditText input = (EditText) dialog.findViewById(R.id.search);
		final SearchByCityArrayAdapter adapter = new SearchByCityArrayAdapter(
				getActivity(), R.id.search_by_city_ll, city_names);
		resultsListView.setAdapter(adapter);

		final SharedPreferences emailPreferences =
				getActivity().getSharedPreferences("email", Context.MODE_PRIVATE);
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				// Filters through the adapter's own Filter, so the positions the click handler
				// passes to getItem refer to the narrowed list.
				adapter.getFilter().filter(editable.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		});

		resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				UserProfile userProfile = AppData.getInstance().userProfile;
				city = adapter.getItem(position);
				SharedPreferences.Editor editor = emailPreferences.edit();
				// Stored twice: under "city" wrapped as " (Name)", which LongClickOptions appends
				// to its second location choice, and under "cityProgress" as the bare name.
				editor.putString("city", " (" + city.toString() + ")");
				editor.putString("cityProgress", city.toString());
				// commit writes synchronously, so both values are stored before the task starts.
				editor.commit();
				UpdateCityTask task = new UpdateCityTask(getActivity(), userProfile);
				task.setOnPostExecuteListener(new UpdateCityTask.OnPostExecuteListener() {
					
					@Override
					public void onFinish() {
						// The null check lets the dialog run with no listener. When the callback
						// fires, the dialog has already been dismissed.
						if (onFinishListener != null)
							onFinishListener.onLocationUpdate(city);						
					}
				});
				task.saveNewLocation(city);
				
				// Hides the keyboard opened for the search field, so it does not stay up over the
				// activity after the dismiss.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(),0);
				dialog.dismiss();
			}
		});
		return dialog;
	}

	public void setOnFinishListener(OnFinishListener onFinishListener) {
		this.onFinishListener = onFinishListener;
	}
}
