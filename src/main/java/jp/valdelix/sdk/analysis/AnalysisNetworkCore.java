/*
 * Sends analysis events to the server. Each event goes through postAnalysisData, which first has
 * Udid.createUdid make sure a udid exists. It then posts udid, action code, optional result and
 * user ids and UA parameters, and reports to the caller's handler. First-boot and daily reports
 * are deduplicated through encrypted values in the SDK's shared preferences. The first-boot report
 * stops once "1" is stored, and the daily report runs once per yyyyMMdd day. Ad impressions skip
 * the udid step and post to a separate URL, using a client chosen by the caller's SDK type.
 */
package jp.valdelix.sdk.analysis;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisNetworkCore extends ValdelixCore {

	public AnalysisNetworkCore() {
		// The work object and SDK type must be set before the preferences are bound, because the
		// preference lookup uses _sdkType. Both dedup checks depend on these preferences.
		_work = new ValdelixWorks();
		_sdkType = AnalysisNetworkConsts.sdkType;
		_work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
	}

	/**
	 * 初期化処理
	 */
	public void initialize(final ValdelixNetworkHandler handler) {

		// No setup is done here; the handler always receives success with true.
		LogUtils.debug("########## analysis initialize started. ##########");

		LogUtils.debug("########## analysis initialize finished. ##########");

		// 成功
		ValdelixNetworkHandler.sendSuccess(handler, true);

		return;
	}

	/**
	 * アナリシスイベントをサーバに送信する。
	 *
	 * @param result_id
	 *            result_id
	 * @param handler
	 *            送信成功／失敗のコールバッククラス
	 */
	public void postAnalysisData(final AnalysisNetworkConsts.ActionType action_type,
			final String result_id, final ValdelixNetworkHandler handler) {

		// 下位ハンドラ
		ValdelixNetworkHandler postAnalysisDataSubHandler = new ValdelixNetworkHandler() {

			// Runs only after udid creation succeeds; its result is unused, and the udid is read
			// back from ValdelixSettings. If udid creation fails, nothing is posted and the
			// failure goes to the caller.
			@Override
			public void onSuccess(Object result) {

				// APIリクエストのための情報をセット
				List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
				parameters.add(new BasicNameValuePair("udid", ValdelixSettings
						.getUdid()));
				parameters
						.add(new BasicNameValuePair("action_type", action_type
								.getCodeString()));

				// A null or empty result_id is left out. FIRST_BOOT, REGIST_DAU and SET_USERID
				// always pass null, so they never send one.
				if (!TextUtils.isEmpty(result_id)) {
					parameters
							.add(new BasicNameValuePair("result_id", result_id));
				}

				if (!TextUtils.isEmpty(ValdelixSettings.getUserId())) {
					parameters.add(new BasicNameValuePair("user_id",
							ValdelixSettings.getUserId()));
				}
				// UA parameters always come last, after the optional ids.
				parameters.addAll(ValdelixSettings.getUaParamsPOST());

				ValdelixHttpClient client = getHttpClient();

				client.post(ValdelixApiUrl.URL.ANALYSIS_AN1_REGIST.getUrl(),
						parameters, new ValdelixHttpJsonResponseHandler() {

							@Override
							protected void onSuccess(JSONObject responseJson) {

								// Success needs both status true and error_code exactly
								// "100000000". For example, status true with any other code
								// reports VALDELIX_UNEXPECTED_ERROR. A missing key throws
								// JSONException, which is passed on as the failure.
								try {
									// ステータスを取得
									if (responseJson.getBoolean("status")
											&& "100000000"
													.equals(responseJson
															.getString("error_code"))) {
										// API呼び出し成功

										ValdelixNetworkHandler.sendSuccess(
												handler, null);
									} else {
										// APIからの結果がエラーだった場合

										ValdelixNetworkHandler
												.sendFailure(
														handler,
														ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR);
									}
								} catch (JSONException e) {
									// 不正なJSONを受け取った場合
									LogUtils.printStackTrace(e);
									ValdelixNetworkHandler.sendFailure(handler,
											e);
								}
							}

							@Override
							protected void onFailure(Throwable e, JSONObject o) {
								// 失敗
								LogUtils.printStackTrace(e);
								ValdelixNetworkHandler.sendFailure(handler, e);
							}
						});
			}

			@Override
			public void onFailure(Throwable e) {
				// 失敗
				LogUtils.printStackTrace(e);
				ValdelixNetworkHandler.sendFailure(handler, e);
			}
		};

		// udid発行処理を呼び出す
		Udid.createUdid(postAnalysisDataSubHandler);
	}

	/**
	 * 発行されたudidを用いて初回起動の情報をAppliLinkのサーバーに送信。一度送信した後は再送しない。
	 */
	public void postFirstBootData() {

		// 過去に送信済みか否かを判定する
		try {

			// 設定値の取得
			String sendAlready = _work
					.getSharedPrefs(AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_FIRST_BOOT);

			// A null value means nothing was ever stored, so the report is sent.
			if (sendAlready != null) {

				// If decryption throws, the empty catch below lets execution fall through and send
				// again.
				String sendAlreadyFlg = EncryptionUtils
						.decryptAES128(
								AnalysisNetworkConsts.ANALYSIS_SHPREF_ENC_KEY_FIRST_BOOT,
								sendAlready);

				// Only an exact "1" stops the send; any other decrypted value sends the report
				// again.
				if ("1".equals(sendAlreadyFlg)) {

					return;
				}
			}

		} catch (Exception e) {
			// 判定できない場合は送信する
		}

		LogUtils.debug("Send Analysis FirstBoot: udid="
				+ ValdelixSettings.getUdid());

		// The flag is written only on success, so a failed post leaves it unset, and the next call
		// tries again.
		postAnalysisData(AnalysisNetworkConsts.ActionType.FIRST_BOOT, null,
				new ValdelixNetworkHandler() {

					@Override
					public void onSuccess(Object result) {

						// 送信済みの状態を格納する

						_work.putSharedPrefs(
								AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_FIRST_BOOT,
								EncryptionUtils
										.encryptAES128(
												AnalysisNetworkConsts.ANALYSIS_SHPREF_ENC_KEY_FIRST_BOOT,
												"1"));

					}

					// Failures are ignored here; no caller gets a result from this method.
					@Override
					public void onFailure(Throwable e) {
						// 失敗
					}
				});
	}

	/**
	 * 発行されたudidを用いてDAUの情報をAppliLinkのサーバーに送信。１日一回のみPOSTさせる。
	 */
	public void postDAUData() {

		String todayDate = null;

		// 過去に送信済みか否かを判定する
		try {

			// 現在日時の取得
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Calendar cal = Calendar.getInstance();

			// The date is year, month and day as eight digits, in the device's default time zone
			// and calendar.
			todayDate = sdf.format(cal.getTime());

			// 設定値の取得
			String sendDate = _work
					.getSharedPrefs(AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_REGIST_DATE);

			if (sendDate != null) {

				sendDate = EncryptionUtils
						.decryptAES128(
								AnalysisNetworkConsts.ANALYSIS_SHPREF_ENC_KEY_REGIST_DATE,
								sendDate);

				// This is a plain string comparison. A value from another day, or one that cannot
				// be decrypted, leads to a new send.
				if (todayDate.equals(sendDate)) {

					return;
				}
			}
		} catch (Exception e) {
			// 判定できない場合は送信する
		}

		LogUtils.debug("Send Analysis DAU: udid="
				+ ValdelixSettings.getUdid());

		// As with first boot, the date is stored only after a successful post, so failed days are
		// retried.
		postAnalysisData(AnalysisNetworkConsts.ActionType.REGIST_DAU, null,
				new ValdelixNetworkHandler() {

					@Override
					public void onSuccess(Object result) {

						// 現在日時の取得
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						Calendar cal = Calendar.getInstance();

						// The date is recomputed when the response arrives, not reused from the
						// check, so the stored day is the day of success.
						String todayDate = sdf.format(cal.getTime());

						// 送信済みの状態を格納する

						_work.putSharedPrefs(
								AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_REGIST_DATE,
								EncryptionUtils
										.encryptAES128(
												AnalysisNetworkConsts.ANALYSIS_SHPREF_ENC_KEY_REGIST_DATE,
												todayDate));
					}

					@Override
					public void onFailure(Throwable e) {
						// 失敗
					}
				});
	}

	/**
	 * 到達イベント発生時、AppliLinkのサーバーにイベント情報を送信するタイミングで呼び出します。
	 *
	 * @param result_id
	 *            到達イベント
	 * @param handler
	 *            送信成功／失敗のコールバッククラス
	 */
	public void postReachPointData(final String result_id,
			final ValdelixNetworkHandler handler) {

		// action_typeとresult_idを付与
		postAnalysisData(AnalysisNetworkConsts.ActionType.REACH_POINT, result_id, handler);
	}

	/**
	 * SetUserIdデータを送信。
	 */
	public void postUSERData(ValdelixNetworkHandler handler) {

		// action_typeを付与
		postAnalysisData(AnalysisNetworkConsts.ActionType.SET_USERID, null, handler);
	}

	/**
	 * 自社広告の表示（インプレッション）をサーバに送信する。リストは name[] 形式で送る。
	 */
	public void showOwnAd(ValdelixConstsForSDK.SdkType sdkType, String system, int adType, String impressionId,
			int adModel, String adLocation, List<String> appliIdTo, List<String> creativeId,
			List<String> incentiveType, List<String> installFlg, final ValdelixNetworkHandler handler) {

		// No udid creation happens here, so udid is whatever ValdelixSettings holds at this
		// moment.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("udid", ValdelixSettings.getUdid()));
		parameters.add(new BasicNameValuePair("system", system));
		parameters.add(new BasicNameValuePair("ad_type", String.valueOf(adType)));
		parameters.add(new BasicNameValuePair("impression_id", impressionId));
		parameters.add(new BasicNameValuePair("ad_model", String.valueOf(adModel)));
		parameters.add(new BasicNameValuePair("ad_location", adLocation));
		// Each list becomes repeated bracketed entries. For example, appliIdTo ["a","b"] adds
		// appli_id_to[]=a then appli_id_to[]=b, and a null list adds nothing.
		addListParameters(parameters, "appli_id_to[]", appliIdTo);
		addListParameters(parameters, "creative_id[]", creativeId);
		addListParameters(parameters, "incentive_type[]", incentiveType);
		addListParameters(parameters, "install_flg[]", installFlg);
		parameters.addAll(ValdelixSettings.getUaParamsPOST());

		// The client comes from the sdkType argument, not from this core's getHttpClient as in
		// postAnalysisData.
		ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(sdkType);
		client.post(ValdelixApiUrl.URL.ANALYSIS_AN2_SHOW_REGIST.getUrl(), parameters,
				new ValdelixHttpJsonResponseHandler() {

					@Override
					protected void onSuccess(JSONObject responseJson) {
						// optString gives an empty string when error_code is missing, so that case
						// fails without an exception. status is not checked here.
						if ("100000000".equals(responseJson.optString("error_code"))) {
							ValdelixNetworkHandler.sendSuccess(handler, null);
						} else {
							ValdelixNetworkHandler.sendFailure(handler,
									ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR);
						}
					}

					@Override
					protected void onFailure(Throwable e, JSONObject o) {
						LogUtils.printStackTrace(e);
						ValdelixNetworkHandler.sendFailure(handler, e);
					}
				});
	}

	/**
	 * Appends one pair per element, in list order. A null or empty list adds nothing.
	 */
	private static void addListParameters(List<BasicNameValuePair> parameters, String name, List<String> values) {
		if (values != null) {
			for (String value : values) {
				parameters.add(new BasicNameValuePair(name, value));
			}
		}
	}

}
