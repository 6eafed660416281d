/*
 * A callback that receives either a result or a Throwable. The static send helpers do nothing when
 * the handler is null. The ErrorCode and String forms wrap the failure in a ValdelixException
 * carrying that message.
 */
package jp.valdelix.sdk.common.network;

import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;

/**
 * 処理結果を受け取るハンドラ
 */
public abstract class ValdelixNetworkHandler {

	public abstract void onSuccess(Object result);

	public abstract void onFailure(Throwable e);

	public static void sendSuccess(ValdelixNetworkHandler handler, Object result) {
		// This null check lets callers such as Udid.createUdid(null) run without a callback.
		if (handler != null) {
			handler.onSuccess(result);
		}
	}

	public static void sendFailure(ValdelixNetworkHandler handler, Throwable e) {
		if (handler != null) {
			handler.onFailure(e);
		}
	}

	public static void sendFailure(ValdelixNetworkHandler handler, ValdelixErrors.ErrorCode errorCode) {
		// The wrapped exception keeps the code's message only, so listeners see text such as No ad
		// content.
		sendFailure(handler, new ValdelixException(errorCode));
	}

	public static void sendFailure(ValdelixNetworkHandler handler, String message) {
		sendFailure(handler, new ValdelixException(message));
	}
}
