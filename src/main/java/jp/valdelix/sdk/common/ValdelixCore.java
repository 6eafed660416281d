/*
 * Each instance works for one SDK type held in _sdkType, which scopes its status cache keys, its
 * app-list cache tag and the ad areas it finds. Ad display status and the L-7 app list come
 * through a new HTTP client for each request and are kept in ValdelixCache. Results reach callers
 * through ValdelixNetworkHandler callbacks. Static maps tie screen request codes to their
 * listeners until handleActivityResult consumes them. initialize must run first, because it stores
 * the settings the other calls read before it creates the UDID.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.network.ValdelixSession;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各ネットワーク（報酬型・おすすめ・解析）共通の処理
 */
public class ValdelixCore {

	protected ValdelixWorks _work;
	/**
	 * Must be set before any instance method runs. Cache keys, the HTTP client, the L-7 cache tag
	 * and the ad-area search all read it.
	 */
	protected SdkType _sdkType;

	/** リクエストコードごとの画面リスナー */
	private static final Map<Integer, ValdelixWebViewListener> webViewListeners = new HashMap<Integer, ValdelixWebViewListener>();
	/**
	 * Both listener maps are guarded by the webViewListeners monitor, including every get and
	 * remove on this second map, so no two of those calls overlap.
	 */
	private static final Map<Integer, ValdelixWebViewListener2> webViewListeners2 = new HashMap<Integer, ValdelixWebViewListener2>();

	/**
	 * SDK共通の初期化。設定値をセットし、キャッシュ管理を開始し、UDIDを用意してから handler を呼び出す。
	 */
	public static void initialize(Context context, String appliId, ValdelixConsts.Environment environment, ValdelixNetworkHandler handler) {
		// Order matters: Udid.createUdid reads the context that ValdelixSettings.init stores, and
		// reports VALDELIX_NEED_TO_INITIALIZE when that context is absent. The handler hears only
		// the result of the UDID step.
		ValdelixSettings.init(context, appliId, environment);
		StorageFileManager.Initialize();
		Udid.createUdid(handler);
	}

	/**
	 * 通信クライアントを取得します。（1クライアントにつき1リクエスト）
	 */
	protected ValdelixHttpClient getHttpClient() {
		// Each network method here calls this for its own request and does not keep the client in
		// a field.
		return ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType);
	}

	/**
	 * ログイン（セッション確立）を待ってから handler を呼び出す。成功時は Boolean.TRUE を渡す。
	 */
	protected void waitForLogin(final ValdelixNetworkHandler handler) {
		// Uses a new ValdelixSession on every call. getAppliList builds its request only inside
		// the callback given here.
		new ValdelixSession(_sdkType).startSession(handler);
	}

	private String adStatusCacheKey(ValdelixConsts.AdModel adModel) {
		// Example: an INTERSTITIAL status for this instance is stored under its type name followed
		// by _adStatus_5.
		return _sdkType.getTypeName() + "_adStatus_" + adModel.getAdModelString();
	}

	/**
	 * 広告の表示ステータス（1 = 表示可能）を取得します。サーバーの指定する秒数キャッシュします。
	 */
	public void getAdStatus(final ValdelixConsts.AdModel adModel, final ValdelixNetworkHandler handler) {
		final String cacheKey = adStatusCacheKey(adModel);
		// On a cache hit the handler is answered at once, on the caller's thread, with no request.
		// Only Integer values are stored under this key, so a non-null hit is the status itself.
		Object cached = ValdelixCache.getCache(cacheKey);
		if (cached != null) {
			LogUtils.debug("=== get ad status (" + cacheKey + ") : cached");
			ValdelixNetworkHandler.sendSuccess(handler, cached);
			return;
		}

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		String url;
		// REWARDVIEW uses the reward status endpoint and sends no ad_model. LIST and INTERSTITIAL
		// share the recommend endpoint and pass their model code, for example 5 for INTERSTITIAL.
		if (adModel == ValdelixConsts.AdModel.REWARDVIEW) {
			url = ValdelixApiUrl.URL.REWARD_R10_APP_BANNER_STATUS.getUrl();
		} else {
			url = ValdelixApiUrl.URL.RECOMMEND_L4_APP_GET_BANNER_STATUS.getUrl();
			parameters.add(new BasicNameValuePair("ad_model", adModel.getAdModelString()));
		}
		parameters.addAll(ValdelixSettings.getUaParamsGET());

		getHttpClient().get(url, parameters, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject responseJson) {
				try {
					// A response with status false fails as unexpected. A missing status or
					// display_status throws JSONException, which becomes the failure. Nothing is
					// cached in either case.
					if (responseJson.getBoolean("status")) {
						Integer displayStatus = Integer.valueOf(responseJson.getInt("display_status"));
						// expire is in seconds. If it is absent or 0, the value is cached with no
						// expiry until clearAdStatusCache removes it. Example: expire 60 keeps the
						// status for one minute.
						ValdelixCache.setCache(cacheKey, displayStatus, responseJson.optInt("expire", 0));
						ValdelixNetworkHandler.sendSuccess(handler, displayStatus);
					} else {
						ValdelixNetworkHandler.sendFailure(handler, ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR);
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					ValdelixNetworkHandler.sendFailure(handler, e);
				}
			}

			@Override
			protected void onFailure(Throwable e, JSONObject responseJson) {
				ValdelixNetworkHandler.sendFailure(handler, e);
			}
		});
	}

	/**
	 * 指定した広告モデルの表示ステータスのキャッシュを削除します。
	 */
	public void clearAdStatusCache(ValdelixConsts.AdModel adModel) {
		ValdelixCache.removeCache(adStatusCacheKey(adModel));
	}

	/**
	 * すべての広告モデルの表示ステータスのキャッシュを削除します。
	 */
	public void clearAdStatusCache() {
		// Clears this SDK type's entry for each of the three models. Entries of other SDK types
		// stay.
		for (ValdelixConsts.AdModel adModel : ValdelixConsts.AdModel.values()) {
			clearAdStatusCache(adModel);
		}
	}

	/**
	 * アプリのカテゴリIDと国コードを取得して設定します。
	 */
	public void getCategoryIdandCountryId(final ValdelixNetworkHandler handler) {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("appli_id", ValdelixSettings.getAppliId()));
		parameters.addAll(ValdelixSettings.getUaParamsGET());

		getHttpClient().get(ValdelixApiUrl.URL.APP_A1_APP_INFO.getUrl(), parameters, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject responseJson) {
				try {
					// Success needs both status true and error_code equal to exactly this string.
					// Any other code fails as unexpected, even when status is true.
					if (responseJson.getBoolean("status") && "100000000".equals(responseJson.getString("error_code"))) {
						// category_id is required: if it is missing, getString throws and nothing
						// is stored. It is stored before the optional country code, which becomes
						// null when absent. Adid reads this stored category to find this app's
						// referral file.
						ValdelixSettings.setCategoryId(responseJson.getString("category_id"));
						ValdelixSettings.setCountryCode(responseJson.optString("country_code", null));
						ValdelixNetworkHandler.sendSuccess(handler, true);
					} else {
						ValdelixNetworkHandler.sendFailure(handler, ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR);
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					ValdelixNetworkHandler.sendFailure(handler, e);
				}
			}

			@Override
			protected void onFailure(Throwable e, JSONObject responseJson) {
				ValdelixNetworkHandler.sendFailure(handler, e);
			}
		});
	}

	/**
	 * 広告ID別アプリ一覧（L-7）を取得します。取得した一覧はキャッシュされます。
	 */
	public void getAppliList(final ValdelixNetworkHandler handler) {
		// Cached with the two-argument setCache, so the entry has no expiry and stays until this
		// tag is removed from ValdelixCache.
		final String cacheTag = _sdkType.getTypeName() + "_L7";
		ValdelixNetworkHandler sessionHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				// The cache is checked only after login succeeds, so even a cached list waits for
				// the session. Every caller receives the same cached JSONArray object, so changing
				// it changes the cached list.
				JSONArray list = (JSONArray) ValdelixCache.getCache(cacheTag);
				if (list != null) {
					LogUtils.debug("=== get Appli list (" + cacheTag + ") : cached");
					// handler is called directly on this path and the ones below, not through
					// sendSuccess, so it must not be null.
					handler.onSuccess(list);
					return;
				}

				List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
				parameters.addAll(ValdelixSettings.getUaParamsGET());
				getHttpClient().get(ValdelixApiUrl.URL.RECOMMEND_L7_APP_ADID_INDEX.getUrl(), parameters, new ValdelixHttpJsonResponseHandler() {
					@Override
					protected void onSuccess(JSONObject response) {
						try {
							JSONArray list = response.getJSONArray("list");
							ValdelixCache.setCache(cacheTag, list);
							handler.onSuccess(list);
						} catch (JSONException e) {
							LogUtils.printStackTrace(e);
							handler.onFailure(e);
						}
					}

					@Override
					protected void onFailure(Throwable error, JSONObject responseJson) {
						LogUtils.printStackTrace(error);
						handler.onFailure(error);
					}
				});
			}

			@Override
			public void onFailure(Throwable error) {
				LogUtils.printStackTrace(error);
				handler.onFailure(error);
			}
		};

		// A login failure reaches handler.onFailure and leaves the cache untouched.
		waitForLogin(sessionHandler);
	}

	public boolean isInstalledAppli(String packageName) {
		return Utils.isInstalledAppli(packageName);
	}

	/**
	 * 指定の親ビューに表示中の、このSDKの広告エリアを閉じます。
	 */
	public void closeAdArea(final Activity activity, final ViewGroup parent) {
		// Posted to the UI thread, so the search and the closing happen after this method returns.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (ValdelixAdViewCore adView : getAdAreas(activity, parent)) {
					adView.close();
				}
			}
		});
	}

	/**
	 * 指定の親ビューに表示中の、このSDKの広告エリアを表示／非表示にします。
	 */
	public void setAdAreaVisible(final Activity activity, final ViewGroup parent, final boolean visible) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (ValdelixAdViewCore adView : getAdAreas(activity, parent)) {
					adView.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	private List<ValdelixAdViewCore> getAdAreas(Activity activity, ViewGroup parent) {
		// A null parent means the activity's content view, so every matching area under the
		// content view is included.
		ViewGroup root = (parent != null) ? parent : (ViewGroup) activity.findViewById(android.R.id.content);
		List<ValdelixAdViewCore> areas = new ArrayList<ValdelixAdViewCore>();
		for (ValdelixAdViewCore adView : ValdelixAdViewUtils.getAllAdViewStack()) {
			// Keeps only area views that the view stack lists for this SDK type.
			if (adView instanceof ValdelixAdViewArea && ValdelixAdViewUtils.adViewStackSearch(_sdkType, adView) != null) {
				// Walks every ancestor, so an area nested several levels below root still counts.
				for (ViewParent vp = adView.getParent(); vp != null; vp = vp.getParent()) {
					if (vp == root) {
						areas.add(adView);
						break;
					}
				}
			}
		}
		return areas;
	}

	public static ValdelixWebViewListener getWebViewListener(int requestCode) {
		synchronized (webViewListeners) {
			return webViewListeners.get(requestCode);
		}
	}

	public static ValdelixWebViewListener2 getWebViewListener2(int requestCode) {
		synchronized (webViewListeners) {
			return webViewListeners2.get(requestCode);
		}
	}

	public static void deleteWebViewListener(int requestCode) {
		synchronized (webViewListeners) {
			webViewListeners.remove(requestCode);
			webViewListeners2.remove(requestCode);
		}
	}

	/**
	 * 画面（ValdelixWebViewActivity / ValdelixVideoViewActivity）の終了結果を受け取り、
	 * まだ通知していないリスナーに閉じたことを通知する。
	 */
	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// With no range set, every code is handled. Codes outside a set range are left to the app.
		if (!ValdelixWorks.isRequestCode(requestCode)) {
			return;
		}
		ValdelixWebViewListener webViewListener = getWebViewListener(requestCode);
		ValdelixWebViewListener2 webViewListener2 = getWebViewListener2(requestCode);
		// Both listeners are taken out and unregistered before the ignoreClose check, so even an
		// ignored result frees its request code.
		deleteWebViewListener(requestCode);
		if (data != null && data.getBooleanExtra("ignoreClose", false)) {
			return;
		}
		// Only one listener is told. ValdelixWebViewListener2 takes precedence when both are
		// registered, and it receives the request code as a string inside the container.
		if (webViewListener2 != null) {
			webViewListener2.onClosed(new ValdelixListenerContainer(String.valueOf(requestCode), null, null, webViewListener2));
		} else if (webViewListener != null) {
			webViewListener.OnClosed();
		}
	}
}
