package com.MIVEVEX.chatapp.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.LiveChatActivity;
import com.MIVEVEX.chatapp.activities.LoginActivity;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.MessagesDatabaseHelper;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;

/**
* Class for disconnect a user of the app.
* 
*/
public class SignOutMultiple {

	private Context context;
	public static NetConnection netConnection = NetConnection.getInstance();
	
	/**
	 * Overloaded constructor
	 * @param context
	 */
	public SignOutMultiple(Context context){
		
		this.context = context;
	}
	
	/**
	 * clear all data of the current user.
	 * @param multipleUsers Flag to indicate if there is another active user.
	 */
	public void forceSignOut(final boolean multipleUsers) {
		
		// When offline nothing is cleared and no screen changes, so the user stays signed in
		// locally.
		if(Utils.isOnline(context)){
			// The server logout reads the token from the profile, so local data is cleared once it
			// has answered, whatever its outcome.
			SignOut signOut = new SignOut();
			signOut.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
			@Override
			public void onFinish(Response response) {
			// Several tasks may meet the same ended session: the first sign-out clears the token.
			if (TextUtils.isEmpty(AppData.getInstance().userProfile.password())) {
				return;
			}
			// delete history messages base
			MessagesDatabaseHelper dbhelper = new MessagesDatabaseHelper(context);
			dbhelper.deleteAllHistory();
			
			SharedPreferences sp = context.getSharedPreferences("sharedPreferencesConvoesInitiated", Context.MODE_PRIVATE);
			sp.edit().clear().commit();
			
			AppData appData = AppData.getInstance();
			// the login screen fills in the e-mail kept here
			context.getSharedPreferences(LiveChatActivity.EMAIL, Context.MODE_PRIVATE).edit()
					.putString(LiveChatActivity.EMAIL_LOGIN, appData.userProfile.email()).commit();
			appData.userProfile.clearAll();
			appData.preferencesSettings.clearAll();
			
			//deleted gcm token 
			GCMRegistrar.unregister(context);
			// Removes the file at the path Utils gives for code 101, when one resolves.
			Uri fileuri = Utils.getOutputMediaFileUri(101, context);
			if (fileuri != null) {
				File file = new File(fileuri.getPath());
				file.delete();
				}
				
			Intent in = new Intent(context, LoginActivity.class);
			if(multipleUsers)
				in.putExtra("multipleUsers", true);
			// context must be an Activity, because it is cast and finished after the login screen
			// starts.
			context.startActivity(in);
			((Activity)context).finish();
			}
			});
			signOut.executeParallel();
		}
	}
	
	/**
	 * Class for asynchronous logout user.
	 * 
	 */
	public class SignOut extends BaseTask<Void, Void, Response>{

		@Override
		protected Response doInBackground(Void... params) {
			try {
				// Any failure yields null, and listeners receive that null as the response.
				return netConnection.deleteX("/login", null);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Response response){
			// A listener is optional; with none, the result is dropped.
			if(onPostExecuteListener != null)
				onPostExecuteListener.onFinish(response);
		}
		

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void executeParallel(Void... params) {
			
			// From Honeycomb on, execute() runs tasks one at a time, so the thread pool keeps this
			// from waiting behind other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		    else
		        execute(params);
		}

	};
}
