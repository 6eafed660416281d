package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Networkコールクラス
 */
public class RecommendNetworkCore extends ValdelixCore {

	/**
	 * インタースティシャル広告の取得タイムアウト時間（秒）
	 */
	protected static int interstitialTimeoutSec = 3;


	/**
	 * コンストラクタ
	 */
	public RecommendNetworkCore() {
		_work = new ValdelixWorks();
		_sdkType = RecommendNetworkConsts.sdkType;
		// _sdkType must be set first because it picks which shared preferences this instance uses.
		_work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
	}

	/**
	 * ☆API☆ 初期化済みフラグの取得
	 * @return 初期化済みフラグ
	 */
	public String getInitializeFlg() {
		// This returns null when the SDK is not set up or the preference was never written.
		// Otherwise it returns the decrypted stored value.
		String ret = null;
		if (Utils.initCheck(null, null)) {
			String enc_initialize_flg = _work.getSharedPrefs(RecommendNetworkConsts.initializeFlgPrefKey);
			if (enc_initialize_flg != null) {
				ret = EncryptionUtils.decryptAES128("RecommendInitializedFlg", enc_initialize_flg);
			}
		}
		return ret;
	}

	/**
	 * 初期化済みか
	 * @return 判定
	 */
	private boolean isInitialized() {
		boolean ret = false;
		String initialize_flg = getInitializeFlg();
		if (initialize_flg != null && initialize_flg.equals("1")) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * ☆API☆ 初期化
	 * アプリケーションのインストール情報の登録を行う。
	 * @param handler ネットワーク通信完了後に実行するコールバック
	 */
	public void initialize(final ValdelixNetworkHandler handler) {

		ValdelixNetworkHandler postInstallFinishHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				// The flag is written only after every step has succeeded, so a failure in any
				// step leaves the SDK uninitialized and the next call retries.
				_work.putSharedPrefs(RecommendNetworkConsts.initializeFlgPrefKey, EncryptionUtils.encryptAES128("RecommendInitializedFlg", "1"));
				LogUtils.debug("########## recommend initialize finished. ##########");
				ValdelixNetworkHandler.sendSuccess(handler, ValdelixSettings.getUdid());
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtils.debug("### failed to postInstallApplication.");
				ValdelixNetworkHandler.sendFailure(handler, e);
			}

		};

		ValdelixNetworkHandler getCategoryIdFinishHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				// The install flag and the initialize flag are kept apart. A device that already
				// registered its install only repeats the category/country lookup and then writes
				// the initialize flag.
				boolean is_posted = _work.getSharedPreferences().getBoolean(RecommendNetworkConsts.installFlgPrefKey, false);
				if (!is_posted) {
					postInstallApplication(postInstallFinishHandler);
				} else {
					postInstallFinishHandler.onSuccess(true);
				}
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtils.debug("### failed to get category_id/country_id.");
				ValdelixNetworkHandler.sendFailure(handler, e);
			}

		};


		LogUtils.debug("########## recommend initialize started. ##########");

		// Both the decrypted flag "1" and a UDID must be present to skip the network. Otherwise
		// the full sequence runs again, but the install post is still skipped while the install
		// flag is set.
		if (isInitialized() && ValdelixSettings.getUdid() != null) {
			LogUtils.debug("########## recommend already initialized. ##########");
			ValdelixNetworkHandler.sendSuccess(handler, ValdelixSettings.getUdid());
		} else {
			getCategoryIdandCountryId(getCategoryIdFinishHandler);
		}

	}
	
	/**
	 * アプリ利用開始の通知
	 * @param handler ネットワーク通信完了後に実行するコールバック
	 */
	private void postInstallApplication(final ValdelixNetworkHandler handler) {

		ValdelixNetworkHandler adidGetHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				String ad_id_from = null;
				String ad_type = null;

				// The result is either null or an array with the ad ID at [0] and the ad type at
				// [1]. With null, both parameters are sent as null.
				if (result != null) {
					String[] adid = (String[])result;
					ad_id_from = adid[0];
					ad_type = adid[1];
				}
				
				ValdelixNetworkHandler postInstallHandler = new ValdelixNetworkHandler() {
					@Override
					public void onSuccess(Object result) {
						// The carried-over ad ID is deleted and the install flag is set only after
						// the server accepts the post, so a failed post is retried with the same
						// ID.
						new Adid(_sdkType).deleteAdId();
						LogUtils.debug("post install regist.");
						_work.putSharedPrefs(RecommendNetworkConsts.installFlgPrefKey, Boolean.valueOf(true));
						ValdelixNetworkHandler.sendSuccess(handler, true);
					}

					@Override
					public void onFailure(Throwable e) {
						ValdelixNetworkHandler.sendFailure(handler, e);
					}

				};
				
				postInstallRegist(ad_id_from, ad_type, postInstallHandler);
			}

			@Override
			public void onFailure(Throwable e) {
				ValdelixNetworkHandler.sendFailure(handler, e);
			}

		};

		new Adid(_sdkType).getAdId(adidGetHandler);
	}


	/**
	 * アプリ利用開始の通知リクエスト
	 * @param ad_id_from お知らせ広告クリック時に引き継いだAD ID文字列
	 * @param ad_type お知らせ広告クリック時に引き継いだAD種別
	 * @param handler ネットワーク通信完了後に実行するコールバック
	 */
	private void postInstallRegist(String ad_id_from, String ad_type, final ValdelixNetworkHandler handler) {
		String url = ValdelixApiUrl.URL.RECOMMEND_L1_APP_INSTALL.getUrl();

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("category_id", ValdelixSettings.getCategoryId()));
		parameters.add(new BasicNameValuePair("ad_id_from", ad_id_from));
		parameters.add(new BasicNameValuePair("ad_type", ad_type));
		parameters.add(new BasicNameValuePair("udid", ValdelixSettings.getUdid()));
		parameters.addAll(ValdelixSettings.getUaParamsPOST());

		ValdelixHttpClient client = getHttpClient();
		client.post(url, parameters, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject responseJson) {
				try {
					// Success needs both status true and error code "100000000". Any other pair is
					// reported as an unexpected error, and a missing key fails through the
					// JSONException.
					if (responseJson.getBoolean("status") && "100000000".equals(responseJson.getString("error_code"))) {
						ValdelixNetworkHandler.sendSuccess(handler, true);
					} else {
						ValdelixNetworkHandler.sendFailure(handler, ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR);
					}
				} catch (JSONException e) {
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
	 * ☆API☆ 広告を画面一杯にオーバーレイ表示
	 * @param activity 呼び出し元アクティビティ
	 * @param adModel 広告モデル
	 * @param adLocation 広告ロケーションID
	 * @param vAlign 上寄せか下寄せか
	 * @param webViewListener オープン時のイベント通知用
	 */
	public void openAdScreen(final Activity activity, final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign, final ValdelixWebViewListener webViewListener) {
		// A full-screen ad has no parent or area and uses background alpha 0.
		openAdAreaOnScreen(activity, null, null, adModel, adLocation, vAlign, 0, webViewListener);
	}
	
	/**
	 * ☆API☆ 広告を設置可能か判断し、成功していたらアプリ画面に設置
	 * @param activity 呼び出し元アクティビティ
	 * @param parent 配置する親となるViewGroup
	 * @param r 配置する領域
	 * @param adModel 広告モデル
	 * @param adLocation 広告ロケーションID
	 * @param vAlign 上寄せか下寄せか
	 * @param webViewListener オープン時のイベント通知用
	 */
	public void openAdArea(final Activity activity, final ViewGroup parent, final Rect r, final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign, final ValdelixWebViewListener webViewListener) {
		if (Utils.initCheck(null, webViewListener)) {
			if (activity == null) {
				if (webViewListener != null) {
					webViewListener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
				}
				return;
			}
			
			ValdelixNetworkHandler getstatHandler = new ValdelixNetworkHandler() {
				@Override
				public void onSuccess(Object result) {
					// The ad is shown only when the status result is the Integer 1. Any other
					// value or type counts as no content.
					boolean res = false;
					if (result instanceof Integer) {
						res = (((Integer)result).intValue() == 1);
					}

					if (res) {
						// The view is built on the UI thread because this callback may arrive on
						// another thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ValdelixAdViewArea ava = new ValdelixAdViewArea(activity, _sdkType, webViewListener);
								ava.open(parent, r, adModel, adLocation, vAlign);
							}
						});
					} else {
						if (webViewListener != null) {
							// A missing ad is reported as a close with an error, not as an open
							// failure, unlike the interstitial path.
							webViewListener.OnClosedWithError(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(),
									ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					if (webViewListener != null) {
						webViewListener.OnFailedOpen(e);
					}
				}
			};
			
			getAdStatus(adModel, getstatHandler);
		}
	}


	/**
	 * ☆API☆ 広告（インタースティシャル形式）を設置可能か判断し、成功していたらアプリ画面に設置
	 * @param activity 呼び出し元アクティビティ
	 * @param adLocation 広告ロケーションID
	 * @param alpha 広告の背景の透過度
	 * @param webViewListener オープン時のイベント通知用
	 */
	public void openInterstitial(final Activity activity, final String adLocation, final int alpha, final ValdelixWebViewListener webViewListener) {
		if (Utils.initCheck(null, webViewListener)) {
			if (activity == null) {
				if (webViewListener != null) {
					webViewListener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
				}
				return;
			}

			// インタースティシャル広告処理の成功・失敗済みフラグ（呼び出しごと）
			final boolean[] interstitialTimeoutFlag = { false };

			// Every path below reports to the listener at most once. The status handler, this draw
			// handler and the timeout thread each check and set the shared flag inside a
			// synchronized block on the flag array, and only the one that sets it first goes on to
			// call the listener.
			final ValdelixNetworkHandler drawHandler = new ValdelixNetworkHandler() {
				@Override
				public void onSuccess(Object result) {
					// タイムアウトした場合は処理しない。
					synchronized (interstitialTimeoutFlag) {
						if (interstitialTimeoutFlag[0]) {
							return;
						}
						interstitialTimeoutFlag[0] = true;
					}
					
					boolean res = false;
					if (result instanceof Boolean) {
						res = ((Boolean) result).booleanValue();
					}
					
					if (res) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ValdelixAdViewInterstitial avi = new ValdelixAdViewInterstitial(activity, _sdkType, webViewListener);
								
								avi.open(alpha, adLocation);
							}
						});
					} else {
						if (webViewListener != null) {
							webViewListener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					synchronized (interstitialTimeoutFlag) {
						if (interstitialTimeoutFlag[0]) {
							return;
						}
						interstitialTimeoutFlag[0] = true;
					}
					if (webViewListener != null) {
						webViewListener.OnFailedOpen(e);
					}
				}
			};
			
			

			// This handler checks the flag but does not set it on a positive status, because the
			// draw handler still has to claim the result. It sets the flag only when it reports an
			// error itself.
			ValdelixNetworkHandler getstatHandler = new ValdelixNetworkHandler() {

				@Override
				public void onSuccess(Object result) {
					// タイムアウトした場合は処理しない。
					synchronized (interstitialTimeoutFlag) {
						if (interstitialTimeoutFlag[0]) {
							return;
						}
					}
					

					boolean res = false;

					if (result instanceof Integer) {
						res = (((Integer)result).intValue() == 1);
					}

					if (res) {
						drawInterstitialFlag(adLocation, drawHandler);
					} else {
						synchronized (interstitialTimeoutFlag) {
							if (!interstitialTimeoutFlag[0]) {
								interstitialTimeoutFlag[0] = true;
							} else {
								return;
							}
						}
						if (webViewListener != null) {
							webViewListener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					synchronized (interstitialTimeoutFlag) {
						if (interstitialTimeoutFlag[0]) {
							return;
						}
						interstitialTimeoutFlag[0] = true;
					}
					if (webViewListener != null) {
						webViewListener.OnFailedOpen(e);
					}
				}
				
			};

			// インタースティシャル広告の取得開始時刻（ミリ秒）
			final long interstitialTimeoutStart = Calendar.getInstance().getTimeInMillis();
			
			// タイムアウトを監視するスレッドを動作させる
			Thread threadTimeout = new Thread() {
				@Override
				public void run() {
					// With the default of 3 seconds the limit is 3000 ms. If the thread wakes
					// early at start + 1200 ms, it sleeps another 1800 ms, so an interrupt only
					// makes it recompute the remaining time. It stops once the remaining time is
					// below zero.
					long remainingMillis = interstitialTimeoutSec * 1000;
					
					while (true) {
						long currentTime = Calendar.getInstance().getTimeInMillis();
						remainingMillis = interstitialTimeoutSec * 1000 - (currentTime - interstitialTimeoutStart);
						if (remainingMillis < 0) {
							// A timeout reports VALDELIX_NETWORK_TIMEOUT from this background
							// thread while the lock is held. If the ad was already reported, the
							// thread just exits, so it is never cancelled and always runs until
							// the limit.
							synchronized (interstitialTimeoutFlag) {
								if (!interstitialTimeoutFlag[0]) {
									interstitialTimeoutFlag[0] = true;
									LogUtils.debug("openInterstitial: Timeout.");
									if (webViewListener != null) {
										webViewListener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NETWORK_TIMEOUT));
									}
								}
							}
							break;
						} else {
							try {
								Thread.sleep(remainingMillis);
							} catch (InterruptedException e) {
							}
						}
					}
				}
			};
			
			// The timer starts before the status request, so the limit covers the status call, the
			// login wait and the list request together.
			threadTimeout.start();
			
			getAdStatus(ValdelixConsts.AdModel.INTERSTITIAL, getstatHandler);
		}
	}
	
	/**
	 * ☆API☆ 広告を設置可能か判断し、成功していたらアプリ画面に設置
	 * @param activity 呼び出し元アクティビティ
	 * @param parent 配置する親となるViewGroup
	 * @param r 配置する領域
	 * @param adModel 広告モデル
	 * @param adLocation 広告ロケーションID
	 * @param vAlign 上寄せか下寄せか
	 * @param alpha 背景の透過度
	 * @param webViewListener オープン時のイベント通知用
	 */
	public void openAdAreaOnScreen(final Activity activity, final ViewGroup parent, final Rect r, final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign, final int alpha, final ValdelixWebViewListener webViewListener) {
		if (Utils.initCheck(null, webViewListener)) {
			if (activity == null) {
				if (webViewListener != null) {
					webViewListener.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
				}
				return;
			}
			
			ValdelixNetworkHandler getstatHandler = new ValdelixNetworkHandler() {
				@Override
				public void onSuccess(Object result) {
					boolean res = false;
					if (result instanceof Integer) {
						res = (((Integer)result).intValue() == 1);
					}

					if (res) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ValdelixAdViewScreen avs = new ValdelixAdViewScreen(activity, _sdkType, webViewListener);
								
								avs.open(parent, r, adModel, adLocation, vAlign, alpha);
							}
						});
					} else {
						if (webViewListener != null) {
							webViewListener.OnClosedWithError(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(),
									ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					if (webViewListener != null) {
						webViewListener.OnFailedOpen(e);
					}
				}
			};

			getAdStatus(adModel, getstatHandler);
		}
	}
	
	/**
	 * インタースティシャル広告の起動判断
	 * @param adLocation 広告ロケーションID
	 * @param handler ネットワーク通信完了後に実行するコールバック
	 */
	public void drawInterstitialFlag(final String adLocation, final ValdelixNetworkHandler handler) {
		final ValdelixHttpJsonResponseHandler interstitialListHandler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject responseJson) {
				try {
					JSONArray list = responseJson.getJSONArray("list");
					
					// The handler receives a Boolean that is true only for a non-empty list. A
					// response without "list" is reported as a failure.
					ValdelixNetworkHandler.sendSuccess(handler, list.length() > 0);
				} catch (JSONException e) {
					ValdelixNetworkHandler.sendFailure(handler, e);
				}
			}

			@Override
			protected void onFailure(Throwable e, JSONObject responseJson) {
				ValdelixNetworkHandler.sendFailure(handler, e);
			}
		};

		ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				String url = ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX.getUrl();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("is_sdk", "1"));
				params.add(new BasicNameValuePair("test_flg", "0"));
				params.add(new BasicNameValuePair("format", "json"));
				params.add(new BasicNameValuePair("ad_location", adLocation));
				params.add(new BasicNameValuePair("ad_model", ValdelixConsts.AdModel.INTERSTITIAL.getAdModelString()));

				List<String> installedAdidList = getInstalledAdidList();
				for (String ad_id : installedAdidList) {
					// Empty or null ad IDs from the cache are not sent.
					if (ad_id != null && !ad_id.equals("") && params != null) {
						params.add(new BasicNameValuePair("install_ad_id_list[]", ad_id));
					}
				}

				ValdelixHttpClient client = getHttpClient();
				client.get(url, params, interstitialListHandler);
			}

			@Override
			public void onFailure(Throwable e) {
				ValdelixNetworkHandler.sendFailure(handler, e);
			}
		};

		waitForLogin(onLoginHandler);
	}

	/**
	 * インストール済みアプリリストリクエスト発行
	 */
	public void makeInstalledPackagesCache() {
		ValdelixNetworkHandler appliListHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				JSONArray list = (JSONArray)result;
				makeInstalledAppliList(list);
			}

			@Override
			public void onFailure(Throwable e) {
			}
		};

		getAppliList(appliListHandler);
	}

	private static final String L7_INSTALLED_ADID_CACHE_KEY = "packageInstalled_L7";
	/**
	 * インストール済みアプリのリストをキャッシュに保存
	 * @param list アプリのリスト
	 */
	private void makeInstalledAppliList(JSONArray list) {
		Map<String, String> packageMap = new HashMap<String, String>();
		Map<String, String> adidMap = new HashMap<String, String>();

		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				try {
					JSONObject json = list.getJSONObject(i);
					Object default_package = json.get("default_package");
					String ad_id = json.getString("ad_id");

					// Entries whose package or ad_id is JSON null are skipped, and entries that
					// fail to parse are skipped silently by the catch below.
					if (default_package != null && default_package != JSONObject.NULL && ad_id != null && ad_id != JSONObject.NULL) {
						// The key joins ad_id and package. The same ad_id with different packages
						// is kept apart, while a repeated pair collapses into one entry.
						String mapkey = ad_id + "_" + (String)default_package;
						// パッケージ名と ad_id をMapに保存する (後にadidをリストに保存)
						packageMap.put(mapkey, (String)default_package);
						adidMap.put(mapkey, ad_id);
					}
				} catch (JSONException e) {
				}
			}
			
			List<String> installedAdidList = new ArrayList<String>();
			for (String key : packageMap.keySet()) {
				if (isInstalledAppli(packageMap.get(key))) {
					installedAdidList.add(adidMap.get(key));	// アプリがインストールされている場合のみ、ad_idをリストに追加
				}
			}
			
			// 259200 is 3 × 24 × 3600. A null list still overwrites the cache with an empty list.
			ValdelixCache.setCache(L7_INSTALLED_ADID_CACHE_KEY, installedAdidList, 259200);
		} else {
			ValdelixCache.setCache(L7_INSTALLED_ADID_CACHE_KEY, new ArrayList<String>(), 259200);
		}
	}

	/**
	 * インストール済みアプリのadidリストをキャッシュから取得
	 * @return インストール済みアプリのadidリスト
	 */
	public static List<String> getInstalledAdidList() {
		// This never returns null. A missing or expired cache gives an empty list, so the
		// interstitial request simply carries no installed IDs.
		List<String> installedAdidList = (List<String>)ValdelixCache.getCache(L7_INSTALLED_ADID_CACHE_KEY);
		if (installedAdidList == null) {
			installedAdidList = new ArrayList<String>();
		}

		return installedAdidList;
	}

	/**
	 * ☆API☆ 未読数取得
	 * @param adModel リコメンド広告の形式
	 * @param adLocation リコメンド広告の配信枠
	 * @param handler ネットワーク通信完了後に実行するコールバック
	 */
	public void getUnreadCount(final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixNetworkHandler handler) {

		if (Utils.initCheck(handler, null)) {

			final ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {
				@Override
				protected void onSuccess(JSONObject responseJson) {
					try {
						int count = responseJson.getInt("unread_count");
						// The count is passed to the handler directly, so the handler must not be
						// null here.
						handler.onSuccess(Integer.valueOf(count));
					} catch (JSONException e) {
						ValdelixNetworkHandler.sendFailure(handler, e);
					}
				}

				@Override
				protected void onFailure(Throwable e, JSONObject responseJson) {
					ValdelixNetworkHandler.sendFailure(handler, e);
				}
			};

			final ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
				@Override
				public void onSuccess(Object result) {
					// The login result must be a Boolean. False is turned into a "Login failed"
					// failure without sending the request.
					boolean res = (Boolean)result;
					if (res) {

						ValdelixHttpClient client = getHttpClient();
						List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
						parameters.add(new BasicNameValuePair("ad_model", adModel.getAdModelString()));
						parameters.add(new BasicNameValuePair("ad_location", adLocation));
						parameters.addAll(ValdelixSettings.getUaParamsGET());

						client.get(ValdelixApiUrl.URL.RECOMMEND_L11_APP_READ_CHECKALLREAD.getUrl(), parameters, checkListHandler);
					} else {
						ValdelixNetworkHandler.sendFailure(handler, "Login failed");
					}
				}

				@Override
				public void onFailure(Throwable e) {
					ValdelixNetworkHandler.sendFailure(handler, e);
				}
			};

			waitForLogin(onLoginHandler);
		}
	}

}
