/*
 * On creation the stored credit balance shows at once and, when online, the packages are fetched
 * in the background; their callback refreshes the balance and fills two parallel collections.
 * Tapping a row takes the package at that position, asks the store to buy its SKU and waits for
 * the store's response code. Only when that code is zero does a verification task start, and only
 * its OK result sets the balance and marks the profile as having made a purchase.
 */
package com.MIVEVEX.chatapp.billing.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Credit;
import com.MIVEVEX.chatapp.billing.IabException;
import com.MIVEVEX.chatapp.billing.IabResult;
import com.MIVEVEX.chatapp.billing.InappPurchase;
import com.MIVEVEX.chatapp.billing.Product;
import com.MIVEVEX.chatapp.netResponse.BillingPackage;
import com.MIVEVEX.chatapp.serverUtilities.GetBillingPackagesTask;
import com.MIVEVEX.chatapp.serverUtilities.VerifyPurchaseTask;
import com.MIVEVEX.chatapp.utils.Utils;
import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * The credits store: the balance and the packages of GET /billing/packages (Product's SKUs). A package is bought
 * through the store, the purchase is verified by the server (POST /billing/verify_android) and the
 * credit it returns becomes the balance.
 */
public class MainActivity extends Activity {

	private TextView balanceView;
	private ArrayAdapter<String> packagesAdapter;
	/**
	 * Kept index for index with the rows of packagesAdapter: loadPackages adds each package to
	 * both or to neither, so a clicked row position indexes this list directly.
	 */
	private final List<BillingPackage> packages = new ArrayList<BillingPackage>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billing_main);

		balanceView = (TextView) findViewById(R.id.credits_balance);
		ListView packagesView = (ListView) findViewById(R.id.credits_packages);
		packagesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		packagesView.setAdapter(packagesAdapter);
		packagesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				purchase(packages.get(position));
			}
		});

		// The cached balance is shown before the request, so it stays on screen when offline or
		// when the request fails.
		showBalance();
		loadPackages();
	}

	private void showBalance() {
		balanceView.setText(getString(R.string.credits_balance, Credit.INSTANCE.balance()));
	}

	private void loadPackages() {
		if (!Utils.isOnline(this)) {
			Utils.toast(getString(R.string.no_internet), this);
			return;
		}
		GetBillingPackagesTask task = new GetBillingPackagesTask();
		task.setOnPostExecuteListener(new GetBillingPackagesTask.OnPostExecuteListener() {
			@Override
			public void onFinish(ArrayList<BillingPackage> list) {
				// A null list means the task failed; an empty list is a valid reply that just
				// clears the rows.
				if (list == null) {
					Utils.toast(getString(R.string.unexpected_error), MainActivity.this);
					return;
				}
				if (!list.isEmpty()) { // each package carries the server's balance
					Credit.INSTANCE.setBalance(list.get(0).getBalaceCredit());
					showBalance();
				}
				// Both collections are cleared before refilling, so a repeated load replaces rows
				// instead of adding duplicates.
				packages.clear();
				packagesAdapter.clear();
				for (BillingPackage billingPackage : list) {
					if (Product.findBySku(billingPackage.getCode()) == null) {
						// Skipped in both collections, keeping indexes aligned: for a reply A, X,
						// B with X unknown, row 0 is A and row 1 is B.
						continue; // not a store SKU, so it can't be bought
					}
					packages.add(billingPackage);
					packagesAdapter.add(getString(R.string.credits_package, billingPackage.getAmount(), billingPackage.getPrice()));
				}
				packagesAdapter.notifyDataSetChanged();
			}
		});
		task.execute();
	}

	private void purchase(BillingPackage billingPackage) {
		final String sku = billingPackage.getCode();
		InAppBillingService store = InAppBillingService.getInstance();
		try {
			// Any non-zero store response becomes a failed result and is thrown, so the catch
			// below shows a popup and returns before verification starts.
			IabResult result = new IabResult(store.purchase(sku), getString(R.string.credits_not_paid));
			if (result.isFailure()) {
				throw new IabException(result);
			}
		} catch (IabException e) {
			Utils.errorPopup(e.getMessage(), this);
			return;
		}

		// The token and data are read from the store only after the purchase returned success.
		VerifyPurchaseTask verifyPurchaseTask = new VerifyPurchaseTask(sku, store.getPurchaseToken(), store.getPurchaseData());
		verifyPurchaseTask.setOnPostExecuteListener(new VerifyPurchaseTask.OnPostExecuteListener() {
			@Override
			public void onFinish(InappPurchase result) {
				if (result == null || !result.isOK()) {
					Utils.errorPopup(getString(R.string.credits_not_verified), MainActivity.this);
					return;
				}
				// The server's credit replaces the balance rather than adding to it; on a null or
				// failed result the balance stays unchanged.
				Credit.INSTANCE.setBalance(result.getCredit());
				AppData.getInstance().userProfile.setMadePurchase(true);
				showBalance();
			}
		});
		verifyPurchaseTask.execute();
	}
}
