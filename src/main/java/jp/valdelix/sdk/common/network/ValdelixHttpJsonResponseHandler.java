/*
 * Turns a text response into a JSONObject before passing it on. Subclasses override the two
 * JSONObject callbacks, which do nothing by default.
 */
package jp.valdelix.sdk.common.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONのHTTPレスポンスを受け取るハンドラ
 */
public class ValdelixHttpJsonResponseHandler extends ValdelixHttpResponseHandler {

	@Override
	protected void onSuccess(String responseBody) {
		JSONObject responseJson;
		try {
			responseJson = new JSONObject(responseBody);
		} catch (JSONException e) {
			// An unparsable body goes to the failure callback with the parse exception, so
			// onSuccess(JSONObject) only ever receives a parsed object.
			onFailure(e, (JSONObject) null);
			return;
		}
		onSuccess(responseJson);
	}

	@Override
	protected void onFailure(Throwable e, String responseBody) {
		// The raw body is dropped, so JSON failure callbacks always get null.
		onFailure(e, (JSONObject) null);
	}

	protected void onSuccess(JSONObject responseJson) {
	}

	/**
	 * @param responseJson 通信失敗・JSON解析失敗の場合は null
	 */
	protected void onFailure(Throwable e, JSONObject responseJson) {
	}
}
