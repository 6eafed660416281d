/*
 * Writes debug and error logs under the Valdelix tag, but only while ValdelixSettings reports
 * debug mode.
 */
package jp.valdelix.sdk.common.util;

import android.util.Log;

import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * デバッグ時のみ出力するログ
 */
public class LogUtils {

	private static final String TAG = "Valdelix";

	public static void debug(String message) {
		if (ValdelixSettings.isDebug()) {
			// String.valueOf keeps a null message from throwing; the log line then reads null.
			Log.d(TAG, String.valueOf(message));
		}
	}

	public static void printStackTrace(Throwable e) {
		if (ValdelixSettings.isDebug()) {
			Log.e(TAG, String.valueOf(e), e);
		}
	}
}
