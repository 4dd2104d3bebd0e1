/*
 * Wraps one Apache HttpClient in a single enum instance that sends GET, POST, PUT and DELETE calls
 * to a web service. It hands the JSON replies back as raw strings, org.json objects or Gson-mapped
 * response classes. Most request methods join a prefix and a path, pass the URL through serverUrl
 * so a system property can redirect the host, and attach a User-Agent, the profile's password()
 * value as X-Access-Token and a device id as X-Device-UID. Each request then runs through the one
 * shared client from getThreadSafeClient, and its body is read by convertStreamToString before
 * parsing. The typed variants copy the HTTP status line onto the parsed object. Because
 * getThreadSafeClient copies the current userAgent into the client it caches, setUserAgent should
 * run before the first request; the static debug flags set by setDebugLevel decide what gets
 * logged.
 */
package com.MIVEVEX.nl.services;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.billing.InappPurchase;
import com.MIVEVEX.chatapp.netResponse.BillingPackage;
import com.MIVEVEX.chatapp.netResponse.ForgotPassword;
import com.MIVEVEX.chatapp.netResponse.Info;
import com.MIVEVEX.chatapp.netResponse.LiveConnectionResponse;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An enum with one constant acts as the process-wide singleton; the JVM creates INSTANCE exactly
 * once when the enum is initialized, so creating it needs no locking.
 */
public enum NetConnection {

	INSTANCE;

	private static final String TAG = "NetConnection";

	/**
	 * Header names shared by every request that authenticates; the token header carries
	 * userProfile.password() and the device header carries Utils.getDeviceID().
	 */
	public static final String X_ACCESS_TOKEN = "X-Access-Token";
	public static final String X_DEVICE_UID = "X-Device-UID";

	/**
	 * Built lazily by getThreadSafeClient and reused by every request. Being static, it is
	 * independent of the enum's instance fields, and once built it keeps the user agent that was
	 * current at that moment.
	 */
	private static DefaultHttpClient client;
	/**
	 * Prefix that default-host methods join to a service path; both host constants hold the same
	 * value, so the https helpers reach the same host as the others.
	 */
	private static final String web_service_host = "https://api.service.example";
	private static final String web_service_host_ssl = "https://api.service.example";
	/**
	 * debugPostParams controls dumping outgoing bodies and headers, and debug controls logging raw
	 * and parsed replies; both start on until setDebugLevel changes them.
	 */
	private static boolean debugPostParams = true;
	private static boolean debug = true;

	private volatile String token;

	// weak reference to the app context
	private WeakReference<Context> weakContext;

	/**
	 * Volatile so a value stored by setUuid on one thread is visible to readers on other threads.
	 */
	private volatile String uuid = null;
	/**
	 * Defaults to 4 MiB, 1024 * 1024 * 4 = 4,194,304 bytes; setCacheSize replaces it with any int,
	 * with no range check.
	 */
	private volatile int cache_size = 1024 * 1024 * 4;
	/**
	 * Starts as an empty string, is filled by setUserAgent, and is read by each request that sets
	 * its own User-Agent header and by getThreadSafeClient.
	 */
	public String userAgent;

	/**
	 * The server setting: the system property "nightline.server" (e.g. http://127.0.0.1:8080), when set,
	 * replaces the scheme and host of every request; without it the hosts stay as written.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("nightline.server");
		return server == null || url == null ? url : url.replaceFirst("^https?://[^/]+", server);
	}

	public static NetConnection getInstance() {
		return INSTANCE;
	};
	
	/**
	 * Runs once when INSTANCE is created, so userAgent is an empty string rather than null before
	 * setUserAgent is called.
	 */
	private NetConnection() {
		userAgent = "";
	}

	/**
	 * Maps the profile's debugLevel string onto the two flags: "0" turns both off, "1" logs
	 * request parameters only, "2" logs replies only and "3" logs both. Any other value leaves
	 * both flags as they were. The local variable debug shadows the static field, which is why the
	 * field is written through NetConnection.debug.
	 */
	public static void setDebugLevel(){
		String debug = AppData.getInstance().userProfile.debugLevel();
		if (debug.equals("0")) {
			debugPostParams = false;
			NetConnection.debug = false;
		} else if (debug.equals("1")) {
			debugPostParams = true;
			NetConnection.debug = false;
		} else if (debug.equals("2")) {
			debugPostParams = false;
			NetConnection.debug = true;
		} else if (debug.equals("3")) {
			debugPostParams = true;
			NetConnection.debug = true;
		}
	}
	
	/**
	 * Each lookup (app version name, device name, OS release, locale) falls back to "N/A" when it
	 * throws, so a partial failure still yields a full agent string. The values are formatted in
	 * that order into the R.string.user_agent template.
	 */
	public void setUserAgent(Context ctx) {
		// get the app version
		String myVersion = "N/A";
		try {
			myVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// get the device Model
		String deviceModel = getDeviceName();

		// get the Android OS version
		String osVersion = "N/A";
		try {
			osVersion = android.os.Build.VERSION.RELEASE;
		} catch (Exception e) {
		}

		// get the locale
		String location = "N/A";
		try {
			location = ctx.getResources().getConfiguration().locale.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// update the useragent
		userAgent = String.format(ctx.getString(R.string.user_agent), myVersion, deviceModel, osVersion, location);
		INSTANCE.userAgent = userAgent;
		Log.d(TAG, "setUserAgent SUCCESS, INSTANCE.userAgent: " + INSTANCE.userAgent);
	}

	/**
	 * Avoids repeating the maker when the model already starts with it. Manufacturer "samsung"
	 * with model "SM-G960F" gives "Samsung SM-G960F", while "Google" with "Google Pixel" gives
	 * "Google Pixel". The prefix check is case-sensitive, and any exception yields "N/A".
	 */
	public String getDeviceName() {
		try {
			String manufacturer = android.os.Build.MANUFACTURER;
			String model = android.os.Build.MODEL;
			if (model.startsWith(manufacturer)) {
				return capitalize(model);
			} else {
				return capitalize(manufacturer) + " " + model;
			}
		} catch (Exception e) {
			return "N/A";
		}
	}

	/**
	 * Uppercases only the first character and leaves the rest as is, so "pixel 5" becomes "Pixel
	 * 5". A string that already starts uppercase is returned unchanged, and null or empty input
	 * gives an empty string.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Holds the context weakly so this long-lived singleton does not stop it from being garbage
	 * collected.
	 */
	public void setContext(Context context) {
		INSTANCE.weakContext = new WeakReference<Context>(context);
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getToken() {
		return token;
	}

	public void setCacheSize(int size) {
		cache_size = size;
	}

	public int getCacheSize() {
		return cache_size;
	}

	/**
	 * Common GET path used by getX, getXInfo, getBillingPackages, getUserProfile and the get
	 * overloads. It returns the raw response without reading the body. Unlike the POST, PUT and
	 * DELETE helpers, it adds X-Device-UID even when the id is empty. Failures are logged and
	 * rethrown, so each caller decides whether to propagate or swallow them.
	 */
	public HttpResponse httpGetResponseThreadSafe(String url) throws IOException {
		HttpResponse response = null;
		UserProfile userProfile = AppData.getInstance().userProfile;
		HttpGet httpGet = new HttpGet(serverUrl(url));
		String deviceId = Utils.getDeviceID();
		HttpClient httpClient = getThreadSafeClient();
		// A header set on the request itself takes precedence over the agent cached in the
		// client's params.
		httpGet.setHeader( "User-Agent", INSTANCE.userAgent );
		httpGet.addHeader(X_ACCESS_TOKEN, userProfile.password());
		httpGet.addHeader(X_DEVICE_UID, deviceId);
		httpGet.addHeader("Content-Type", "application/json");		

		try {
			response = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			Log.e(TAG, "Exception", e);
			throw e;
		} catch (IOException e) {
			Log.e(TAG, "Exception", e);
			throw e;
		} 
		return response;
	}

	/**
	 * Builds the shared client on first use and returns the cached one after that. It uses
	 * HTTP/1.1 with UTF-8 content and a ThreadSafeClientConnManager so that concurrent requests
	 * can share one client. Plain sockets go to port 80 and MySSLSocketFactory handles port 443.
	 */
	public static DefaultHttpClient getThreadSafeClient() {

		if (client != null)
			return client;

		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates an empty keystore. It only satisfies the
			// superclass constructor, because MySSLSocketFactory makes its sockets from its own
			// SSLContext.
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			// Browser-compatible matching lets a wildcard certificate name cover a host at any
			// subdomain depth. MySSLSocketFactory.createSocket runs this verifier itself on
			// layered sockets.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpProtocolParams.setUserAgent(params, INSTANCE.userAgent);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// The thread-safe manager pools connections per route, which is what lets the single
			// static client serve several threads at once.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			client = new DefaultHttpClient(ccm, params);

			return client;
		} catch (Exception e) {
			// fall back to the default client's scheme registry
			client = new DefaultHttpClient();
			ClientConnectionManager ccm = client.getConnectionManager();
			HttpParams params = client.getParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpProtocolParams.setUserAgent(params, INSTANCE.userAgent);
			client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, ccm.getSchemeRegistry()), params);
			return client;
		}
	}

	/**
	 * GET on web_service_host plus the path, with the body mapped onto Response by Gson and the
	 * HTTP status line copied onto it. Network errors reach the caller. An empty body makes Gson
	 * return null, and in that case null is returned without a status.
	 */
	public Response getX(String servicePath) throws IOException, UnknownHostException {
		HttpResponse httpResponse = null;
		InputStream eis = null;
		Response resp = null;
		String url = NetConnection.web_service_host + servicePath;
		Log.i(TAG, String.format("[%s] starting getX", url));
		httpResponse = httpGetResponseThreadSafe(url);
		// BufferedHttpEntity reads a non-repeatable body fully into memory. That is why
		// consumeContent can release the connection first and getContent can still return the
		// bytes afterwards.
		HttpEntity entity = new BufferedHttpEntity(httpResponse.getEntity());
		entity.consumeContent();
		eis = entity.getContent();
		String jsonResultString = convertStreamToString(eis);
		if (debug) {
			Log.i(TAG, String.format("[%s] getX raw: %s", url, jsonResultString));
		}
		Gson gs = new Gson();
		resp = gs.fromJson(jsonResultString, Response.class);
		eis.close();

		if (resp != null && httpResponse != null) {
			resp.setHttpStatus(httpResponse.getStatusLine());
			if (debug) {
				Log.i(TAG, String.format("[%s] getX response: %s", url, resp.toString()));
			}
		}
		return resp;
	}
	

	/**
	 * GET /billing/packages, with the reply parsed as a JSON array of BillingPackage. Unlike getX,
	 * network failures are printed and swallowed, so a failed request returns the empty list
	 * created up front.
	 */
	public ArrayList<BillingPackage> getBillingPackages() {
		HttpResponse httpResponse = null;
		InputStream eis = null;
		ArrayList<BillingPackage> resp = new ArrayList<BillingPackage>();
		String url = NetConnection.web_service_host + "/billing/packages";
		Log.i(TAG, String.format("[%s] starting getX", url));
		try {
			httpResponse = httpGetResponseThreadSafe(url);
			HttpEntity entity = new BufferedHttpEntity(httpResponse.getEntity());
			entity.consumeContent();
			eis = entity.getContent();
			String jsonResultString = convertStreamToString(eis);
			if (debug) {
				Log.i(TAG, String.format("[%s] getX raw: %s", url, jsonResultString));
			}
			Gson gs = new Gson();
			// The anonymous TypeToken subclass captures ArrayList<BillingPackage> with its element
			// type, which a plain class literal cannot carry, so Gson builds BillingPackage
			// objects rather than maps.
			Type billingPkgCollectionType = new TypeToken<ArrayList<BillingPackage>>(){}.getType();
			resp = gs.fromJson(jsonResultString, billingPkgCollectionType);
			eis.close();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		if (debug) {
			Log.i(TAG, String.format("[%s] getX response: %s", url, resp.toString()));
		}

		return resp;
	}

	/**
	 * Same flow as getX, but the body is mapped onto Info; only the target class and the log
	 * labels differ.
	 */
	public Info getXInfo(String servicePath) throws IOException, UnknownHostException {
		HttpResponse httpResponse = null;
		InputStream eis = null;
		Info resp = null;
		String url = NetConnection.web_service_host + servicePath;
		Log.i(TAG, String.format("[%s] starting getXInfo", url));
		httpResponse = httpGetResponseThreadSafe(url);
		HttpEntity entity = new BufferedHttpEntity(httpResponse.getEntity());
		entity.consumeContent();
		eis = entity.getContent();
		String jsonResultString = convertStreamToString(eis);
		if (debug) {
			Log.i(TAG, String.format("[%s] getXInfo raw: %s", url, jsonResultString));
		}
		Gson gs = new Gson();
		resp = gs.fromJson(jsonResultString, Info.class);
		eis.close();

		if (resp != null && httpResponse != null) {
			resp.setHttpStatus(httpResponse.getStatusLine());
			if (debug) {
				Log.i(TAG, String.format("[%s] getXInfo response: %s", url, resp.toString()));
			}
		}
		return resp;
	}

	/**
	 * Overload without query parameters; it delegates with null params, so the URL is just prefix
	 * plus path.
	 */
	public String get(String servicePath, String servicePrefix) throws IOException, UnknownHostException {
		return get(servicePath, null, servicePrefix);
	}
	
	/**
	 * Returns the body as unparsed text and lets network errors propagate. Parameters are
	 * URL-encoded as UTF-8 after a '?': for example [("page","2"),("q","a b")] gives
	 * path?page=2&q=a+b.
	 */
	public String get(String servicePath, List<NameValuePair> params, String servicePrefix) throws IOException, UnknownHostException {
		HttpResponse httpResponse = null;

		String fullUrl = servicePrefix + servicePath;
		if (params != null) {
			String paramsStr = URLEncodedUtils.format(params, "utf-8");
			fullUrl += "?" + paramsStr;
		}
		Log.i(TAG, String.format("[%s] starting get", fullUrl));

		httpResponse = httpGetResponseThreadSafe(fullUrl);


		HttpEntity entity = new BufferedHttpEntity(httpResponse.getEntity());

		entity.consumeContent();
		InputStream eis = entity.getContent();

		// convertStreamToString adds "\n" after every line, so any non-empty result ends with a
		// newline.
		String resp = convertStreamToString(eis);
		if (debug) {
			Log.i(TAG, String.format("[%s] get raw: %s", fullUrl, resp));
		}
		eis.close();

		return resp;
	}

	/**
	 * Takes a complete URL rather than a path; serverUrl still rewrites it inside
	 * httpGetResponseThreadSafe. The result is null when the request, read or JSON parse fails,
	 * because those exceptions are logged here instead of thrown.
	 */
	public JSONObject get(String url) {
		JSONObject jsonObject = null;
		HttpResponse response = null;
		HttpEntity entity = null;

		InputStream eis = null;

		try {

			response = httpGetResponseThreadSafe(url);

			entity = new BufferedHttpEntity(response.getEntity());
			entity.consumeContent();
			eis = entity.getContent();

			String jsonResult = convertStreamToString(eis);

			eis.close();
			jsonObject = (JSONObject) new JSONTokener(jsonResult).nextValue();

		} catch (ClientProtocolException e) {
			Log.e(TAG, "Exception", e);
		} catch (IOException e) {
			Log.e(TAG, "Exception", e);
		} catch (JSONException e) {
			Log.e(TAG, "Exception", e);
		} catch (NullPointerException e) {
			Log.e(TAG, "Exception", e);
		}

		return jsonObject;

	}
	   
	/**
	 * Posts a multipart body to prefix plus path and returns the reply as raw text. It returns
	 * null when execution or reading throws, because those exceptions are caught and logged. The
	 * token header is set before the device header, which is added only when the id is non-empty.
	 */
	public String post(String servicePath, MultipartEntity multipartEntity, String servicePrefix) throws SocketException, UnknownHostException {
		HttpEntity entity = null;
		InputStream is = null;
		String jsonResultString = null;
		UserProfile userProfile = AppData.getInstance().userProfile;

		Log.i(TAG, "post: " + servicePath);
		try {
			HttpPost httpPost = null;

			httpPost = new HttpPost(serverUrl(servicePrefix + servicePath));

			String deviceId = Utils.getDeviceID();

			httpPost.setHeader(X_ACCESS_TOKEN, userProfile.password());
			if (!TextUtils.isEmpty(deviceId)) {
				httpPost.addHeader(X_DEVICE_UID, deviceId);
			}

			httpPost.setEntity(multipartEntity);

			// The agent goes into the request's own params instead of a header; request params
			// override the client defaults for this one call.
			httpPost.getParams().setParameter(CoreProtocolPNames.USER_AGENT, INSTANCE.userAgent);

			HttpClient httpClient = getThreadSafeClient();
			entity = httpClient.execute(httpPost).getEntity();

			// Serializes the whole multipart entity again into memory only to log it, after the
			// request has already been executed.
			if (debugPostParams) {
				Log.d(TAG, "post url: " + servicePrefix + servicePath);
				Log.d(TAG, "multipartEntity size: " + multipartEntity.getContentLength());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				multipartEntity.writeTo(out);
				String entityContentAsString = out.toString();
				Log.d(TAG, "multipartEntity content: " + entityContentAsString);
			}

			// The inner finally closes the stream and the outer one consumes the entity. This
			// releases the pooled connection even when reading throws, and each cleanup failure is
			// logged without losing jsonResultString.
			try {
				is = entity.getContent();
				try {
					jsonResultString = convertStreamToString(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG, "post: Exception closing instream", e);
					}
				}
			} finally {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					Log.e(TAG, "post: Exception consuming entity", e);
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "post: ClientProtocolException (url,Response,status)=(" + servicePath + "," + jsonResultString + ",null)", e);

		} catch (IOException e) {
			Log.e(TAG, "post: IOException (url,Response,status)=(" + servicePath + "," + jsonResultString + ",null)", e);
		} catch (NullPointerException e) {
			Log.e(TAG, "post: NullPointerException (url,Response,status)=(" + servicePath + "," + jsonResultString + ",null)", e);
		}
		if (debug) {
			Log.d(TAG, "jsonResultString: " + jsonResultString);
		}

		return jsonResultString;
	}

	/**
	 * Posts to the default host and parses the text as a JSON array. A null reply stays null,
	 * while a reply that is not an array throws JSONException to the caller.
	 */
	public JSONArray post(String servicePath, MultipartEntity multipartEntity) throws JSONException, SocketException, UnknownHostException {
		JSONArray jsonArray = null;
		String jsonResultString = post(servicePath, multipartEntity, NetConnection.web_service_host);

		if (jsonResultString != null) {
			jsonArray = new JSONArray(jsonResultString);
		}
		return jsonArray;
	}

	/**
	 * Delegates to postX with the https host constant, which holds the same value as the default
	 * host.
	 */
	public Response postHttps(String servicePath, MultipartEntity multipartEntity) throws JSONException, SocketException, UnknownHostException {
		return postX(servicePath, multipartEntity, NetConnection.web_service_host_ssl);
	}
	  
	/**
	 * Delegates to the three-argument putX with the https host constant, so params are sent as a
	 * form body.
	 */
	public Response putHttps(String servicePath, List<NameValuePair> params) throws JSONException, SocketException, UnknownHostException {
		  return putX(servicePath, params, NetConnection.web_service_host_ssl);
  }

	/**
	 * execute a DELETE method, return the resp of the call
	 * @param servicePath the service path, appended to the host
	 * @param params optional query parameters
	 * @return the resp of the call
	 */
	public Response deleteX(String servicePath, List<NameValuePair> params) {
		HttpResponse httpResponse = null;
		Response resp = null;
		UserProfile userProfile = AppData.getInstance().userProfile;
		String deviceId = Utils.getDeviceID();
		String url = "";

		try {
			// Null params add no query string; otherwise, for example, [("id","7")] appends ?id=7.
			String paramsStr = (params == null) ? "" : "?" + URLEncodedUtils.format(params, "utf-8");
			url = NetConnection.web_service_host + servicePath + paramsStr;
			Log.e(TAG, String.format("[%s] starting deleteX", url));
			HttpDelete httpDelete = new HttpDelete(serverUrl(url));
			httpDelete.setHeader("User-Agent", INSTANCE.userAgent);
			httpDelete.addHeader(X_ACCESS_TOKEN, userProfile.password());
			if (!TextUtils.isEmpty(deviceId)) {
				httpDelete.addHeader(X_DEVICE_UID, deviceId);
			}
			httpDelete.addHeader("Content-Type", "application/json");
			HttpClient httpClient = getThreadSafeClient();
			httpResponse = httpClient.execute(httpDelete);
			// Reads the entity directly without buffering. A response with no entity leaves
			// getEntity null, and the NullPointerException handler turns that into a null result.
			InputStream eis = httpResponse.getEntity().getContent();
			String jsonResultString = convertStreamToString(eis);
			if (debug) {
				Log.e(TAG, String.format("[%s] deleteX output raw: %s", url, jsonResultString));
			}
			Gson gs = new Gson();
			resp = gs.fromJson(jsonResultString, Response.class);
			eis.close();
		} catch (ClientProtocolException e) {
			Log.e(TAG, "deleteX Exception", e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "deleteX Exception", e);
			e.printStackTrace();
		} catch (NullPointerException e) {
			Log.e(TAG, "deleteX Exception", e);
			e.printStackTrace();
		}

		// The status line is attached only when Gson produced an object, so a null result carries
		// no status at all.
		if (resp != null && httpResponse != null) {
			resp.setHttpStatus(httpResponse.getStatusLine());
			if (debug) {
				Log.e(TAG, String.format("[%s] deleteX response: %s", url, resp.toString()));
			}
		}
		return resp;
	}

	/**
	 * Plain DELETE to the default host with only a JSON content type: no token, device id or
	 * explicit agent header, just whatever agent the shared client was built with. Returns the
	 * body as a JSONObject, or null after a logged failure.
	 */
	public JSONObject delete(String servicePath) {
		JSONObject jsonObject = null;
		HttpResponse response = null;
		HttpEntity entity = null;

		InputStream eis = null;

		try {
			HttpDelete deleteRequest = new HttpDelete(serverUrl(web_service_host + servicePath));
			deleteRequest.addHeader("Content-type", "application/json");
			HttpClient httpClient = getThreadSafeClient();
			response = httpClient.execute(deleteRequest);

			entity = response.getEntity();
			eis = entity.getContent();

			String jsonResult = convertStreamToString(eis);

			eis.close();
			jsonObject = (JSONObject) new JSONTokener(jsonResult).nextValue();

		} catch (ClientProtocolException e) {
			Log.e(TAG, "Exception", e);
		} catch (IOException e) {
			Log.e(TAG, "Exception", e);
		} catch (JSONException e) {
			Log.e(TAG, "Exception", e);
		} catch (NullPointerException e) {
			Log.e(TAG, "Exception", e);
		}

		return jsonObject;
	};
	
	
	/**
	 * Sends product_id, token and purchase as three text parts to /billing/verify_android and maps
	 * the reply onto InappPurchase. The token parameter shadows the field of the same name and
	 * goes in the form body, not a header. The status line is copied with setStatusLine, not
	 * setHttpStatus.
	 */
	public InappPurchase postVerifyPurchase(String product_id, String token, String purchase) {
		HttpResponse httpResponse = null;
		InappPurchase resp = null;
		String url = NetConnection.web_service_host + "/billing/verify_android";
		UserProfile userProfile = AppData.getInstance().userProfile;
		Gson gs = new Gson();
		String deviceId = Utils.getDeviceID();
		// The entity is created before the try so its parts can be added inside it, where an
		// encoding failure from StringBody is caught with the other IOExceptions.
		MultipartEntity multipartEntity = new MultipartEntity();
		Log.d(TAG, String.format("[%s] starting postX", url));
		String jsonResultString = null;

		try {
			HttpPost httpPost = null;
			httpPost = new HttpPost(serverUrl(url));

			multipartEntity.addPart("product_id", new StringBody(product_id));
			multipartEntity.addPart("token", new StringBody(token));
			multipartEntity.addPart("purchase", new StringBody(purchase));			

			httpPost.setEntity(multipartEntity);

			httpPost.setHeader("User-Agent", INSTANCE.userAgent);
			httpPost.addHeader(X_ACCESS_TOKEN, userProfile.password());
			if (!TextUtils.isEmpty(deviceId)) {
				httpPost.addHeader(X_DEVICE_UID, deviceId);
			}

			HttpClient httpClient = getThreadSafeClient();
			httpResponse = httpClient.execute(httpPost);
			HttpEntity entity = httpResponse.getEntity();

			if (debugPostParams) {
				Log.d(TAG, String.format("[%s] postX multipartEntity size: %d", url, multipartEntity.getContentLength()));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				multipartEntity.writeTo(out);
				String entityContentAsString = out.toString();
				Log.d(TAG, String.format("[%s] postX multipartEntity content: %s", url, entityContentAsString));
			}

			try {
				InputStream is = entity.getContent();
				try {
					jsonResultString = convertStreamToString(is);
					if (debug) {
						Log.d(TAG, String.format("[%s] postX raw: %s", url, jsonResultString));
					}
					resp = gs.fromJson(jsonResultString, InappPurchase.class);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG, "post: Exception closing instream", e);
					}
				}
			} finally {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					Log.e(TAG, "post: Exception consuming entity", e);
				}
			}

		} catch (ClientProtocolException e) {
			Log.e(TAG, "post: ClientProtocolException (url,Response,status)=(" + url + "," + jsonResultString + ",null)", e);

		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "post: IOException (url,Response,status)=(" + url + "," + jsonResultString + ",null)", e);
		} catch (NullPointerException e) {
			Log.e(TAG, "post: NullPointerException (url,Response,status)=(" + url + "," + jsonResultString + ",null)", e);
		}

		if (httpResponse != null && resp != null) {
			resp.setStatusLine(httpResponse.getStatusLine());
			if (debug) {
				Log.d(TAG, String.format("[%s] postX response: %s", url, resp.toString()));
			}
		}

		return resp;
	}


	  /**
	   * Main typed POST: it sends the multipart entity with agent, token and optional device
	   * headers to prefix plus path, maps the reply onto Response and attaches the status line.
	   * Any failure during execution or reading is logged and yields null, so callers must check
	   * for null.
	   */
	  public Response postX(String servicePath, MultipartEntity multipartEntity, String servicePrefix) throws SocketException,
		UnknownHostException {
	    HttpResponse httpResponse = null;
	    Response resp = null;
	    UserProfile userProfile = AppData.getInstance().userProfile;
	    Gson gs = new Gson();
	    String deviceId = Utils.getDeviceID();
	    String url = servicePrefix + servicePath;
	    Log.d(TAG, String.format("[%s] starting postX", url));
	    String jsonResultString = null;
	    
	    try {
	      HttpPost httpPost = null;
	      httpPost = new HttpPost(serverUrl(url));
	      httpPost.setEntity(multipartEntity);
	      
	      httpPost.setHeader("User-Agent", INSTANCE.userAgent);
	      httpPost.addHeader(X_ACCESS_TOKEN, userProfile.password());
	      if (!TextUtils.isEmpty(deviceId)) {
	        httpPost.addHeader(X_DEVICE_UID, deviceId);
	      }
	      
	      HttpClient httpClient = getThreadSafeClient();
	      httpResponse = httpClient.execute(httpPost);
	      HttpEntity entity = httpResponse.getEntity();
	      
	      // The body is logged only after execute returns, so this logging does not delay or
	      // change what was sent.
	      if (debugPostParams) {
	        Log.d(TAG, String.format("[%s] postX multipartEntity size: %d", url, multipartEntity.getContentLength()));
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        multipartEntity.writeTo(out);
	        String entityContentAsString = out.toString();
	        Log.d(TAG, String.format("[%s] postX multipartEntity content: %s", url, entityContentAsString));
	      }
	      
	      // Nesting the finally blocks this way releases the connection even if Gson throws while
	      // parsing; that exception still reaches the caller after cleanup.
	      try {
	        InputStream is = entity.getContent();
	        try {
	          jsonResultString = convertStreamToString(is);
	          if (debug) {
	            Log.d(TAG, String.format("[%s] postX raw: %s", url, jsonResultString));
	          }
	          resp = gs.fromJson(jsonResultString, Response.class);
	        } finally {
	          try {
	            is.close();
	          } catch (IOException e) {
	            Log.e(TAG, "post: Exception closing instream", e);
	          }
	        }
	      } finally {
	        try {
	          entity.consumeContent();
	        } catch (IOException e) {
	          Log.e(TAG, "post: Exception consuming entity", e);
	        }
	      }
	    } catch (ClientProtocolException e) {
	      Log.e(TAG, "post: ClientProtocolException (url,Response,status)=(" + url + "," + jsonResultString + ",null)", e);
	      
	    } catch (IOException e) {
	      e.printStackTrace();
	      Log.e(TAG, "post: IOException (url,Response,status)=(" + url + "," + jsonResultString + ",null)", e);
	    } catch (NullPointerException e) {
	      Log.e(TAG, "post: NullPointerException (url,Response,status)=(" + url + "," + jsonResultString + ",null)", e);
	    }
	    
	    if (httpResponse != null && resp != null) {
	      resp.setHttpStatus(httpResponse.getStatusLine());
	      if (debug) {
	    	  Log.d(TAG, String.format("[%s] postX response: %s", url, resp.toString()));
	      }
	    }
	    
	    return resp;
	  }
	  
	  /**
	   * Same flow as postX, but the body is mapped onto ForgotPassword. Here the device header is
	   * added before the token header, which changes only header order. The error logs show
	   * servicePath rather than the full URL.
	   */
	  public ForgotPassword postXForgotPassword(String servicePath, MultipartEntity multipartEntity, String servicePrefix) throws SocketException,
		UnknownHostException {
	    HttpResponse httpResponse = null;
	    ForgotPassword resp = null;
	    UserProfile userProfile = AppData.getInstance().userProfile;
	    Gson gs = new Gson();
	    String deviceId = Utils.getDeviceID();
	    String fullUrl = servicePrefix + servicePath;
	    Log.i(TAG, "POSTX: " + fullUrl);
	    String jsonResultString = null;
	    
	    try {
	      HttpPost httpPost = null;
	      httpPost = new HttpPost(serverUrl(fullUrl));
	      httpPost.setEntity(multipartEntity);
	      
	      httpPost.setHeader("User-Agent", INSTANCE.userAgent);
	      if (!TextUtils.isEmpty(deviceId)) {
	        httpPost.addHeader(X_DEVICE_UID, deviceId);
	      }
	      
	      httpPost.addHeader(X_ACCESS_TOKEN, userProfile.password());
	      
	      HttpClient httpClient = getThreadSafeClient();
	      httpResponse = httpClient.execute(httpPost);
	      HttpEntity entity = httpResponse.getEntity();
	      
	      if (debugPostParams) {
	        Log.d(TAG, "[" + fullUrl + "] postX multipartEntity size: " + multipartEntity.getContentLength());
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        multipartEntity.writeTo(out);
	        String entityContentAsString = out.toString();
	        Log.d(TAG, "[" + fullUrl + "] postX multipartEntity content: " + entityContentAsString);
	      }
	      
	      try {
	        InputStream is = entity.getContent();
	        try {
	          jsonResultString = convertStreamToString(is);
	          if (debug) {
	            Log.d(TAG, "[" + fullUrl + "] postX raw: " + jsonResultString);
	          }
	          resp = gs.fromJson(jsonResultString, ForgotPassword.class);
	        } finally {
	          try {
	            is.close();
	          } catch (IOException e) {
	            Log.e(TAG, "[" + fullUrl + "] post: Exception closing instream", e);
	          }
	        }
	      } finally {
	        try {
	          entity.consumeContent();
	        } catch (IOException e) {
	          Log.e(TAG, "[" + fullUrl + "] post: Exception consuming entity", e);
	        }
	      }
	    } catch (ClientProtocolException e) {
	      Log.e(TAG, "post: ClientProtocolException (url,Response,status)=(" + servicePath + "," + jsonResultString + ",null)", e);
	      
	    } catch (IOException e) {
	      e.printStackTrace();
	      Log.e(TAG, "post: IOException (url,Response,status)=(" + servicePath + "," + jsonResultString + ",null)", e);
	    } catch (NullPointerException e) {
	      Log.e(TAG, "post: NullPointerException (url,Response,status)=(" + servicePath + "," + jsonResultString + ",null)", e);
	    }
	    
	    if (httpResponse != null && resp != null) {
	      resp.setHttpStatus(httpResponse.getStatusLine());
	      if (debug) {
	        Log.d(TAG, "[" + fullUrl + "] postX response: " + resp.toString());
	      }
	    }
	    
	    return resp;
	  }

	  /**
	   * Same flow as postX, but the reply is mapped onto LiveConnectionResponse. The body dump
	   * also logs the full URL before it.
	   */
	  public LiveConnectionResponse postXLiveConnection(String servicePath, MultipartEntity multipartEntity, String servicePrefix)
		throws SocketException, UnknownHostException {
		HttpResponse httpResponse = null;
		LiveConnectionResponse resp = null;
		UserProfile userProfile = AppData.getInstance().userProfile;
		Gson gs = new Gson();
		String deviceId = Utils.getDeviceID();
		Log.i(TAG, "postX: " + servicePrefix + servicePath);
		String jsonResultString = null;

		try {
			HttpPost httpPost = null;

			httpPost = new HttpPost(serverUrl(servicePrefix + servicePath));

			httpPost.setEntity(multipartEntity);

			httpPost.setHeader("User-Agent", INSTANCE.userAgent);
			if (!TextUtils.isEmpty(deviceId)) {
				httpPost.addHeader(X_DEVICE_UID, deviceId);
			}

			httpPost.addHeader(X_ACCESS_TOKEN, userProfile.password());

			HttpClient httpClient = getThreadSafeClient();
			httpResponse = httpClient.execute(httpPost);
			HttpEntity entity = httpResponse.getEntity();

			if (debugPostParams) {
				Log.d(TAG, "postX url: " + servicePrefix + servicePath);
				Log.d(TAG, "postX multipartEntity size: " + multipartEntity.getContentLength());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				multipartEntity.writeTo(out);
				String entityContentAsString = out.toString();
				Log.d(TAG, "postX multipartEntity content: " + entityContentAsString);
			}

			try {
				InputStream is = entity.getContent();
				try {
					jsonResultString = convertStreamToString(is);
					if (debug) {
						Log.i(TAG, "postX raw: " + jsonResultString);
					}
					resp = gs.fromJson(jsonResultString, LiveConnectionResponse.class);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG, "post: Exception closing instream", e);
					}
				}
			} finally {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					Log.e(TAG, "post: Exception consuming entity", e);
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "post: ClientProtocolException (url,Response,status)=(" + servicePath + "," + jsonResultString + ",null)", e);

		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "post: IOException (url,Response,status)=(" + servicePath + "," + jsonResultString + ",null)", e);
		} catch (NullPointerException e) {
			Log.e(TAG, "post: NullPointerException (url,Response,status)=(" + servicePath + "," + jsonResultString + ",null)", e);
		}

		if (httpResponse != null && resp != null) {
			resp.setHttpStatus(httpResponse.getStatusLine());
			if (debug) {
				Log.i(TAG, "postX response: " + resp.toString());
			}
		}

		return resp;
	  }
	  
 
	  /**
	   * GET on a fixed account URL, still redirected by serverUrl, returning the raw text. A
	   * failure leaves the initial empty string, so callers see "" rather than null.
	   */
	  public String getUserProfile() {
		  String res = "";
		  try {
			  HttpResponse httpResponse = httpGetResponseThreadSafe("https://api.service.example/account");
			  HttpEntity entity = new BufferedHttpEntity(httpResponse.getEntity());
			  entity.consumeContent();
			  InputStream eis = entity.getContent();
			  res = convertStreamToString(eis);
		  } catch (UnknownHostException e) {
			  e.printStackTrace();
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
		  return res;
	  }
	  
	  /**
	   * No form body, default host.
	   */
	  public Response putX(String servicePath) throws SocketException, UnknownHostException {
		  return putX(servicePath, null, NetConnection.web_service_host);
	  }
	  
	  /**
	   * PUT with optional form-urlencoded params. Unlike the POST helpers it never returns null:
	   * when nothing could be parsed it returns new Response(null). The status line is attached
	   * only when a response actually arrived.
	   */
	  public Response putX(String servicePath, List<NameValuePair> nvps, String servicePrefix) throws SocketException,
		UnknownHostException {
	    HttpResponse httpResponse = null;
	    InputStream is = null;
	    Response resp = null;
	    UserProfile userProfile = AppData.getInstance().userProfile;
	    Gson gs = new Gson();
	    String fullUrl = servicePrefix + servicePath;
	    String deviceId = Utils.getDeviceID();
	    Log.w(TAG, String.format("[%s] starting putX", fullUrl));
	    String jsonResultString = null;
	    
	    try {
	      HttpPut httpPut = null;
	      httpPut = new HttpPut(serverUrl(fullUrl));
	      httpPut.setHeader("User-Agent", INSTANCE.userAgent);
	      httpPut.addHeader(X_ACCESS_TOKEN, userProfile.password());
	      if (!TextUtils.isEmpty(deviceId)) {
	        httpPut.addHeader(X_DEVICE_UID, deviceId);
	      }
	      
	      // Only the headers set explicitly so far are listed; the form entity and its content
	      // type are added after this loop.
	      if (debugPostParams) {
	        Header[] headers = httpPut.getAllHeaders();
	        for (Header h : headers) {
	          // the access token value is kept out of the log
	          Log.w(TAG, "[" + fullUrl + "] header: " + (X_ACCESS_TOKEN.equals(h.getName()) ? h.getName() + ": ***" : h));
	        }
	      }
	      
	      if (nvps != null) {
	        UrlEncodedFormEntity entity;
	        try {
	          // UTF-8 is requested explicitly; the fallback constructor encodes with the library's
	          // default charset instead.
	          entity = new UrlEncodedFormEntity(nvps, "UTF-8");
	        } catch (UnsupportedEncodingException e) {
	          entity = new UrlEncodedFormEntity(nvps);
	        }
	        httpPut.setEntity(entity);
	        
	        if (debugPostParams) {
	          Log.w(TAG, "[" + fullUrl + "] formEntity size: " + entity.getContentLength());
	          ByteArrayOutputStream out = new ByteArrayOutputStream();
	          entity.writeTo(out);
	          String entityContentAsString = out.toString();
	          Log.w(TAG, "[" + fullUrl + "] formEntity content: " + entityContentAsString);
	        }
	      }
	      
	      HttpClient httpClient = getThreadSafeClient();
	      httpResponse = httpClient.execute(httpPut);
	      HttpEntity entity = httpResponse.getEntity();
	      
	      try {
	        is = entity.getContent();
	        try {
	          jsonResultString = convertStreamToString(is);
	          if (debug) {
	            Log.w(TAG, "[" + fullUrl + "] putX raw: " + jsonResultString);
	          }
	          resp = gs.fromJson(jsonResultString, Response.class);
	        } finally {
	          try {
	            is.close();
	          } catch (IOException e) {
	            Log.e(TAG, "[" + fullUrl + "] put: Exception closing instream", e);
	          }
	        }
	      } finally {
	        try {
	          entity.consumeContent();
	        } catch (IOException e) {
	          Log.e(TAG, "put: Exception consuming entity", e);
	        }
	      }
	    } catch (ClientProtocolException e) {
	      Log.e(TAG, "put: ClientProtocolException (url,Response,status)=(" + servicePath + "," + jsonResultString + ",null)", e);
	    } catch (IOException e) {
	      Log.e(TAG, "put: IOException (url,Response,status)=(" + servicePath + "," + jsonResultString + ",null)", e);
	    } catch (NullPointerException e) {
	      Log.e(TAG, "put: NullPointerException (url,Response,status)=(" + servicePath + "," + jsonResultString + ",null)", e);
	    }
	    
	    // Replacing null here means callers can always call methods on the result; an empty
	    // Response with no status marks a failed call.
	    if (resp == null) {
	      resp = new Response(null);
	    }
	    
	    if (httpResponse != null && resp != null) {
	      resp.setHttpStatus(httpResponse.getStatusLine());
	      if (debug) {
	        Log.w(TAG, "[" + fullUrl + "] putX netResponse: " + resp.toString());
	      }
	    }
	    
	    return resp;
	  }

	/**
	 * Reads line by line with the platform default charset and joins the lines with "\n". So
	 * "a\r\nb" becomes "a\nb\n": line endings are normalized and a trailing newline is added to
	 * any non-empty input. A read error is logged and the text gathered so far is returned. The
	 * stream is closed here in every case, so callers' later close calls act on a closed stream.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			Log.e(TAG, "Exception", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e(TAG, "Exception", e);
			}
		}
		return sb.toString();
	}

	/**
	 * SSLSocketFactory subclass that overrides both socket-creation methods, so every TLS socket
	 * comes from its own SSLContext rather than from the trust store given to the constructor.
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory {

		/**
		 * Field initializers run before the constructor body, so the context exists when init is
		 * called. Because getInstance may throw NoSuchAlgorithmException, the constructor has to
		 * declare it.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		/**
		 * Any checked exception from the keystore or context setup propagates, which sends
		 * getThreadSafeClient into its fallback branch.
		 */
		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// use the platform's default trust managers
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
			// Layers TLS over an already connected socket, for example a proxy tunnel. The
			// hostname check is run explicitly because sockets from sslContext skip the
			// superclass's own handshake handling; on a mismatch, verify throws an IOException
			// that aborts the connection.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket that the superclass's connectSocket connects later.
			return sslContext.getSocketFactory().createSocket();
		}
	}

}
