/*
 * Constants for the analysis SDK: the preference key names, the encryption keys derived from them,
 * the action codes sent as action_type, and the SDK type the core reads.
 */
package jp.valdelix.sdk.analysis;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.util.EncryptionUtils;

public class AnalysisNetworkConsts extends ValdelixConstsForSDK {

	/**
	 * プリファレンスキー：初回起動完了の有無
	 */
	public static final String ANALYSIS_SHPREF_KEY_FIRST_BOOT = "AnFirstBoot";

	/**
	 * 暗号化キー：初回起動完了の有無
	 */
	public static final String ANALYSIS_SHPREF_ENC_KEY_FIRST_BOOT = EncryptionUtils
			.encryptAES128(ANALYSIS_SHPREF_KEY_FIRST_BOOT, "FIRSTBOOT");

	/**
	 * プリファレンスキー：アナリシスDAUリクエストを送信した日時
	 */
	public static final String ANALYSIS_SHPREF_KEY_REGIST_DATE = "AnRegistDate";

	/**
	 * 暗号化キー：AnalysisのDAUリクエストを一日一回までとするためのキー（DAU単位で情報を制御）
	 */
	public static final String ANALYSIS_SHPREF_ENC_KEY_REGIST_DATE = EncryptionUtils
			.encryptAES128(ANALYSIS_SHPREF_KEY_REGIST_DATE, "REGISTDATE");

	/**
	 * アクションタイプ定義
	 *
	 */
	public enum ActionType {
		/**
		 * The codes are not consecutive: SET_USERID is 14, not 4.
		 */
		FIRST_BOOT(1),
		REGIST_DAU(2),
		REACH_POINT(3),
		SET_USERID(14);

		private int code;

		ActionType(int _code) {
			this.code = _code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * アクションコードの値をStringとして取得します。（リクエスト生成に使用）
		 *
		 * @return アクションタイプのStringコード
		 */
		public String getCodeString() {
			// Example: REACH_POINT yields "3", which is sent as the action_type form value.
			return String.valueOf(code);
		}

	}

	/**
	 * Public and not final. AnalysisNetworkCore copies it in its constructor, so a later change
	 * does not affect an existing core.
	 */
	public static SdkType sdkType = SdkType.SDK_ANALYSIS;
}
