/*
 * Runs the reward network flow on top of the shared core: it registers the install, carries over
 * old UDIDs found in other installed apps, gates ad views on initialization and server ad status,
 * and reports and caches which listed apps are on the device. Initialization chains asynchronous
 * steps through handlers: the install post, then an index lookup that collects old UDIDs from
 * other apps' content providers, then one registration post per collected UDID. Only after all of
 * these steps succeed is the encrypted initialized flag written. Two values persist in the SDK's
 * shared preferences through _work, each encrypted with its own key string: the initialized flag
 * and the campaign flag. The ad-opening methods require that flag, ask getAdStatus, and build the
 * view on the UI thread only when the status is the Integer 1. Installed-app data lives in the
 * shared cache under two keys: the raw R9 list, and the derived installed-id list that
 * getInstalledAppliIdList reads statically.
 */
package jp.valdelix.sdk.reward;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 報酬型ネットワークのAPI呼び出し実装クラス
 */
public class RewardNetworkCore extends ValdelixCore
{
	/**
	 * Cache key for the list of appli_id values whose default_package is installed;
	 * makeInstalledAppliList writes it and getInstalledAppliIdList reads it, so both must use this
	 * same key.
	 */
	private static final String R9_INSTALLED_APPLIID_CACHE_KEY = "packageInstalled_R9";

	/**
	 * 報酬型ネットワークのコアインスタンスを生成します。
	 */
	public RewardNetworkCore()
	{
		super();
		this._work = new ValdelixWorks();
		this._sdkType = RewardNetworkConsts.sdkType;
		// The preferences are chosen by _sdkType, so the type is assigned first, and they must be
		// set on _work before any getSharedPrefs or putSharedPrefs call.
		this._work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
		this._work.setSdkType(_sdkType);
	}

	/**
	 * 報酬型ネットワークの初期化が済んでいるかどうかを文字列で判定します。
	 *
	 * @return 報酬型ネットワークの初期化が済んでいる場合は "1"
	 */
	public String getInitializeFlg()
	{
		String retval = null;
		// When initCheck fails, the stored value is not read and null is returned.
		if (Utils.initCheck(null, null))
		{
			String encInitializeFlg = _work.getSharedPrefs(RewardNetworkConsts.initializeFlgPrefKey);
			// The stored value is ciphertext written by installHandler in initialize; decryption
			// must use the same key string as encryptAES128 there, or the flag never reads back as
			// "1".
			retval = (encInitializeFlg != null ? EncryptionUtils.decryptAES128("RewardInitializedFlg", encInitializeFlg) : null);
		}
		return retval;
	}

	/**
	 * 報酬型ネットワークの初期化が済んでいるかどうかを真偽値で判定します。
	 *
	 * @return 報酬型ネットワークの初期化が済んでいる場合は {@code true}
	 */
	private boolean isInitialized()
	{
		String flg = getInitializeFlg();
		// Only the exact string "1" counts; null or any other decrypted text means not
		// initialized.
		return (flg != null && flg.equals("1"));
	}

	/**
	 * 報酬型ネットワークを初期化します。
	 *
	 * 未初期化の場合はアプリケーションインストールログをポストし、旧UDIDの登録を確認します。
	 *
	 * @param handler
	 *            処理終了時の挙動を決める {@code ValdelixNetworkHandler}
	 */
	public void initialize(final ValdelixNetworkHandler handler)
	{
		// Last step of the chain, run after every collected old UDID has been registered: it
		// writes the encrypted "1" flag, then reports the current UDID to the caller.
		final ValdelixNetworkHandler installHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result)
			{
				_work.putSharedPrefs(RewardNetworkConsts.initializeFlgPrefKey, EncryptionUtils.encryptAES128("RewardInitializedFlg", "1"));
				LogUtils.debug("########## reward initialize finished. ##########");
				if (handler != null)
				{
					handler.onSuccess(ValdelixSettings.getUdid());
				}
			}

			@Override
			public void onFailure(Throwable error)
			{
				// Clearing the flag on failure makes the next initialize call rerun the whole
				// chain instead of treating a partial run as done.
				_work.delSharedPrefs(RewardNetworkConsts.initializeFlgPrefKey);
				LogUtils.debug("### failed to post application install.");
				if (handler != null)
				{
					handler.onFailure(error);
				}
			}
		};

		// Runs after the install post succeeds, or after it is skipped because a campaign flag is
		// stored, and moves on to the old-UDID lookup with installHandler as its continuation.
		final ValdelixNetworkHandler udidCheckHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result)
			{
				checkUdidApplicationInstall(installHandler);
			}

			@Override
			public void onFailure(Throwable error)
			{
				_work.delSharedPrefs(RewardNetworkConsts.initializeFlgPrefKey);
				LogUtils.debug("### failed to post application install.");
				if (handler != null)
				{
					handler.onFailure(error);
				}
			}
		};

		LogUtils.debug("########## reward initialize started. ##########");
		// The chain reruns when the flag is missing or no UDID is set, even if the flag reads "1";
		// otherwise the caller gets the current UDID at once with no network call.
		if (!isInitialized() || ValdelixSettings.getUdid() == null)
		{
			postApplicationInstall(udidCheckHandler);
		}
		else
		{
			LogUtils.debug("########## reward already initialized. ##########");
			if (handler != null)
			{
				handler.onSuccess(ValdelixSettings.getUdid());
			}
		}
	}

	/**
	 * リワードビューを開きます。
	 *
	 * @param activity
	 *            {@code Activity}オブジェクト
	 * @param adLocation
	 *            枠ID
	 * @param webViewListener
	 *            リワードビュークローズ時に挙動を決める {@code ValdelixWebViewListener}
	 */
	public void openAdScreen(Activity activity, String adLocation, ValdelixWebViewListener webViewListener)
	{
		// Full-screen case: no parent, no rect, no vertical alignment and alpha 0, with the
		// REWARDVIEW model.
		openAdAreaOnScreen(activity, null, null, AdModel.REWARDVIEW, adLocation, null, 0, webViewListener);
	}

	/**
	 * リワードビューを開きます。
	 *
	 * @param activity
	 *            {@code Activity}オブジェクト
	 * @param parentLayout
	 *            リワードビューを表示する{@code ViewGroup}オブジェクト
	 * @param adLocation
	 *            枠ID
	 * @param webViewListener
	 *            リワードビュークローズ時に挙動を決める {@code ValdelixWebViewListener}
	 */
	public void openAdAreaOnScreen(Activity activity, ViewGroup parentLayout, Rect r, AdModel adModel, String adLocation, AdVerticalAlign vAlign, int alpha,
			ValdelixWebViewListener webViewListener)
	{
		if (Utils.initCheck(null, webViewListener))
		{
			// With a listener present, an uninitialized SDK is reported through OnFailedOpen and
			// the method returns before any network call.
			if (!isInitialized() && webViewListener != null)
			{
				webViewListener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
				return;
			}

			// Parameters are copied into final locals so the anonymous handler and Runnable below
			// can capture them.
			final Activity fActivity = activity;
			final ViewGroup fParent = parentLayout;
			final AdModel fAdModel = adModel;
			final String fAdLocation = adLocation;
			final AdVerticalAlign fVAlign = vAlign;
			final int fAlpha = alpha;
			final ValdelixWebViewListener fListener = webViewListener;
			final Rect r1 = r;
			ValdelixNetworkHandler getstatHandler = new ValdelixNetworkHandler()
			{
				@Override
				public void onSuccess(Object result)
				{
					// Only an Integer equal to 1 opens the view; any other result, including null
					// or another type, goes to OnClosedWithError with the no-content code.
					if (result instanceof Integer && ((Integer) result).intValue() == 1)
					{
						// Android views must be created and attached on the UI thread, so view
						// creation is posted to the activity rather than run on the status
						// callback's thread.
						fActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								ValdelixAdViewScreen avs = new ValdelixAdViewScreen(fActivity, _sdkType, fListener);
								avs.open(fParent, r1, fAdModel, fAdLocation, fVAlign, fAlpha);
							}
						});
					}
					else
					{
						if (fListener != null)
						{
							fListener.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
						}
					}
				}

				@Override
				public void onFailure(Throwable error)
				{
					if (fListener != null)
					{
						fListener.OnFailedOpen(error);
					}
				}
			};

			// The status request is keyed by the ad model only; adLocation is used later, when the
			// view opens.
			getAdStatus(fAdModel, getstatHandler);
		}
	}

	/**
	 * リワードビューを指定領域内に開きます。
	 *
	 * @param activity
	 *            {@code Activity}オブジェクト
	 * @param parentLayout
	 *            リワードビューを表示する{@code ViewGroup}オブジェクト
	 * @param adLocation
	 *            枠ID
	 * @param webViewListener
	 *            リワードビュークローズ時に挙動を決める {@code ValdelixWebViewListener}
	 */
	public void openAdArea(Activity activity, ViewGroup parentLayout, Rect r, String adLocation, ValdelixWebViewListener webViewListener)
	{
		// Area variant that delegates to the private overload with the REWARDVIEW model and no
		// vertical alignment.
		openAdArea(activity, parentLayout, r, AdModel.REWARDVIEW, adLocation, null, 100, webViewListener);
	}

	/**
	 * リワードビューを指定領域内に開きます。
	 *
	 * @param activity
	 *            {@code Activity}オブジェクト
	 * @param parentLayout
	 *            リワードビューを表示する{@code ViewGroup}オブジェクト
	 * @param adLocation
	 *            枠ID
	 * @param webViewListener
	 *            リワードビュークローズ時に挙動を決める {@code ValdelixWebViewListener}
	 */
	private void openAdArea(Activity activity, ViewGroup parentLayout, Rect r, AdModel adModel, String adLocation, AdVerticalAlign vAlign, int alpha,
			ValdelixWebViewListener webViewListener)
	{
		if (Utils.initCheck(null, webViewListener))
		{
			if (!isInitialized() && webViewListener != null)
			{
				webViewListener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
				return;
			}

			final Activity fActivity = activity;
			final ViewGroup fParent = parentLayout;
			final AdModel fAdModel = adModel;
			final String fAdLocation = adLocation;
			final AdVerticalAlign fVAlign = vAlign;
			final ValdelixWebViewListener fListener = webViewListener;
			final Rect r1 = r;
			ValdelixNetworkHandler getstatHandler = new ValdelixNetworkHandler()
			{
				@Override
				public void onSuccess(Object result)
				{
					if (result instanceof Integer && ((Integer) result).intValue() == 1)
					{
						fActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Unlike openAdAreaOnScreen, this builds the area view type, and
								// its open call takes no alpha value.
								ValdelixAdViewArea ava = new ValdelixAdViewArea(fActivity, _sdkType, fListener);
								ava.open(fParent, r1, fAdModel, fAdLocation, fVAlign);
							}
						});
					}
					else
					{
						if (fListener != null)
						{
							fListener.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
						}
					}
				}

				@Override
				public void onFailure(Throwable error)
				{
					if (fListener != null)
					{
						fListener.OnFailedOpen(error);
					}
				}
			};

			getAdStatus(fAdModel, getstatHandler);
		}
	}

	/**
	 * アプリケーションインストールログをポストします。
	 */
	protected void postApplicationInstall(final ValdelixNetworkHandler handler)
	{
		// Each request method here starts with this Android version gate: it reports the
		// not-supported error to a non-null handler and returns without sending a request.
		if (!Utils.isSupportedAndroidVersion())
		{
			if (handler != null)
			{
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return;
		}

		String encCampaignFlg = _work.getSharedPrefs(RewardNetworkConsts.campaignFlgPrefKey);
		String campaignFlg = (encCampaignFlg != null ? EncryptionUtils.decryptAES128("RewardCampaignFlg", encCampaignFlg) : null);
		// A stored campaign flag means an earlier install post succeeded, so the post is skipped
		// and the chain continues with a null result.
		if (campaignFlg != null)
		{
			LogUtils.debug("### post application already finished.");
			handler.onSuccess(null);
			return;
		}

		ValdelixHttpClient client = getHttpClient();

		final List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("appli_id", ValdelixSettings.getAppliId()));
		parameters.add(new BasicNameValuePair("udid", ValdelixSettings.getUdid()));
		// The request carries the app id, the current UDID and the shared user-agent POST
		// parameters.
		parameters.addAll(ValdelixSettings.getUaParamsPOST());
		client.post(ValdelixApiUrl.URL.REWARD_R1_APP_INSTALL.getUrl(), parameters, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject responseJson)
			{
				try
				{
					LogUtils.debug("### post application install successful. response=" + responseJson.toString(4));
					// Success needs status true and the exact expected error_code string.
					// Otherwise the first match in order sets the error: two specific error_code
					// values, then kind "authorization", then kind "parameter_error", else an
					// unexpected error. A missing key makes getString throw, and that exception is
					// passed to the handler below.
					if (!responseJson.getBoolean("status") || !"100000000".equals(responseJson.getString("error_code")))
					{
						if ("202400001".equals(responseJson.getString("error_code")))
						{
							handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_APPLICATION_NOT_FOUND));
						}
						else if ("999999999".equals(responseJson.getString("error_code")))
						{
							handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_APPLICATION_INSTALL_ERROR));
						}
						else if ("authorization".equals(responseJson.getString("kind")))
						{
							handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
						}
						else if ("parameter_error".equals(responseJson.getString("kind")))
						{
							handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
						}
						else
						{
							handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
					}
					else
					{
						// campaign_flg is stored encrypted and lets later runs skip this post; if
						// the key is absent, getString throws, nothing is stored and failure is
						// reported.
						String campaignFlg = responseJson.getString("campaign_flg");
						_work.putSharedPrefs(RewardNetworkConsts.campaignFlgPrefKey, EncryptionUtils.encryptAES128("RewardCampaignFlg", campaignFlg));
						handler.onSuccess(null);
					}
				}
				catch (JSONException e)
				{
					LogUtils.printStackTrace(e);
					handler.onFailure(e);
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject responseJson)
			{
				// Transport and HTTP-level failures pass through unchanged.
				handler.onFailure(error);
			}
		});
	}

	/**
	 * 導入済みの他アプリに残る旧UDIDを取得し、登録を確認します
	 */
	protected void checkUdidApplicationInstall(final ValdelixNetworkHandler handler)
	{
		if (!Utils.isSupportedAndroidVersion())
		{
			if (handler != null)
			{
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return;
		}

		ValdelixHttpClient client = getHttpClient();

		// Fetches the appli index using the shared user-agent GET parameters.
		client.get(ValdelixApiUrl.URL.REWARD_R7_APP_APPLIID_INDEX.getUrl(), ValdelixSettings.getUaParamsGET(), new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject responseJson)
			{
				try
				{
					LogUtils.debug("### get appli_id index successful.");
					if (!responseJson.getBoolean("status") || !"100000000".equals(responseJson.getString("error_code")))
					{
						handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
					else
					{
						JSONArray list = responseJson.optJSONArray("list");
						List<String> appliList = new ArrayList<String>();
						for (int i = 0; i < list.length(); i++)
						{
							// Each entry is parsed in its own try, so a malformed entry or a
							// content-provider error is logged and skipped without stopping the
							// loop.
							try
							{
								JSONObject appliInfo = list.getJSONObject(i).getJSONObject("appli_info");

								// indexで取得したパッケージがAppli導入されているか判定
								String default_package = appliInfo.getString("default_package");
								// Entries whose package is this app itself are skipped, so only
								// other installed apps are queried for an old UDID.
								if (Utils.isInstalledAppli(default_package) && !ValdelixSettings.getContext().getPackageName().equals(default_package))
								{
									// contentProviderから旧UDIDを取り出す
									String appli_id = appliInfo.getString("appli_id");
									String udid = Udid.getUdidfromContentProvider(appli_id);
									// An entry is collected only when the provider returns a
									// non-empty UDID that differs from the current one, encoded as
									// "appli_id:udid"; e.g. id "12" with udid "abc" becomes
									// "12:abc".
									if (udid != null && !udid.isEmpty() && !ValdelixSettings.getUdid().equals(udid))
									{
										appliList.add(appli_id + ":" + udid);
									}
								}
							}
							catch (Exception e)
							{
								LogUtils.printStackTrace(e);
							}
						}
						// Starts the sequential registration even when appliList is empty; the
						// overload then succeeds immediately.
						checkUdidApplicationInstall(appliList, handler);
					}
				}
				catch (JSONException e)
				{
					LogUtils.printStackTrace(e);
					handler.onFailure(e);
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject responseJson)
			{
				handler.onFailure(error);
			}
		});
	}

	/**
	 * 旧UDIDと現在のUDIDを順に登録します
	 */
	protected void checkUdidApplicationInstall(final List<String> installAppliList, final ValdelixNetworkHandler handler)
	{
		if (!Utils.isSupportedAndroidVersion())
		{
			if (handler != null)
			{
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return;
		}

		// Recursion ends on an empty list with onSuccess(true). The list is consumed from the
		// front, so the caller's list shrinks by one entry per step.
		if (installAppliList.size() == 0)
		{
			handler.onSuccess(true);
			return;
		}
		// Splits on ":" and uses the first two parts; e.g. "12:abc" gives appli_id "12" and
		// old_udid "abc", and any text after a second colon is dropped.
		String[] appli_info = installAppliList.get(0).split(":");
		installAppliList.remove(0);
		String appli_id = appli_info[0];
		String old_udid = appli_info[1];

		// Compares against getUdid() read again at this step; equal entries are skipped without a
		// request.
		if (!ValdelixSettings.getUdid().equals(old_udid))
		{
			final List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			parameters.add(new BasicNameValuePair("appli_id", appli_id));
			parameters.add(new BasicNameValuePair("old_udid", old_udid));
			parameters.add(new BasicNameValuePair("udid", ValdelixSettings.getUdid()));
			LogUtils.debug(parameters.toString());
			ValdelixHttpClient client = getHttpClient();
			// Posts to the same install endpoint as postApplicationInstall, adding old_udid next
			// to the current udid.
			client.post(ValdelixApiUrl.URL.REWARD_R1_APP_INSTALL.getUrl(), parameters, new ValdelixHttpJsonResponseHandler() {
				@Override
				protected void onSuccess(JSONObject responseJson)
				{
					// The next entry is sent only after this response arrives, so posts run one at
					// a time in list order; the body is not inspected, so any HTTP success
					// advances.
					checkUdidApplicationInstall(installAppliList, handler);
				}

				@Override
				protected void onFailure(Throwable error, JSONObject responseJson)
				{
					LogUtils.printStackTrace(error);
					// The first failed post ends the chain, and the remaining entries are not
					// sent.
					handler.onFailure(error);
				}
			});
		}
		else
		{
			checkUdidApplicationInstall(installAppliList, handler);
		}
	}

	/**
	 * 端末に全てのAppliがインストールされているかどうかをチェックします。 結果は handler に渡します。
	 *
	 * @param handler
	 *            処理終了時の挙動を決める {@code ValdelixNetworkHandler}
	 */
	public void getAllInstallFlg(final ValdelixNetworkHandler handler)
	{
		if (!Utils.isSupportedAndroidVersion())
		{
			if (handler != null)
			{
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return;
		}
		// Final step: reads all_install_flg as a string from the successful response; results that
		// are not a JSONObject are not forwarded.
		final ValdelixNetworkHandler appListHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result)
			{
				if (result instanceof JSONObject)
				{
					try
					{
						String allInstallFlg = ((JSONObject) result).getString("all_install_flg");
						handler.onSuccess(allInstallFlg);
					}
					catch (JSONException e)
					{
						LogUtils.printStackTrace(e);
						handler.onFailure(e);
					}
				}
			}

			@Override
			public void onFailure(Throwable error)
			{
				LogUtils.printStackTrace(error);
				handler.onFailure(error);
			}
		};

		final ValdelixNetworkHandler sessionHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result)
			{
				getAllInstallFlgMain(appListHandler);
			}

			@Override
			public void onFailure(Throwable error)
			{
				LogUtils.printStackTrace(error);
				handler.onFailure(error);
			}
		};

		// The check request is sent only after waitForLogin reports success; a login failure goes
		// straight to the caller.
		waitForLogin(sessionHandler);
	}

	private void getAllInstallFlgMain(final ValdelixNetworkHandler handler)
	{
		ValdelixHttpJsonResponseHandler responseHandler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject response)
			{
				try
				{
					// In this block only toString(4) for the debug log can throw JSONException,
					// since the checks below use opt methods.
					LogUtils.debug(response.toString(4));

					// optBoolean and optString turn missing keys into failure instead of throwing;
					// success again needs status true plus the expected error_code string.
					if (response.optBoolean("status") && "100000000".equals(response.optString("error_code", "")))
					{
						handler.onSuccess(response);
					}
					else if ("parameter_error".equals(response.optString("kind", "")))
					{
						handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
					}
					else
					{
						handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				}
				catch (JSONException e)
				{
					LogUtils.printStackTrace(e);
					handler.onFailure(e);
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject responseJson)
			{
				LogUtils.printStackTrace(error);
				handler.onFailure(error);
			}
		};

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		// The only query parameter is format=json; unlike the other GETs here, the user-agent
		// parameters are not added.
		parameters.add(new BasicNameValuePair("format", "json"));
		ValdelixHttpClient client = getHttpClient();

		client.get(ValdelixApiUrl.URL.REWARD_R11_APP_CHECK_ALL_INSTALLED.getUrl(), parameters, responseHandler);
	}

	/**
	 * Appliのインストール情報を報告します。 10件を超える分は続けて報告します。
	 *
	 * @param handler
	 *            処理終了時の挙動を決める {@code ValdelixNetworkHandler}
	 */
	protected void postAppliInstallReport(final List<String> appliIdList, final ValdelixNetworkHandler handler)
	{
		if (!Utils.isSupportedAndroidVersion())
		{
			if (handler != null)
			{
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return;
		}

		final List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		final List<String> retryList = new ArrayList<String>();
		// Splits the input into a batch of the first 10 ids, sent now as repeated appli_id_list[]
		// values, and a remainder sent by a recursive call after this batch succeeds; e.g. 23 ids
		// go out as 10, 10, then 3.
		for (int i = 0; i < appliIdList.size(); i++)
		{
			if (i < 10)
			{
				parameters.add(new BasicNameValuePair("appli_id_list[]", appliIdList.get(i)));
			}
			else
			{
				retryList.add(appliIdList.get(i));
			}
		}

		LogUtils.debug(parameters.toString());
		ValdelixHttpClient client = getHttpClient();
		client.post(ValdelixApiUrl.URL.REWARD_R8_APP_INSTALL_REPORT_REGIST.getUrl(), parameters, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject response)
			{
				try
				{
					if (response.getBoolean("status") && "100000000".equals(response.getString("error_code")))
					{
						// Recurses only on a success response; any failure ends the sequence and
						// the later batches are not sent.
						if (retryList.size() > 0)
						{
							postAppliInstallReport(retryList, handler);
						}
						else
						{
							handler.onSuccess(true);
						}
					}
					else
					{
						handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				}
				catch (JSONException e)
				{
					LogUtils.printStackTrace(e);
					handler.onFailure(e);
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject responseJson)
			{
				LogUtils.printStackTrace(error);
				handler.onFailure(error);
			}
		});
	}

	/**
	 * Appliリストの取得を行います。本メソッドはキャッシュされた情報がない場合のみ、直接通信してAppli情報を取得します。
	 * 取得した情報はキャッシュされます。
	 *
	 * @param handler
	 *            処理終了時の挙動を決める {@code ValdelixNetworkHandler}
	 */
	public void getAppliList_R9(final ValdelixNetworkHandler handler)
	{
		// The cache tag is the SDK type name plus "_R9".
		final String cacheTag = _sdkType.getTypeName() + "_R9";
		final ValdelixNetworkHandler sessionHandler = new ValdelixNetworkHandler()
		{
			@Override
			public void onSuccess(Object result)
			{
				// The cache is checked only after login succeeds, so a cached list is not returned
				// when waitForLogin fails.
				JSONArray list = (JSONArray) ValdelixCache.getCache(cacheTag);
				if (list != null)
				{
					LogUtils.debug("=== get Appli list (" + cacheTag + ") : cached");
					handler.onSuccess(list);
				}
				else
				{
					String url = ValdelixApiUrl.URL.REWARD_R9_APP_INSTALLED_APPLIID_INDEX.getUrl();

					LogUtils.debug(">>> get Appli list (" + cacheTag + ")");
					ValdelixHttpClient client = getHttpClient();
					List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
					parameters.addAll(ValdelixSettings.getUaParamsGET());
					client.get(url, parameters, new ValdelixHttpJsonResponseHandler()
					{
						@Override
						protected void onSuccess(JSONObject response)
						{
							try
							{
								JSONArray list = response.getJSONArray("list");

								LogUtils.debug("<<< get Appli list (" + cacheTag + ")");
								// Only the "list" array is cached; a response without it throws,
								// nothing is cached and the failure is reported.
								ValdelixCache.setCache(cacheTag, list);
								handler.onSuccess(list);
							}
							catch (JSONException e)
							{
								LogUtils.printStackTrace(e);
								LogUtils.debug("<<< get Appli list (" + cacheTag + ") : failed");
								handler.onFailure(e);
							}
						}

						@Override
						protected void onFailure(Throwable error, JSONObject responseJson)
						{
							LogUtils.printStackTrace(error);
							LogUtils.debug("<<< get Appli list (" + cacheTag + ") : failed");
							handler.onFailure(error);
						}
					});
				}
			}

			@Override
			public void onFailure(Throwable error)
			{
				LogUtils.printStackTrace(error);
				LogUtils.debug("<<< get Appli list (" + cacheTag + ") : failed");
				handler.onFailure(error);
			}
		};

		waitForLogin(sessionHandler);
	}

	/**
	 * インストール済みAppliのキャッシュを作成します。
	 */
	public void makeInstalledPackagesCache()
	{
		// List-fetch failures are ignored, so the installed-id cache entry is left as it was.
		final ValdelixNetworkHandler appliListHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result)
			{
				JSONArray list = (JSONArray) result;
				// The cast relies on getAppliList_R9 delivering a JSONArray, which both its cached
				// and fresh paths do.
				makeInstalledAppliList(list);
			}

			@Override
			public void onFailure(Throwable error)
			{
			}
		};
		getAppliList_R9(appliListHandler);
	}

	private void makeInstalledAppliList(JSONArray list)
	{
		if (list != null)
		{
			List<String> installedList = new ArrayList<String>();
			for (int i = 0; i < list.length(); i++)
			{
				try
				{
					// Each entry is parsed separately; an entry missing appli_info, appli_id or
					// default_package is logged and skipped. Unlike the old-UDID lookup, this
					// app's own package is not excluded here.
					JSONObject appli_info = list.getJSONObject(i).getJSONObject("appli_info");
					String appli_id = appli_info.getString("appli_id");
					String default_package = appli_info.getString("default_package");
					if (Utils.isInstalledAppli(default_package))
					{
						installedList.add(appli_id);
					}
				}
				catch (JSONException e)
				{
					LogUtils.printStackTrace(e);
				}
			}
			// キャッシュに保存
			ValdelixCache.setCache(R9_INSTALLED_APPLIID_CACHE_KEY, installedList, 259200);
			// インストール済みのものを報告する
			if (installedList.size() > 0)
			{
				// The installed list is cached before reporting, so getInstalledAppliIdList sees
				// it whatever the report outcome; report failures are only logged.
				postAppliInstallReport(installedList, new ValdelixNetworkHandler() {
					@Override
					public void onSuccess(Object result)
					{
					}

					@Override
					public void onFailure(Throwable error)
					{
						LogUtils.printStackTrace(error);
					}
				});
			}
		}
		else
		{
			// A null list still overwrites the key, with an empty list.
			ValdelixCache.setCache(R9_INSTALLED_APPLIID_CACHE_KEY, new ArrayList<String>(), 259200);
		}
	}

	/**
	 * Static reader of the cache written by makeInstalledAppliList; returns a new empty list when
	 * nothing is cached. The unchecked cast relies on the key holding only List<String> values,
	 * which both writes in this class store.
	 */
	public static List<String> getInstalledAppliIdList()
	{

		List<String> installedList = (List<String>) ValdelixCache.getCache(R9_INSTALLED_APPLIID_CACHE_KEY);
		return (installedList == null ? new ArrayList<String>() : installedList);
	}

	/**
	 * キャンペーンフラグを取得します。
	 *
	 * @return 保存済みのキャンペーンフラグ、未保存の場合は {@code null}
	 */
	public String getCampaignFlg()
	{
		// Reads the same encrypted preference that postApplicationInstall checks and writes,
		// decrypted with the matching key string; returns null when nothing is stored.
		String encCampaignFlg = _work.getSharedPrefs(RewardNetworkConsts.campaignFlgPrefKey);
		return (encCampaignFlg != null ? EncryptionUtils.decryptAES128("RewardCampaignFlg", encCampaignFlg) : null);
	}
}
