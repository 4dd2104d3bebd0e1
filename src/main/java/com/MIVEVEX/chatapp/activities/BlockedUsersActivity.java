/*
 * Shows the accounts the user has blocked in a pull-to-refresh list backed by a static list that
 * GetUserDataTask fills. The first load runs from onCreate with a progress dialog, and pulling
 * down reloads from offset 0. Scrolling to the last item fetches the next page at the current list
 * size and appends it. Each load flags the returned accounts as blocked and refreshes the adapter
 * when done. The getAccountListingsTask field holds the running task and is cleared when it
 * finishes, so paging can tell whether a load is still in flight.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.lists.ListingsArrayAdapter;
import com.MIVEVEX.chatapp.serverUtilities.GetUserDataTask;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetResponse;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class BlockedUsersActivity extends Activity {
	
	/**
	 * Gates the debug log lines in the paging listener.
	 */
	protected static final boolean DEBUG = true;
	private static final String TAG = "BlockedUsersActivity";

	private ListingsActivity activity;

	private PullToRefreshListView blockedList;
	private ListingsArrayAdapter listingsArrayAdapter;
	/**
	 * Static, so the same list is shared by every instance of this activity and survives its
	 * recreation; the tasks write into it and the adapter reads from it.
	 */
	public static final ArrayList<NetResponse.Account> listItems = new ArrayList<NetResponse.Account>();

	private ProgressDialog refreshDialog;
	private GetUserDataTask getAccountListingsTask;
	private ImageLoader imageLoader;

	private String noInternet;

	/**
	 * Every account returned by a refresh or a page is flagged as blocked, because this list
	 * holds only blocked accounts.
	 */
	private final GetUserDataTask.OnPostExecuteListener markBlocked = new GetUserDataTask.OnPostExecuteListener() {
		@Override
		public void onFinish(List<NetResponse.Account> list) {
			if(list != null) {
				for(NetResponse.Account a : list) {
					a.setBlocked(true);
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blocked_users);

		activity = new ListingsActivity();
		noInternet = getResources().getString(R.string.no_internet);

		blockedList = (PullToRefreshListView) findViewById(R.id.blocked_list);
		imageLoader = ((MyApplication) getApplication()).getImageLoader();

		listingsArrayAdapter = new ListingsArrayAdapter(this, R.id.listRowView, listItems, ListingsArrayAdapter.Type.LIST, imageLoader,
				activity);
		// Long-pressing a row opens the block menu instead of the default action.
		listingsArrayAdapter.setLongClickToOpenBlockMenu(true);

		TextView emptyView = (TextView) findViewById(R.id.blocked_list_empty);
		blockedList.setEmptyView(emptyView);
		blockedList.setAdapter(listingsArrayAdapter);

		blockedList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// Stamps the pull-to-refresh header with the current date and time in abbreviated
				// form.
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Posted to the list's message queue so the reload starts after the refresh
				// callback has returned.
				blockedList.post(refreshListRunnable());
			}
		});

		/**
		 * scrolling to bottom of list event
		 */
		blockedList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (DEBUG) {
					Log.d(TAG, "blockedList onLastItemVisible()");
				}
				if (Utils.isOnline(BlockedUsersActivity.this)) {

					// A task left in this field means a load is still running, so the page request
					// is skipped; its post-execute runnable sets the field back to null.
					if (getAccountListingsTask == null) {
						if (DEBUG) {
							Log.d(TAG,
									"blockedList getAccountListingsTask: no other instance detected, running the async task");
						}

						getAccountListingsTask = new GetUserDataTask(NetResponse.GetUserDataType.BLOCKED, listItems);

						getAccountListingsTask.setPostExecuteRunnable(new Runnable() {
							@Override
							public void run() {
								getAccountListingsTask = null;
								blockedList.onRefreshComplete();
								listingsArrayAdapter.notifyDataSetChanged();
							}
						});
						getAccountListingsTask.setOnPostExecuteListener(markBlocked);
						// Keeps the current entries so the page is appended; the offset is the
						// count already held, so 20 loaded accounts request the page starting at
						// 20.
						getAccountListingsTask.setClearListItem(false);
						getAccountListingsTask.execute(listItems.size());
					} else {
						if (DEBUG) {
							Log.d(TAG,
									"blockedList getAccountListingsTask: another instance is running so aborting");
						}
					}
				} else {
					Utils.toast(noInternet, BlockedUsersActivity.this);
				}
			}
		});

		// Run directly rather than posted, with the progress dialog, so the first load starts
		// during onCreate.
		Runnable firstRunnable = refreshListRunnable(true);
		firstRunnable.run();

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			onBackPressed();
			return true;
		}
		default: {
			return super.onOptionsItemSelected(item);
		}
		}
	}

	public Runnable refreshListRunnable() {
		return refreshListRunnable(false);
	}

	public Runnable refreshListRunnable(final boolean showProgressBar) {
		final Runnable refreshListRunnable = new Runnable() {
			@Override
			public void run() {
				if (Utils.isOnline(BlockedUsersActivity.this)) {
					// Replaces any task held in the field and leaves the task's clear-list setting
					// at its default.
					getAccountListingsTask = new GetUserDataTask(NetResponse.GetUserDataType.BLOCKED, listItems);

					getAccountListingsTask.setPreExecuteRunnable(new Runnable() {
						@Override
						public void run() {
							// Only the first load from onCreate shows the dialog; pull-to-refresh
							// relies on the list's own header animation.
							if (showProgressBar) {
								refreshDialog = new ProgressDialog(BlockedUsersActivity.this);
								refreshDialog.setMessage("Loading...");
								refreshDialog.setCancelable(true);
								refreshDialog.setTitle("");
								try {
									refreshDialog.show();
								} catch (Exception e) {
								}
							}
						}
					});

					getAccountListingsTask.setPostExecuteRunnable(new Runnable() {
						@Override
						public void run() {
							// Ends the pull animation and frees the task slot so paging can run
							// again; the progress dialog, if shown, is then dismissed and dropped.
							listingsArrayAdapter.notifyDataSetChanged();
							blockedList.onRefreshComplete();
							getAccountListingsTask = null;
							if (showProgressBar && refreshDialog != null && refreshDialog.isShowing()) {
								try {
									refreshDialog.dismiss();
								} catch (Exception e) {
									Log.e(TAG, "exception", e);
								}
								refreshDialog = null;
							}
						}
					});

					getAccountListingsTask.setOnPostExecuteListener(markBlocked);

					try {
						// Offset 0 requests the list from its start.
						getAccountListingsTask.execute(0);
					} catch (Exception e) {
						Utils.toast(noInternet, BlockedUsersActivity.this);
						blockedList.onRefreshComplete();
					}
				} else {
					Utils.toast(noInternet, BlockedUsersActivity.this);
					blockedList.onRefreshComplete();
				}
			}
		};

		return refreshListRunnable;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the slide-right animation to this activity's close, for both the back key and
		// the action bar up button, which routes here.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
