/*
 * Base callbacks for one HTTP exchange: text success, binary success and failure, all empty by
 * default. Each send method calls its matching callback directly on the calling thread.
 */
package jp.valdelix.sdk.common.network;

/**
 * HTTPレスポンスを受け取るハンドラ（通信スレッドから呼ばれる）
 */
public class ValdelixHttpResponseHandler {

	protected void onSuccess(String responseBody) {
	}

	protected void onSuccessBin(byte[] responseBody) {
	}

	protected void onFailure(Throwable e, String responseBody) {
	}

	protected void sendSuccessMessage(String responseBody) {
		onSuccess(responseBody);
	}

	protected void sendSuccessBinMessage(byte[] responseBody) {
		onSuccessBin(responseBody);
	}

	protected void sendFailureMessage(Throwable e, String responseBody) {
		onFailure(e, responseBody);
	}
}
