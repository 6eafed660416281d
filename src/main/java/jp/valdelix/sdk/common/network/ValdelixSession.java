/*
 * Manages the server login session for one SDK type, reward or recommend. startSession waits until
 * no login is flagged as running, asks the server whether the recorded login is still valid, and
 * starts a new login only when it is not. startLogin waits on the same static locker and flag
 * before sending its POST. The static onLoginOnProcess flag is shared by all instances and SDK
 * types: it is set just before the login POST and cleared when its response or failure arrives.
 * Login state per SDK type is kept in ValdelixSettings, and makeLoginParams builds the POST
 * fields, adding a SHA-256 signature for the reward type.
 */
package jp.valdelix.sdk.common.network;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ValdelixSession {

	private static class Locker {
	}
	/**
	 * Static object handed to ValdelixMutex.WaitFor by both startSession and startLogin, so every
	 * session instance waits on the same locker.
	 */
	private static Locker loginLocker = new Locker();
	/**
	 * True only between the login POST being sent and its response or failure being handled;
	 * check() in both mutex handlers waits for it to be false.
	 */
	private static boolean onLoginOnProcess = false;

	private SdkType _sdkType;
	/**
	 * Key handed to decryptAES128 when deriving the secret appended to the reward signature input.
	 */
	private static final String lsk = "lsk00519";

	public ValdelixSession(SdkType sdkType) {
		_sdkType = sdkType;
	}

	public void startSession(final ValdelixNetworkHandler handler) {
		LogUtils.debug("########## startSession called. ##########");

		// Receives the outcome of a fresh login, records the login flag for this SDK type, then
		// forwards to the caller's handler.
		final ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object successMessage) {
				LogUtils.debug("########## session start successful. ##########");
				ValdelixSettings.setIsLogin(_sdkType, true);
				if (handler != null) {
					handler.onSuccess(successMessage);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				LogUtils.debug(error.getMessage());
				ValdelixSettings.setIsLogin(_sdkType, false);
				if (handler != null) {
					handler.onFailure(error);
				}
			}
		};

		// A Boolean true means the recorded session is still valid. Any other value, including
		// false or a non-Boolean, triggers startLogin. A failure of the check itself is forwarded
		// without attempting a login.
		final ValdelixNetworkHandler checkLoginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object successMessage) {
				if (successMessage instanceof Boolean && (Boolean) successMessage) {
					LogUtils.debug("########## session already started. ##########");
					ValdelixSettings.setIsLogin(_sdkType, true);
					if (handler != null) {
						handler.onSuccess(successMessage);
					}
				}
				else {
					LogUtils.debug("########## no session found. create new session ##########");
					ValdelixSettings.setIsLogin(_sdkType, false);
					startLogin(loginHandler);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				LogUtils.printStackTrace(error);
				LogUtils.debug("########## session check failed. ##########");
				if (handler != null) {
					handler.onFailure(error);
				}
			}
		};
			
		final ValdelixMutexCheckHandler loginProcessCheckHandler = new ValdelixMutexCheckHandler() {
			
			@Override
			public void onFinish(boolean successOrFailure) {
				checkLoginStatus(checkLoginHandler);
			}
			
			@Override
			public boolean check() {
				return IsLoginProcess() == false;
			}
		};
		ValdelixMutex.WaitFor(ValdelixSession.loginLocker, loginProcessCheckHandler);
	}

	/**
	 * Reports through handler.onSuccess(true/false) or onFailure. A missing udid gives
	 * VALDELIX_NEED_TO_INITIALIZE, and the reward type without a user id also fails. A local
	 * not-logged-in state answers false without any network call, so the server is queried only
	 * when settings already say logged in.
	 */
	protected void checkLoginStatus(final ValdelixNetworkHandler handler) {
		ValdelixHttpClient client = ValdelixHttpClient
				.getValdelixHttpClientInstance(_sdkType);

		String loginCheckPath = null;
		// retrieve data if udid is set
		String udid = ValdelixSettings.getUdid();
		if (udid == null) {
			handler.onFailure(new ValdelixException(
					ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			return;
		} else if (_sdkType == SdkType.SDK_REWARD
				&& TextUtils.isEmpty(ValdelixSettings.getUserId())) {
			handler.onFailure(new ValdelixException(
					"userid required for reward login"));
			return;
		}
		if (ValdelixSettings.isLogin(_sdkType) == false) {
			handler.onSuccess(false);
			return;
		} else {
			if (_sdkType == SdkType.SDK_REWARD) {
				loginCheckPath = ValdelixApiUrl.URL.REWARD_RA3_LOGIN_CHECK
						.getUrl();
			} else if (_sdkType == SdkType.SDK_RECOMMEND) {
				loginCheckPath = ValdelixApiUrl.URL.RECOMMEND_LA2_LOGIN_CHECK
						.getUrl();
			}

			if (loginCheckPath == null) {
				handler.onFailure(new ValdelixException("SDK type mismatch"));
				return;
			}

			// Yields true only when both "status" and "login_status" are true. A false "status"
			// yields false. A missing key raises JSONException, which is routed to onFailure.
			client.get(loginCheckPath, null,
					new ValdelixHttpJsonResponseHandler() {

						@Override
						protected void onSuccess(JSONObject responseJson) {
							try {
								LogUtils.debug(responseJson.toString(4));
								if (responseJson.getBoolean("status")) {
									boolean loginstatus;
									loginstatus = responseJson
											.getBoolean("login_status");
									if (loginstatus == true) {
										handler.onSuccess(true);
									} else {
										handler.onSuccess(false);
									}
									return;
								} else {
									handler.onSuccess(false);
								}
							} catch (Exception e) {
								handler.onFailure(e);
							}
						}

						@Override
						protected void onFailure(Throwable error,
								JSONObject responseJson) {
							handler.onFailure(error);
						}
					});
		}
	}
	
	private static void SetLoginProcess(boolean processing) {
		ValdelixSession.onLoginOnProcess = processing;
	}

	private static boolean IsLoginProcess() {
		return ValdelixSession.onLoginOnProcess;
	}

	/**
	 * The udid is checked before waiting, so an uninitialized SDK fails at once without touching
	 * the flag.
	 */
	public void startLogin(final ValdelixNetworkHandler handler) {
		final ValdelixHttpJsonResponseHandler responseHandler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject successObject) {
				// Clears the flag before parsing, so waiters can proceed whatever the parse below
				// does.
				SetLoginProcess(false);
				try {
					// Branches are tried in order: success needs status true and error_code
					// "100000000". "202403001" maps to an auth error, and kind "parameter_error"
					// maps to a parameter error. Anything else is unexpected. "kind" is read only
					// when the earlier branches fail, and a missing field ends in the catch below.
					if (successObject.getBoolean("status")
							&& "100000000".equals(successObject
									.getString("error_code"))) {
						ValdelixSettings.setIsLogin(_sdkType, true);
						LogUtils.debug("<<<<< login completed ("
								+ _sdkType.getTypeName() + ")");
						ValdelixNetworkHandler.sendSuccess(handler, true);
					} else if ("202403001".equals(successObject
									.getString("error_code"))) {
						LogUtils.debug("<<<<< login failed ("
								+ _sdkType.getTypeName() + ")");
						ValdelixNetworkHandler
								.sendFailure(
										handler,
										ValdelixErrors.ErrorCode.VALDELIX_AUTH_LOGIN_ERROR);
					} else if (ValdelixHttpRequest.HttpResponseValue.KIND_PARAM
							.equals(successObject.getString("kind"))) {
						LogUtils.debug("<<<<< login failed ("
								+ _sdkType.getTypeName() + ")");
						ValdelixNetworkHandler
								.sendFailure(
										handler,
										ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR);
					} else {
						LogUtils.debug("<<<<< login failed ("
								+ _sdkType.getTypeName() + ")");
						ValdelixNetworkHandler
								.sendFailure(
										handler,
										ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR);
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					LogUtils.debug("<<<<< login failed ("
							+ _sdkType.getTypeName() + ")");
					ValdelixNetworkHandler.sendFailure(handler, e);
				}
			}

			@Override
			protected void onFailure(Throwable error,
					JSONObject failedJSONObject) {
				SetLoginProcess(false);
				ValdelixNetworkHandler.sendFailure(handler, error);
			}
		};

		final ValdelixMutexCheckHandler loginProcessCheckHandler = new ValdelixMutexCheckHandler() {
			@Override
			public void onFinish(boolean successOrFailure) {
				LogUtils.debug(">>>>> start login (" + _sdkType.getTypeName() + ")");
				// The flag is set before the path is chosen, so the unknown-type branch below must
				// clear it again or later waiters would keep waiting.
				SetLoginProcess(true);
				String path;
				
				if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_REWARD) {
					path = ValdelixApiUrl.URL.REWARD_RA1_LOGIN.getUrl();
				} else if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_RECOMMEND) {
					path = ValdelixApiUrl.URL.RECOMMEND_LA1_LOGIN.getUrl();
				}
				else {
					LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");
					ValdelixNetworkHandler.sendFailure(handler, "SDK type mismatch");
					SetLoginProcess(false);
					return;
				}

				// No referrer is passed here, so the login POST never carries rturl.
				List<BasicNameValuePair> parameters = makeLoginParams(_sdkType,
						ValdelixSettings.getUdid(), ValdelixSettings.getUserId(), null);

				ValdelixHttpClient client = ValdelixHttpClient
						.getValdelixHttpClientInstance(_sdkType);
				client.post(path, parameters, responseHandler);
			}
			
			@Override
			public boolean check() {
				return IsLoginProcess() == false;
			}
		};

		if (ValdelixSettings.getUdid() == null) {
			ValdelixNetworkHandler.sendFailure(handler,
					ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE);
			return;
		}
		ValdelixMutex.WaitFor(loginLocker, loginProcessCheckHandler);
	}

	/**
	 * The list starts with udid, then adds user_id and rturl only when non-null. The reward type
	 * adds a signature, and UA parameters are appended last.
	 */
	public static List<BasicNameValuePair> makeLoginParams(SdkType sdkType,
			String udid, String userId, String referrerUrl) {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("udid", udid));
		if (userId != null) {
			parameters.add(new BasicNameValuePair("user_id", userId));
		}
		if (referrerUrl != null) {
			parameters.add(new BasicNameValuePair("rturl", referrerUrl));
		}
		if (sdkType == SdkType.SDK_REWARD) {
	        String str = "5BBAA0EFA200A68E6C6C6A9A3EC524B12D99C55C8EA62ECF7DEEB219A3E561BB2EAA01E7788DC757B4CCCC64BF9C6BF09936661E24EB025A36601760594B9F9C9B9FC9C6DDEFE64F8E9186DDCCBFB38B2CB8A7DF672B00FD26B8330126B690C736B792B00EDA1110E4F69D90E8D453FE93B2A347BDE12E25D5FAE40A9640C4976051E97D1E46F027987BB3B1151AB132";
			// The signature input covers only the UA parameters, udid and user_id; rturl is left
			// out even when it is sent.
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.addAll(ValdelixSettings.getUaParamsPOST());
			params.add(new BasicNameValuePair("udid", udid));
			params.add(new BasicNameValuePair("user_id", userId));
			
	    	String r = EncryptionUtils.decryptAES128(lsk, str);
	        // Sorts by the whole "name=value" string, so "udid=u1" comes before "user_id=9"
	        // because 'd' sorts before 's'.
	        Collections.sort(params, new Comparator<BasicNameValuePair>(){
				public int compare(BasicNameValuePair lhs, BasicNameValuePair rhs)
				{
					String l = lhs.getName()+"="+lhs.getValue();
					String r = rhs.getName()+"="+rhs.getValue();
				    return l.compareTo(r);
				}
	        });
	        
	    	// Builds "name=value&" for each pair, for example "udid=u1&user_id=9&". The derived
	    	// secret is then appended directly after the last "&".
	    	StringBuilder key=new StringBuilder();
	        for (BasicNameValuePair p:params){
	        	key.append(p.getName());
	            key.append("=");
	            key.append(p.getValue());
	            key.append("&");
	        }
	        
	    	// The decrypted constant goes through rot13 before use, so decryption and rot13 must
	    	// both run to reproduce the server's expected input.
	    	String k = EncryptionUtils.rot13(r);
	        key.append(k);

	        String signature = Utils.getHashSHA256(key.toString());

			parameters.add(new BasicNameValuePair("signature", signature));
		}
		
		// The same UA parameters used in the signature are sent as plain fields, after udid,
		// user_id, rturl and signature.
		parameters.addAll(ValdelixSettings.getUaParamsPOST());
		return parameters;
	}
}
