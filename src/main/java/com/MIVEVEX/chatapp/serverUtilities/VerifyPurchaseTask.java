/*
 * Verifies an in-app purchase through NetConnection.postVerifyPurchase on the background thread,
 * using the SKU, token and purchase string given to the constructor. The resulting InappPurchase
 * goes to this class's own listener type on the main thread. If no listener is set, an error is
 * logged instead.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.util.Log;

import com.MIVEVEX.chatapp.billing.InappPurchase;
import com.MIVEVEX.nl.services.NetConnection;

public class VerifyPurchaseTask extends BaseTask<Void, Void, InappPurchase> {
  private static final String TAG = "VerifyPurchaseTask";

  /**
   * This listener is typed to the nested interface so onFinish receives an InappPurchase;
   * setOnPostExecuteListener assigns it.
   */
  protected VerifyPurchaseTask.OnPostExecuteListener onPostExecuteListener;

  private String sku;
  private String token;
  private String purchase;

  public VerifyPurchaseTask(String sku,String token,String purchase) {
    this.sku = sku;
    this.token = token;
    this.purchase = purchase;
  }

  @Override
  protected InappPurchase doInBackground(Void... params) {
    // This is a blocking call, and its result goes unchanged to onPostExecute.
    return NetConnection.INSTANCE.postVerifyPurchase(sku,token,purchase);
  }

  @Override
  protected void onPostExecute(final InappPurchase verifyResult) {
    if (onPostExecuteListener != null) {
      // Handle the response if necessary
      onPostExecuteListener.onFinish(verifyResult);
    } else {
      Log.e(TAG, "Must Implement OnFinish Interface");
    }
  }

  public void setOnPostExecuteListener(VerifyPurchaseTask.OnPostExecuteListener onPostExecuteListener) {
    // It must be set before the task finishes, or the result is only logged as unhandled.
    this.onPostExecuteListener = onPostExecuteListener;
  }

  public interface OnPostExecuteListener {
    void onFinish(InappPurchase result);
  }
}
