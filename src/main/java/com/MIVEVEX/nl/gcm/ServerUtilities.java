package com.MIVEVEX.nl.gcm;

import android.content.Context;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.nl.services.NetConnection;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ServerUtilities {

	private static final Random random = new Random();
    
    // Attempts to register the account in the server
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    /**
     * Register device on the server.
     * <p>
     * This method should be called after the device has successfully registered
     * with GCM.
     */
    public static boolean register(final Context context, final String regId) {
    	Log.i("GCM::Nightline", "[gcm] registering device (regId = " + regId + ")");
    	Log.i("GCM::Nightline", "[gcm] registering device (regId.size = " + regId.length() + ")");
    	UserProfile userProfile = AppData.getInstance().userProfile;
        if (userProfile == null) {
            return false;
        }
        userProfile.password(); 
        userProfile.accountID(); 
        String serverUrl = "https://api.push-server.example" + "/push";
        
        Map<String, String> params = new HashMap <String, String>();
       
        params.put("token", regId);
        
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // Once GCM returns a registration id, we need to register on our server
        // As the server might be down, we will retry it a couple
        // times.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
        	Log.d("GCM::Nightline", "Attempt #" + i + " to register");
            try {
                CommonUtilities.displayMessage(context, context.getString(R.string.server_registering, i, MAX_ATTEMPTS));
                post(serverUrl, params);
                GCMRegistrar.setRegisteredOnServer(context, true);
                String message = context.getString(R.string.server_registered);
                CommonUtilities.displayMessage(context, message);
                return true; 
            } catch (IOException e) {
                // Here we are simplifying and retrying on any error; in a real
                // application, it should retry only on unrecoverable errors
                // (like HTTP error code 503).
            	Log.e("GCM::Nightline", "Failed to register on attempt " + i, e);
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                	Log.d("GCM::Nightline", "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Activity finished before we complete - exit.
                	Log.d("GCM::Nightline", "Thread interrupted: abort remaining retries!");
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        String message = context.getString(R.string.server_register_error, MAX_ATTEMPTS);
        CommonUtilities.displayMessage(context, message);
        return false;
    }

    /**
     * Unregister device from server.
     * <p>
     * This method should be called after the GCM unregistration is completed,
     * even if it was unsuccessful.
     */
    static void unregister(final Context context, final String regId) {
    	Log.i("GCM::Nightline", "unregistering device (regId = " + regId + ")");
        Map<String, String> params = new HashMap <String, String>();
        params.put("regId", regId);

        GCMRegistrar.setRegisteredOnServer(context, false);
        String message = context.getString(R.string.server_unregistered);
        CommonUtilities.displayMessage(context, message);
    }

    /**
     * Issue a POST request to the server.
     */
    private static void post(String endpoint, Map<String, String> params) throws IOException {
        URL url;
        try {
            url = new URL(NetConnection.serverUrl(endpoint));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        
        StringBuilder body = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            body.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext()) {
                body.append('&');
            }
        }
        String bodyText = body.toString();
        Log.v("GCM::Nightline" , "Posting '" + bodyText + "' to " + url);
        byte[] bytes = bodyText.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			try {
		    	conn.addRequestProperty("User-Agent", NetConnection.INSTANCE.userAgent);
		    	UserProfile userProfile = AppData.getInstance().userProfile;
		    	String password = userProfile.password();
		    	conn.addRequestProperty("X-Access-Token", password);
			} 
			catch (Exception e1) {	e1.printStackTrace(); }
			
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            InputStream is = conn.getInputStream();
            // handle the response
            int status = conn.getResponseCode();
           
            String rMessage = "";
            String contentType = conn.getHeaderField("Content-Type");
            
            
            // Get a suitable charset from the HTTP Content-Type header.
	        String CHARSET = null;
	        String[] split = contentType == null ? new String[0] : contentType.replace (" ", "").split (";");
	        
	        // Try to set the proper charset from the received header.
	        for (String currentValue : split) {
	            if (currentValue.startsWith("charset=")) {
	                CHARSET = currentValue.split("=", 2)[1];
	                break;
	            }
	        }
            
        	// The response body is only read when the header names a charset
        	if (CHARSET != null) {
            
				BufferedReader sc = new BufferedReader(new InputStreamReader (is, CHARSET));
				try {
					while (true) {
						String line = sc.readLine();
						if (line == null) { break; }
						rMessage += line;
					}
				} 
				finally {
					try { sc.close(); }
					catch (final IOException e1) { }
				}
            
            }
        	
        	
        	Log.d( "GCM::Nightline", "post rMessage: " + rMessage);
	        // Now check the response for any error
	        if (status == 200) {
	            return;
	        }
			try {
				JSONTokener tokener = new JSONTokener(rMessage);
		        JSONArray   array   = (JSONArray) tokener.nextValue();
		        JSONObject  obj     = array.optJSONObject(0);
		        String error = obj.optString("error");
		        Log.d( "GCM::Nightline", "post rMessage error: " + error);
			} 
			catch (JSONException e2) {
				Log.d( "GCM::Nightline", "post rMessage: " , e2);
			}  
			
            throw new IOException("Post failed with error code " + status);
        } 
        
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
