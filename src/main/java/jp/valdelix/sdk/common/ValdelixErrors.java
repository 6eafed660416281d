/*
 * Pairs each failure the SDK reports with a number and an English message. getErrorCode maps an
 * integer back to its code.
 */
package jp.valdelix.sdk.common;

public class ValdelixErrors {

	/** エラーコード */
	public enum ErrorCode {
		VALDELIX_UNEXPECTED_ERROR(1, "Unexpected error."),
		VALDELIX_PARAMETER_ERROR(2, "Parameter error."),
		VALDELIX_NO_AD_CONTENT(3, "No ad content."),
		VALDELIX_NEED_TO_INITIALIZE(4, "SDK is not initialized."),
		VALDELIX_SDK_VERSION_NOT_SUPPORTED(5, "Android version not supported."),
		VALDELIX_ADNATIVE_JSON_ERROR(6, "Invalid ad data."),
		VALDELIX_AUTH_LOGIN_ERROR(7, "Login failed."),
		VALDELIX_NETWORK_ERROR(8, "Network error."),
		VALDELIX_NETWORK_TIMEOUT(9, "Network timeout."),
		VALDELIX_APPLICATION_NOT_FOUND(10, "Application not found."),
		VALDELIX_APPLICATION_INSTALL_ERROR(11, "Application install error.");

		private int value;
		private String message;

		ErrorCode(int _value, String _message) {
			value = _value;
			message = _message;
		}

		public int getValue() {
			return value;
		}

		public String getMessage() {
			return message;
		}

		/**
		 * 値からエラーコードを取得します。不明な値は VALDELIX_UNEXPECTED_ERROR とします。
		 */
		public static ErrorCode getErrorCode(int _value) {
			// Linear scan over the eleven codes; the first code whose number equals the value
			// wins.
			for (ErrorCode code : values()) {
				if (code.value == _value) {
					return code;
				}
			}
			// Any unmatched value falls back here. Example: 0 and 99 both give
			// VALDELIX_UNEXPECTED_ERROR, so they can't be told apart from code 1.
			return VALDELIX_UNEXPECTED_ERROR;
		}
	}
}
