/*
 * Runs one HTTP request and keeps its cookies per host in SharedPreferences, stored as an
 * AES-encrypted JSON object that maps each host to an array of "name=value" strings. The
 * constructor seeds the client's cookie store from the saved entry for the request host through
 * loadCookie and getCookie. run then executes the request and accepts only status 200. It writes
 * the client's cookies back under that host and hands the body to the response handler as bytes or
 * UTF-8 text. Every exception goes to the handler's failure path, and the client's connection
 * manager is shut down in all cases.
 */
package jp.valdelix.sdk.common.network;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.List;

import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValdelixHttpRequest implements Runnable {
	public enum HttpMethod {
		GET, POST
	}

	public static class HttpResponseValue {
		public static final String STATUS_SUCCESS = "1";
		public static final String STATUS_FAILED = "2";
		public static final String KIND_PARAM = "parameter_error";
		public static final String KIND_AUTH = "authorization";
	}

	private HttpUriRequest request;
	private DefaultHttpClient httpClient;
	private ValdelixHttpResponseHandler responseHandler;
	private SharedPreferences cookiePrefs;
	/**
	 * Chooses whether the body is logged and delivered as raw bytes or as a UTF-8 string; only the
	 * second constructor sets it.
	 */
	private boolean binary = false;
	/**
	 * Preference key for the encrypted cookie JSON, computed once at class load; saving and
	 * loading both depend on it being the same value.
	 */
	private static String cookieKey = EncryptionUtils.encryptAES128("cookie0519", "cookie");

	public ValdelixHttpRequest(SharedPreferences cookiePrefs, DefaultHttpClient client, HttpUriRequest request, ValdelixHttpResponseHandler handler) {
		this.httpClient = client;
		this.request = request;
		this.responseHandler = handler;
		this.cookiePrefs = cookiePrefs;
		// Cookies are loaded when the object is built, so they reflect the saved state at
		// construction time, not at the moment run executes.
		loadCookie(this.httpClient, this.request.getURI().getHost());
	}

	public ValdelixHttpRequest(SharedPreferences cookiePrefs, DefaultHttpClient client, HttpUriRequest request, ValdelixHttpResponseHandler handler, boolean binary) {
		this(cookiePrefs, client, request, handler);
		this.binary = binary;
	}

	@Override
	public void run() {
		try {
			// A non-200 status becomes an HttpResponseException carrying that code, for example
			// 404 with its reason phrase. Any other error while reading is rethrown as a 500, so
			// the outer catch receives all of these cases.
			final byte[] response = httpClient.execute(request, new ResponseHandler<byte[]>() {

				@Override
				public byte[] handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					try {
						if (response == null) {
							throw new HttpResponseException(500, "response is null");
						}

						final StatusLine status = response.getStatusLine();

						if (status.getStatusCode() != 200) {
							throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
						}
						byte[] result = EntityUtils.toByteArray(response.getEntity());
						LogUtils.debug(binary ? result.length + " bytes" : new String(result, "UTF-8"));
						return result;
					} catch (Exception e) {
						LogUtils.debug("ValdelixHttpRequest.run: " + request.getURI().toString());
						LogUtils.printStackTrace(e);
						throw e instanceof HttpResponseException ? (HttpResponseException) e : new HttpResponseException(500, "response is null");
					}
				}
			});
			// Cookies are saved only after a 200 response and before the handler is notified, so a
			// request built from inside the handler sees them.
			setCookieStore();
			if (binary) {
				responseHandler.sendSuccessBinMessage(response);
			} else {
				responseHandler.sendSuccessMessage(new String(response, "UTF-8"));
			}
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
			responseHandler.sendFailureMessage(e, null);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Replaces the whole list for this request's host with the store's current name=value pairs,
	 * dropping domain and path. An empty store writes an empty array, which clears that host.
	 * Other hosts are kept, for example stored {"a.com":["x=1"]} plus a b.com response with s=2
	 * becomes {"a.com":["x=1"],"b.com":["s=2"]}.
	 */
	private synchronized void setCookieStore() {
		CookieStore cookieStore = httpClient.getCookieStore();

		if (cookieStore != null) {
			List<Cookie> cookies = cookieStore.getCookies();
			JSONArray jsonArray = new JSONArray();
			if (cookies.isEmpty() == false) {
				for (int i = 0; i < cookies.size(); i++) {
					Cookie cookie = cookies.get(i);
					String cookiePair = cookie.getName() + "=" + cookie.getValue();
					jsonArray.put(cookiePair);
				}
			}
			JSONObject json = new JSONObject();
			try {
				// 他のホストのCookieは残す
				String decStr = EncryptionUtils.decryptAES128("cookie0519", cookiePrefs.getString(cookieKey, null));
				if (decStr != null) {
					json = new JSONObject(decStr);
				}
				json.put(this.request.getURI().getHost(), jsonArray);
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
			}
			
			if (json != null) {
				SharedPreferences.Editor edit = cookiePrefs.edit();
				String encStr = EncryptionUtils.encryptAES128("cookie0519", json.toString());
				edit.putString(cookieKey, encStr);
				edit.commit();
			}
		}
	}
	
	/**
	 * Parses the ";"-joined string from getCookie. Pieces of length 2 or less, such as the empty
	 * piece after the trailing ";", are skipped. Each piece is split at its first "=" only, so
	 * "sid=ab=c" yields name sid and value ab=c. Each cookie is bound to the request host with
	 * path "/".
	 */
	private synchronized void loadCookie(DefaultHttpClient httpClient, String domain) {
		 final CookieStore cookieStore = httpClient.getCookieStore();
		 String[] cookies = getCookie(this.cookiePrefs, domain).split(";");
		 for (int m = 0; m < cookies.length; m++) {
		     if (cookies[m].length() > 2) {
				 String [] sp = cookies[m].split("=", 2);
				 String key = sp[0].trim();
				 String val = sp.length > 1 ? sp[1].trim() : "";
				 BasicClientCookie cookie = new BasicClientCookie(key, val);
				 cookie.setDomain(domain);
				 cookie.setPath("/");
				 cookieStore.addCookie(cookie);
		     }
		 }
		 this.httpClient.setCookieStore(cookieStore);
	}
	
	/**
	 * Returns the host's pairs joined with a trailing ";", for example ["a=1","b=2"] gives
	 * "a=1;b=2;". It returns "" when prefs are null, nothing is stored, decryption gives null, the
	 * host is absent or the JSON is invalid.
	 */
	public static String getCookie(SharedPreferences pref, String domain) {
		if (pref == null)
			return "";
		
		String encStr = pref.getString(cookieKey, null);
		
		String decStr = null;
		if (encStr != null) {
			decStr = EncryptionUtils.decryptAES128("cookie0519", encStr);
		}
		
		String cookieStr = "";
		if (decStr != null) {
			
				try {
					JSONObject json = new JSONObject(decStr);
					if (!json.isNull(domain)) {
				        JSONArray list = json.getJSONArray(domain);
				        for (int i=0; i<list.length(); i++) {
				        	cookieStr += list.getString(i) + ";";
				        }
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
				}
			}
		return cookieStr;
	}
}
