/*
 * Fetches the current account from "/account" on a worker thread and passes it to the post
 * listener; a failed request yields null and the listener is not called.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.util.Log;

import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.nl.services.NetConnection;

public class GetAccountTask extends BaseTask<Void, Void, Response> {

  private static final String TAG = "GetAccountTask";

  @Override
  protected void onPreExecute() {
    // The pre listener's onFinish is called before the request starts.
    if (onPreExecuteListener != null) {
      onPreExecuteListener.onFinish();
    }
  }

  @Override
  protected Response doInBackground(Void... params) {
    NetConnection conn = NetConnection.getInstance();
    try {
      return conn.getX("/account");
    } catch (Exception e) {
      Log.e(TAG, "exception:" + e);
      return null;
    }
  }

  @Override
  protected void onPostExecute(Response response) {
    // A null response, from an exception or from getX itself, reaches no listener, so callers see
    // no failure callback.
    if (response != null && onPostExecuteListener != null) {
      onPostExecuteListener.onFinish(response);
    }
  }
}
