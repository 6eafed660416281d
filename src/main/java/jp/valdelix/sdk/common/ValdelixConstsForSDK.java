/*
 * Holds constants shared across the SDK: key values, preference key names, version strings and
 * connection timeouts. Three enums tag each network with a name and package, record whether the
 * reward network is initialised, and classify a reward as normal, campaign or not a reward
 * download. ValdelixApiUrl uses SdkType to label its endpoints, and SDK_NAME is taken from
 * SdkType.
 */
package jp.valdelix.sdk.common;

/**
 * Extends ValdelixConsts, so that class's inherited static members can also be reached through
 * this one.
 */
public class ValdelixConstsForSDK extends ValdelixConsts {

	public static final String SHAKEY_ORG = "YOUR_SHA_KEY";
	public static final String SHAKEY = "5BBAA0EFA200A68E6C6C6A9A3EC524B12D99C55C8EA62ECF7DEEB219A3E561BB2EAA01E7788DC757B4CCCC64BF9C6BF09936661E24EB025A36601760594B9F9C9B9FC9C6DDEFE64F8E9186DDCCBFB38B2CB8A7DF672B00FD26B8330126B690C736B792B00EDA1110E4F69D90E8D453FE93B2A347BDE12E25D5FAE40A9640C4976051E97D1E46F027987BB3B1151AB132";

	public static final String PrefKeyCookie = "cookie0519";
	public static final String ENC_KEY_OPENED = "opened0519";
	public static final String PrefKeyUserId = "userid0519";
	public static final String SDK_REVISION = "";
	public static final String SDK_VERSION = "2.1.3";
	public final static int defaultSocketTimeout = 6000;
	public final static int defaultConnectionTimeout = 6000;
	/**
	 * Evaluates to "ValdelixNetwork", the type name of SDK_VALDELIX.
	 */
	public static final String SDK_NAME = SdkType.SDK_VALDELIX.getTypeName();

	/** SdkType */
	public enum SdkType {
		// ネットワーク未確定
		SDK_UNKNOWN("", "jp.valdelix.sdk"),
		// リワードネットワーク
		SDK_REWARD("RewordNetwork", "jp.valdelix.sdk.reward"),
		// おすすめネットワーク
		SDK_RECOMMEND("RecommendNetwork", "jp.valdelix.sdk.recommend"),
		// 解析ネットワーク
		SDK_ANALYSIS("AnalysisNetwork", "jp.valdelix.sdk.analysis"),
		// アプリケーション共通
		SDK_VALDELIX("ValdelixNetwork", "jp.valdelix.sdk.valdelix");

		/** Type名 */
		private String name;

		/**
		 * Java package tied to each network, for example jp.valdelix.sdk.reward for SDK_REWARD.
		 */
		private String packageName;

		/**
		 * @param _name Type名。
		 */
		SdkType(String _name, String _packageName) {
			name = _name;
			packageName = _packageName;
		}

		/**
		 * Type名を取得します。
		 * 
		 * @return Type名
		 */
		public String getTypeName() {
			return name;
		}

		public String getPackageName() {
			return packageName;
		}
	}

	/** リワード初期化された状態を保持するフラグ */
	public enum InitializeFlg {

		/** リワード未初期化 */
		REWARD_NETWORK_INITIALIZE_NO(0),
		/** リワード初期化済み */
		REWARD_NETWORK_INITIALIZE_YES(1);

		/** リワード初期化された状態フラグ */
		private int value;

		InitializeFlg(int _value) {
			this.value = _value;
		}

		/**
		 * Returns 0 when the reward network is not initialised and 1 when it is.
		 */
		public int getValue() {
			return value;
		}

	};

	/** キャンペーン報酬かどうかを保持するフラグ */
	public enum CampaignFlg {
		
		/** リワード報酬ダウンロードではない */
		REWARD_NETWORK_IS_NOT_REWARD_DOWNLOAD(-1),
		
		/** 通常報酬 */
		REWARD_NETWORK_IS_NORMAL_REWARD(0),
		/** キャンペーン報酬 */
		REWARD_NETWORK_IS_CAMPAIGN_REWARD(1);

		/** キャンペーン報酬状態フラグ */
		private int value;

		CampaignFlg(int _value) {
			this.value = _value;
		}

		/**
		 * Returns -1 when the download is not a reward download, 0 for a normal reward and 1 for a
		 * campaign reward.
		 */
		public int getValue() {
			return value;
		}
	};

}
