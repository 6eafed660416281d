/*
 * Records app events such as install and reports each one to a remote endpoint, tagged with a
 * referrer string saved in shared preferences. Each action's status is persisted in "sdk_pref":
 * absent or -1 means unsent, 0 means retry and 1 means done. sendEvent queues only unsent actions,
 * and startTracker reloads retry ones into the in-memory queue. One background ConversionTask
 * thread at a time drains that queue: it waits for a referrer, POSTs each action, saves the
 * returned status and backs off on retry. startTracker must run first, because every path reads
 * preferences through the stored context.
 */
package jp.quatenex.line.freecoin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class LineTracker{

	public static final String ACTION_INSTALL = "install";

	private static LineTracker sInstance = null;

	/**
	 * Up to 60000 ms, or 60 s, that ConversionTask waits for a referrer before giving up.
	 */
	private static int WAIT_TIME_REFERRER = 60000;
	private static int TIMEOUT = 10000;
	private static int SOCKET_TIMEOUT = 10000;
	/**
	 * Caps the total retry sleeps across all tasks, because mRetryCount is reset only by
	 * startTracker, not per action.
	 */
	private static int RETRY_NUM = 10;

	private volatile int mRetryCount = 0;

	/**
	 * Once set, the drain loop stops after its current step and sendEvent ignores new events.
	 */
	private volatile boolean isCancelled;

	private Context mContext;

	/**
	 * Besides a real value, this can hold the sentinel "no_referrer", which is persisted after a
	 * timed-out wait.
	 */
	private String mReferrer;

	/**
	 * These values are both stored in preferences and compared with the status string the server
	 * returns.
	 */
	public static final int RETRY = 0;
	public static final int DONE = 1;

	private static boolean isDebug = false;

	private ReentrantLock mRefLock;

	private ReentrantLock mStatusLock;

	/**
	 * One-shot gate, released when startTracker finds a stored referrer or when setReferrer is
	 * called; later countDowns have no effect.
	 */
	private CountDownLatch referrerLatch;

	/**
	 * Holds action names without duplicates, thanks to the contains checks; the head stays queued
	 * until it is finished.
	 */
	private Queue<String> mTasks;

	private Thread mThread;

	private LineTracker() {
		CLog.d("LineTracker constructor");
		mRefLock = new ReentrantLock();
		mStatusLock = new ReentrantLock();
		referrerLatch = new CountDownLatch(1);
		mTasks = new ConcurrentLinkedQueue<String>();
	}

	public synchronized static LineTracker getInstance() {
		CLog.d("getInstance : sInstance is null?" + (sInstance == null));
		if (sInstance == null) {
			sInstance = new LineTracker();
		}
		return sInstance;
	}

	public static void startTracker(Context context) {
		CLog.ld("Line Free Coin Tracker has been started.");
		if (context == null) {
			CLog.le("startTracker(Context context): Illegal Argument. context can not be null");
		}
		getInstance().mContext = context.getApplicationContext();
		getInstance().mRetryCount = 0;
		getInstance().isCancelled = false;

		// sInstance is the same object getInstance just created or returned.
		sInstance.sendUndoneTasks();
	}

	private void sendUndoneTasks() {
		mReferrer = getReferrer();
		if (mReferrer != null) {
			// Releases the latch at once, so a started thread does not wait for a referrer that is
			// already known.
			referrerLatch.countDown();
			// The sentinel is present only after an earlier run timed out, so sending stays
			// cancelled for this whole run.
			if (mReferrer.equals("no_referrer")) {
				isCancelled = true;
				CLog.ld("Event not sent." + "Free coin referrer was not found.");
			}else{
				getUndoneTasks(mTasks);
				try {
					CLog.d("mTask size:" + mTasks.size());
					if(!isOnline()){
						CLog.ld("Event not Sent. Offline");
					}else if (mTasks.size() > 0
							&& (mThread == null || mThread.getState() == Thread.State.TERMINATED)) {
						// A new thread is made only when none is alive, so at most one
						// ConversionTask drains the shared queue.
						mThread = new Thread(new ConversionTask());
						mThread.start();
					}
				} catch (RuntimeException e) {
					if (isDebug) {
						e.printStackTrace();
						throw e;
					}
				}
			}
		}
	}

	public static void showLog(boolean mode) {
		CLog.showLog(mode);
	}

	public static void stopTracker() {
		CLog.d("stopTracker");
		if (sInstance != null) {
			sInstance.isCancelled = true;
		}
		// A running thread keeps its reference to the old instance; it sees the flag and leaves
		// its loop.
		sInstance = null;
	}

	public void sendInstallEvent() {
		CLog.d("sendInstallEvent");
		sendEvent(ACTION_INSTALL);
	}

	public void sendActionEvent(String action) {
		CLog.d("sendActionEvent:" + action);
		sendEvent(action);
	}

	/**
	 * Rereads the preference on every call and overwrites mReferrer, so it yields null when
	 * nothing has been saved yet.
	 */
	public String getReferrer() {
		CLog.d("getReferrer is called:" + mReferrer);
		mRefLock.lock();
		try {
			SharedPreferences pref = mContext.getSharedPreferences(
					"referrer_pref", Context.MODE_PRIVATE);
			mReferrer = pref.getString("referrer", null);
			CLog.d("getReferrer:" + mReferrer);
			return mReferrer;
		} finally {
			mRefLock.unlock();
		}
	}

	/**
	 * Commits synchronously using the given context, not mContext, then releases the latch so a
	 * waiting ConversionTask can continue.
	 */
	public void setReferrer(String referrer, Context context) {
		CLog.d("setReferrer is called:" + referrer);
		mRefLock.lock();
		try {
			mReferrer = referrer;
			SharedPreferences pref = context.getSharedPreferences(
					"referrer_pref", Context.MODE_PRIVATE);
			String ref = pref.getString("referrer", null);
			CLog.d("setReferrer: ref=" + ref);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("referrer", referrer);
			editor.commit();
			referrerLatch.countDown();
		} finally {
			mRefLock.unlock();
		}
		CLog.d("referrer is saved to Pref:" + referrer);
	}

	/**
	 * Only a status below zero triggers a send. For example, install with no stored entry gives -1
	 * and is queued; 0 or 1 is skipped here, and retry entries return through startTracker
	 * instead.
	 */
	private synchronized void sendEvent(String action) {
		if (mContext == null) {
			throw new IllegalStateException(
					"You must call LineTracker.startTracker(Context context) before sending event.");
		}
		CLog.d("sendEvent: action=" + action);
		if (isCancelled) {
			CLog.d("sendEvent: isCancelled");
			return;
		}
		int status = getStatus(action);
		CLog.d("sendEvent: status=" + status);
		if (status < 0) {
			// Queued even when offline; the persisted retry status lets the next startTracker pick
			// it up.
			addTaskToQueue(action);
			try {
				if(!isOnline()){
					CLog.ld("Event Not Sent. offline");
				}else{
					CLog.d("sendEvent: online");
					if (mThread == null || mThread.getState() == Thread.State.TERMINATED) {
						mThread = new Thread(new ConversionTask());
						mThread.start();
					}
				}
			} catch (RuntimeException e) {
				if (isDebug) {
					e.printStackTrace();
					throw e;
				}
			}
		}
	}

	private void addTaskToQueue(String action) {
		CLog.d("addTaskToQueue: action=" + action);
		// Saved before queueing, so a process killed mid-send leaves the action marked for retry.
		saveStatus(action, RETRY);
		if (mTasks.contains(action) == false) {
			mTasks.add(action);
		}
	}

	/**
	 * Scans every Integer entry in "sdk_pref" and adds only those with value 0 (RETRY); it mutates
	 * the passed queue and returns it.
	 */
	private Queue<String> getUndoneTasks(Queue<String> tasks) {
		SharedPreferences pref = mContext.getSharedPreferences(
				"sdk_pref", Context.MODE_PRIVATE);
		Map<String, ?> map = pref.getAll();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			if (entry.getValue() instanceof Integer) {
				String task = entry.getKey();
				switch ((Integer)entry.getValue()) {
				case DONE:
					CLog.d(task + "is aready sent. no need to request");
					break;
				case RETRY:
					// retry
					if (!tasks.contains(task)) {
						tasks.add(task);
					}
					CLog.d(task + " retry ");
					continue;
				default:
					continue;
				}
			}
		}
		return tasks;
	}

	public static void setDebug(boolean mode) {
		isDebug = mode;
	}

	private void saveStatus(String action, int status) {
		CLog.d("saveStatus(action=" + action + ", status=" + status + ")");
		mStatusLock.lock();
		try {
			SharedPreferences pref = mContext.getSharedPreferences(
					"sdk_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt(action, status);
			edit.commit();
		} finally {
			mStatusLock.unlock();
		}
	}

	public int getStatus(String action) {
		CLog.d("getStatus(action=" + action + ")");
		mStatusLock.lock();
		try {
			SharedPreferences pref = mContext.getSharedPreferences(
					"sdk_pref", Context.MODE_PRIVATE);
			// -1 is the default, meaning the action was never recorded.
			return pref.getInt(action, -1);
		} finally {
			mStatusLock.unlock();
		}
	}

	private class ConversionTask implements Runnable {

		@Override
		public void run() {
			CLog.d("ConversionTask referrer:" + mReferrer);
			synchronized (this) {
				try {
					// A timeout makes await return false without throwing, so the loop below still
					// runs and decides by checking mReferrer.
					referrerLatch.await(WAIT_TIME_REFERRER, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					CLog.d("interrupted");
					if (isDebug) {
						e.printStackTrace();
					}
					return;
				}
			}
			CLog.d("referrerLatch size end");
			try {
				while (!isCancelled && mTasks.size() > 0) {
					String action = mTasks.peek();
					// This check runs after the latch wait; a missing referrer persists the
					// sentinel and resets the head action to -1, ending every send.
					if (mReferrer == null || mReferrer.equals("no_referrer")) {
						CLog.ld("Event not sent." + "No valid referrer received within "
										+ TimeUnit.MILLISECONDS.toSeconds(WAIT_TIME_REFERRER)
										+ " seconds.");
						isCancelled = true;
						setReferrer("no_referrer", mContext);
						saveStatus(action,-1);
						return;
					}
					CLog.ld("Sending event. action code=" + action);
					CLog.d("ConversionTask is called action=" + action);
					Map<String, String> result = requestConversion(action);
					// The status stays 0 (RETRY) when the request failed, the response was not
					// 200, or the reply named a different action.
					int status = 0;
					if(result != null && result.get(action) != null){
						status = Integer.parseInt(result.get(action));
					}
					if(status == DONE){
						CLog.ld("Event sent successfully: action code="
								+ action 
								+ ", status code=" + status 
								+ ", referrer=" + mReferrer);
					}else{
						CLog.ld("Failed to send event: action code="
								+ action 
								+ ", status code=" + status 
								+ ", referrer=" + mReferrer);
					}

					saveStatus(action, status);

					CLog.d("retry count:" + mRetryCount + ", max retry:" + RETRY_NUM);
					// Example: consecutive retries sleep 1, 2, …, 10 s, 55 s in all, re-sending
					// the same head because peek did not remove it. After that, retry results are
					// dropped from the queue without sleeping.
					if (mRetryCount < RETRY_NUM && status == RETRY) {
						mRetryCount += 1;
						try {
							// sleep for retry.
							Thread.sleep(mRetryCount * 1000);
						} catch (InterruptedException e) {
							if(isDebug){
								e.printStackTrace();
							}
						}
					} else {
						// An action removed after retries run out keeps status 0 in preferences,
						// so the next startTracker requeues it.
						mTasks.poll();
					}
				}
			} catch (RuntimeException e) {
				if (isDebug) {
					e.printStackTrace();
					throw e;
				}
			}
		}
	}

	/**
	 * Returns null on a non-200 reply or any caught exception, and otherwise the parsed
	 * action-to-status map.
	 */
	private HashMap<String, String> requestConversion(String action) {

		HashMap<String, String> resultMap = null;

		String json = null;
		DefaultHttpClient client = null;

		try {
			client = getDefaultHttpClient();
			HttpPost httpPost = new HttpPost(Constants.REQUEST_URL);

			List<NameValuePair> formParams = new ArrayList<NameValuePair>();
			CLog.d("getReferrer():" + getReferrer());
			// The stored referrer is sent as the digest field, read again under the referrer lock.
			formParams.add(new BasicNameValuePair("digest", getReferrer()));
			formParams.add(new BasicNameValuePair("action", action));
			formParams.add(new BasicNameValuePair("sdk_version",
					"1.0.4"));

			String deviceString = String.format(
					"LineFreeCoinSDK/%s (Linux; U; Android %s; %s; %s Build/%s)",
					"1.0.4", Build.VERSION.RELEASE, Locale
							.getDefault().getLanguage(), Build.MODEL,
					Build.ID);

			httpPost.addHeader("User-Agent", deviceString);

			httpPost.setEntity(new UrlEncodedFormEntity(formParams, "utf-8"));

			HttpResponse response = client.execute(httpPost);

			int code = response.getStatusLine().getStatusCode();

			CLog.d("status code:" + code);

			if (code == HttpStatus.SC_OK) {

				ByteArrayOutputStream out = new ByteArrayOutputStream();

				response.getEntity().writeTo(out);
				json = out.toString();
				out.close();
				if (json != null) {
					resultMap = parseConversionResult(json);
				}
			}
			CLog.d("json:" + json);

		} catch (UnsupportedEncodingException e) {
			CLog.d("UnsupportedEncodingException");
			if(isDebug){
				e.printStackTrace();
			}
		} catch (ClientProtocolException e) {
			CLog.d("ClientProtocolException");
			if(isDebug){
				e.printStackTrace();
			}
		} catch (IOException e) {
			CLog.d("IOExceptoin:" + e.getClass().getSimpleName());
			if(isDebug){
				e.printStackTrace();
			}
		} catch (RuntimeException e) {
			if (isDebug) {
				e.printStackTrace();
				throw e;
			}
		} finally {
			if (client != null) {
				// Each call builds its own client, so shutting down its connection manager here
				// frees that call's connections.
				client.getConnectionManager().shutdown();
			}
		}
		return resultMap;
	}

	/**
	 * Expects {"response":{"status":..,"action":..,"result":..}} and maps action to status; it
	 * yields an empty map if status or action is missing.
	 */
	private HashMap<String, String> parseConversionResult(String json) {
		HashMap<String, String> results = null;
		try {
			results = new HashMap<String, String>();
			JSONObject obj = new JSONObject(json).getJSONObject("response");
			String status = obj.getString("status");
			String action = obj.getString("action");
			results.put(action, status);
			CLog.d("status :" + status + ", action:" + action + ", result:" + obj.getString("result"));
		} catch (JSONException e) {
			CLog.d("JSONExecption");
			if(isDebug){
				e.printStackTrace();
			}
		}
		return results;
	}

	/**
	 * The timeouts bound the connection and socket reads, so a stalled server counts as a failed
	 * attempt after about 10 s.
	 */
	private DefaultHttpClient getDefaultHttpClient() {

		HttpParams params = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);

		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
				params, schemeRegistry);

		return new DefaultHttpClient(manager, params);
	}
	
	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
	}

}
