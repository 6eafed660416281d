/*
 * Wraps an Apache DefaultHttpClient in a thread-safe connection manager and a cached thread pool.
 * Each get or post builds a request and submits a ValdelixHttpRequest to the pool, passing the
 * shared client, the SDK's SharedPreferences for cookies and the response handler. The constructor
 * sets the timeouts, a 4096-byte socket buffer and the user agent, and registers http on port 80
 * and https on port 443. The https socket factory is chosen by environment.
 * getValdelixHttpClientInstance builds a new client, pool and connection manager on each call.
 */
package jp.valdelix.sdk.common.network;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ValdelixHttpClient {
	/**
	 * A cached pool creates threads as needed and reuses idle ones, so requests run at the same
	 * time with no fixed limit.
	 */
	private ThreadPoolExecutor threadPool;
	private DefaultHttpClient httpClient;
	private SharedPreferences cookiePrefs;

	public static ValdelixHttpClient getValdelixHttpClientInstance(final ValdelixConstsForSDK.SdkType _sdkType) {
		return new ValdelixHttpClient(ValdelixSettings.getConnectionTimeout(), ValdelixSettings.getSocketTimeout(), Utils.getSDKSharedPreferences(_sdkType),
											ValdelixSettings.getEnvironment());
	}
	/**
	 * Reads a stored cookie for host from the SDK's preferences without building a client.
	 */
	public static String getCookieString(final ValdelixConstsForSDK.SdkType _sdkType, String host) {
		return ValdelixHttpRequest.getCookie(Utils.getSDKSharedPreferences(_sdkType), host);
	}

	public ValdelixHttpClient(int connectionTimeout, int socketTimeout, SharedPreferences cookiePrefs, ValdelixConsts.Environment env) {
		this.cookiePrefs = cookiePrefs;

		SchemeRegistry reg = new SchemeRegistry();
		reg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		reg.register(getHttpsScheme(env));

		HttpParams params = new BasicHttpParams();
		// The user agent comes from the http.agent system property.
		params.setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		HttpConnectionParams.setSocketBufferSize(params, 4096);
		// The single client is shared by several pool threads, which needs a thread-safe
		// connection manager.
		ClientConnectionManager connMgr = new ThreadSafeClientConnManager(params, reg);

		httpClient = new DefaultHttpClient(connMgr, params);
		threadPool = (ThreadPoolExecutor)Executors.newCachedThreadPool();
	}

	/**
	 * Any method other than POST is sent as a GET.
	 */
	public void request(ValdelixHttpRequest.HttpMethod method, String url, List<BasicNameValuePair> parameters, ValdelixHttpResponseHandler responseHandler) {
		if (method == ValdelixHttpRequest.HttpMethod.POST) {
			post(url, parameters, responseHandler);
		}
		else {
			get(url, parameters, responseHandler);
		}
	}

	/**
	 * The defaults encode the parameters into the URL and deliver the response as text rather than
	 * bytes.
	 */
	public void get(String url, List<BasicNameValuePair> parameters, ValdelixHttpResponseHandler responseHandler) {
		get(url, parameters, true, responseHandler, false);
	}

	/** @param binary true の場合、レスポンスを byte[] で onSuccessBin に渡す */
	public void get(String url, List<BasicNameValuePair> parameters, boolean encode, ValdelixHttpResponseHandler responseHandler, boolean binary) {
		StringBuilder newUrlBuilder = ValdelixConnectionUtils.makeURL(url, encode, parameters);
		LogUtils.debug(newUrlBuilder.toString());

		HttpGet request = new HttpGet(new String(newUrlBuilder));
        // username, passwordを使ってBASIC認証する
        Credentials credentials = new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD");
        // The credentials are scoped to this request's host and port and kept on the shared
        // client's provider for later requests. A URL without an explicit port gives -1, which
        // AuthScope treats as any port.
        AuthScope scope = new AuthScope(request.getURI().getHost(), request.getURI().getPort());
        httpClient.getCredentialsProvider().setCredentials(scope, credentials);
        threadPool.submit(new ValdelixHttpRequest(cookiePrefs, httpClient, request, responseHandler, binary));
	}

	public void post(String url, List<BasicNameValuePair> parameters, ValdelixHttpResponseHandler responseHandler) {
		HttpPost request = new HttpPost(url);
        // A null list is replaced with a new one. A caller's list is changed in place by the two
        // adds below, so posting the same list twice sends the cr and format fields twice.
        if (parameters == null) {
            parameters = new ArrayList<BasicNameValuePair>();
        }
        parameters.add(new BasicNameValuePair("cr", "0"));
        parameters.add(new BasicNameValuePair("format", "json"));
        // If form encoding throws, the error is only logged, and the request is still sent without
        // a body.
        try {
            request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
        }
        catch (Exception e) {
        	LogUtils.printStackTrace(e);
        }

        LogUtils.debug(url);
        for (BasicNameValuePair p : parameters) {
        	LogUtils.debug(p.getName() + " => " + p.getValue());
        }
        // The parameters travel in the form body, so url is sent unchanged.
        threadPool.submit(new ValdelixHttpRequest(cookiePrefs, httpClient, request, responseHandler));
	}

	/**
	 * DEVELOP and STAGING use MySSLSocketFactory, and every other environment uses the platform
	 * default factory. Any exception is logged and null is returned.
	 */
	private Scheme getHttpsScheme(ValdelixConsts.Environment env) {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) initialises an empty key store so it can be passed to the factory
			// constructor.
			trustStore.load(null, null);

			// 本番はSSL証明書がついているのでSocketFactoryはそのままつけとく
			// テスト用サーバは証明書偽装のクラスをつけとく
			SSLSocketFactory sf;
			if (ValdelixConsts.Environment.DEVELOP == env || ValdelixConsts.Environment.STAGING == env) {
				sf = new MySSLSocketFactory(trustStore);
			}
			else {
				sf = SSLSocketFactory.getSocketFactory();
			}
			return new Scheme("https", sf, 443);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
		return null;
	}

	public class MySSLSocketFactory extends SSLSocketFactory {
	    SSLContext sslContext = SSLContext.getInstance("TLS");

	    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	        super(truststore);

	        TrustManager tm = new X509TrustManager() {
	            @Override
	            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	            }

	            @Override
	            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	            }

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
	        };

	        sslContext.init(null, new TrustManager[] { tm }, null);
	    }

	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	        // Both createSocket overrides build sockets from this class's sslContext instead of
	        // the superclass factory; this form layers TLS over an existing socket.
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }

	    @Override
	    public Socket createSocket() throws IOException {
	        return sslContext.getSocketFactory().createSocket();
	    }
	}
}
