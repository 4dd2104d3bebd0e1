package com.MIVEVEX.chatapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/**
 * Starts stubs/server in the test JVM and points the app at it through the server setting; lets the main
 * looper and the app's background tasks run until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0, null);
		System.setProperty("nightline.server", server.getBaseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
		RUNNING.clear();
		System.clearProperty("nightline.server");
	}

	/** Runs the main looper, with the background tasks going on, until the condition holds (10 s at most). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	private static final List<ServiceController<? extends Service>> RUNNING = new ArrayList<ServiceController<? extends Service>>();

	/**
	 * The host's part for services: runs each service the app started; an IntentService's work is done on the
	 * calling thread, to its end; another service is destroyed once it has stopped itself.
	 */
	protected static void runServices() throws Exception {
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> service = Robolectric.buildService(type, started).create();
			if (service.get() instanceof IntentService) {
				Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				work.setAccessible(true);
				work.invoke(service.get(), started);
				service.destroy();
			} else {
				RUNNING.add(service.startCommand(0, 1));
			}
		}
		for (Iterator<ServiceController<? extends Service>> it = RUNNING.iterator(); it.hasNext(); ) {
			ServiceController<? extends Service> service = it.next();
			if (shadowOf(service.get()).isStoppedBySelf()) { // one that stopped itself is destroyed
				service.destroy();
				it.remove();
			}
		}
	}

	/** Points the app at a server that answers every request with 200, no body and no Content-Type; stop it after. */
	protected static HttpServer emptyReplies() throws IOException {
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", x -> {
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		empty.start();
		System.setProperty("nightline.server", "http://127.0.0.1:" + empty.getAddress().getPort());
		return empty;
	}

	/** The state a login leaves: the account id and the token in the profile (seed accounts are 1-24, passwords secretN). */
	protected static void signIn(int accountId) {
		AppData.getInstance().userProfile.setStringForKey(UserProfile.ACCOUNTID, Integer.toString(accountId));
		AppData.getInstance().userProfile.setStringForKey(UserProfile.PASSWORD, Utils.md5("secret" + accountId));
	}
}
