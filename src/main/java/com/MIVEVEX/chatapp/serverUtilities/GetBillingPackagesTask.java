/*
 * Loads the billing package list on a worker thread and hands it to a listener declared in this
 * class, which must be set before the task finishes.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.util.Log;

import com.MIVEVEX.chatapp.netResponse.BillingPackage;
import com.MIVEVEX.nl.services.NetConnection;

import java.util.ArrayList;

public class GetBillingPackagesTask extends BaseTask<Void, Void, ArrayList<BillingPackage>> {
    private static final String TAG = "GetBillingPackagesTask";


    public interface OnPostExecuteListener {
        void onFinish(ArrayList<BillingPackage> list);
    }
    protected OnPostExecuteListener onPostExecuteListener;

    @Override
    protected ArrayList<BillingPackage> doInBackground(Void... params) {
        // Whatever getBillingPackages returns, including null, goes unchanged to onPostExecute.
        return NetConnection.INSTANCE.getBillingPackages();
    }

    @Override
    protected void onPostExecute(ArrayList<BillingPackage> list) {
        // The listener receives the list even when it is null, so it must handle a missing result
        // itself.
        if (onPostExecuteListener != null) {
            onPostExecuteListener.onFinish(list);
        } else {
            Log.e(TAG, "Must Implement OnFinish Interface");
        }
    }

    public void setOnPostExecuteListener(OnPostExecuteListener onPostExecuteListener) {
        this.onPostExecuteListener = onPostExecuteListener;
    }
}
