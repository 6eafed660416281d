/*
 * Maps each server API the SDK calls to the network it belongs to, a short API code, and a path
 * relative to the server root. The full address is built only when getUrl is read. At that moment
 * the path is prefixed with the base URL of whatever environment ValdelixSettings holds, so
 * switching environments changes every endpoint without touching the constants.
 */
package jp.valdelix.sdk.common;

/**
 * Holder class only; the endpoint table lives in the nested enum.
 */
public class ValdelixApiUrl {
	/**
	 * Constants are grouped by network but not kept in code order: L-5, L-6, L-12 and L-16 sit
	 * after the analysis entries. Look endpoints up by constant name or API code, not by position,
	 * because ordinal values follow declaration order.
	 */
	public enum URL {
		// Reward
		// RA-1.認証のログイン
		REWARD_RA1_LOGIN(ValdelixConstsForSDK.SdkType.SDK_REWARD, "RA-1", "/reward/auth/login.php"),
		// RA-3.ログイン状態チェック
		REWARD_RA3_LOGIN_CHECK(ValdelixConstsForSDK.SdkType.SDK_REWARD, "RA-3", "/reward/auth/checkLoginStatus.php"),
		// R-1.アプリインストールの登録
		REWARD_R1_APP_INSTALL(ValdelixConstsForSDK.SdkType.SDK_REWARD, "R-1", "/reward/app/install/regist.php"),
		// R-3.報酬アプリ一覧を取得
		REWARD_R3_APP_INDEX(ValdelixConstsForSDK.SdkType.SDK_REWARD, "R-3", "/reward/app/index.php"),
		// R-7.アプリ詳細情報を取得
		REWARD_R7_APP_APPLIID_INDEX(ValdelixConstsForSDK.SdkType.SDK_REWARD, "R-7", "/reward/app/appliid/index.php"),
		// R-8.インストール報告の登録
		REWARD_R8_APP_INSTALL_REPORT_REGIST(ValdelixConstsForSDK.SdkType.SDK_REWARD, "R-8",
				"/reward/app/install/report/regist.php"),
		// R-9.インストール済みアプリ情報を取得
		REWARD_R9_APP_INSTALLED_APPLIID_INDEX(ValdelixConstsForSDK.SdkType.SDK_REWARD, "R-9",
				"/reward/app/install/appliid/index.php"),
		// R-10.バナーの表示ステータス情報取得
		REWARD_R10_APP_BANNER_STATUS(ValdelixConstsForSDK.SdkType.SDK_REWARD, "R-10", "/reward/banner/detail.php"),
		// R-11.インストール済みアプリ一括チェックAPI
		REWARD_R11_APP_CHECK_ALL_INSTALLED(ValdelixConstsForSDK.SdkType.SDK_REWARD, "R-11",
				"/reward/app/checkAllInstall.php"),

		// Recommend
		// LA-1.認証のログイン
		RECOMMEND_LA1_LOGIN(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, "LA-1", "/ad/auth/login.php"),
		// LA-2.ログイン状態チェック
		RECOMMEND_LA2_LOGIN_CHECK(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, "LA-2", "/ad/auth/checkLoginStatus.php"),

		// L-1.インストール報告用API
		RECOMMEND_L1_APP_INSTALL(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, "L-1", "/ad/external/app/install/regist.php"),
		// L-2.広告アプリ一覧を取得
		RECOMMEND_L2_APP_INDEX(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, "L-2", "/ad/external/index.php"),
		// L-3.アプリ詳細情報を取得
		RECOMMEND_L3_APP_GET_DETAIL(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, "L-3", "/ad/external/detail.php"),
		// L-4.バナーの表示ステータス情報取得
		RECOMMEND_L4_APP_GET_BANNER_STATUS(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, "L-4", "/ad/external/banner/detail.php"),
		// L-7.広告ID別アプリ情報を取得
		RECOMMEND_L7_APP_ADID_INDEX(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, "L-7", "/ad/external/adid/index.php"),
		// L-11.既読情報の一括チェック
		RECOMMEND_L11_APP_READ_CHECKALLREAD(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, "L-11", "/ad/external/app/read/checkAllRead.php"),

		// Valdelix
		// A-1.アプリ情報を取得
		APP_A1_APP_INFO(ValdelixConstsForSDK.SdkType.SDK_VALDELIX, "A-1", "/app/info/index.php"),

		// D-1.送客結果を登録
		DESTINATION_D1_REGIST(ValdelixConstsForSDK.SdkType.SDK_VALDELIX, "D-1", "/destination/regist.php"),

		// AN-1.解析を登録
		ANALYSIS_AN1_REGIST(ValdelixConstsForSDK.SdkType.SDK_ANALYSIS, "AN-1", "/analysis/regist.php"),
		// AN-2.広告表示を登録
		ANALYSIS_AN2_SHOW_REGIST(ValdelixConstsForSDK.SdkType.SDK_ANALYSIS, "AN-2", "/analysis/show/regist.php"),
		// AN-3.広告クリックを登録
		ANALYSIS_AN3_CLICK_REGIST(ValdelixConstsForSDK.SdkType.SDK_ANALYSIS, "AN-3", "/analysis/click/regist.php"),
		// AN-4.動画再生を登録
		ANALYSIS_AN4_MOVIE_REGIST(ValdelixConstsForSDK.SdkType.SDK_ANALYSIS, "AN-4", "/analysis/movie/regist.php"),

		// L-5.広告アプリのクリックを登録
		RECOMMEND_L5_APP_CLICK_REGIST(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, "L-5", "/ad/external/app/click/regist.php"),
		// L-6.広告アプリを起動
		RECOMMEND_L6_APP_START_APP(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, "L-6", "/ad/external/app/start.php"),
		// L-12.既読情報を登録
		RECOMMEND_L12_APP_READ_REGUSTREAD(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, "L-12", "/ad/external/app/read/regist.php"),
		// L-16.動画終了画面
		RECOMMEND_L16_APP_MOVIE_END(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, "L-16", "/ad/external/movie/end.php");

		/** SDK Type */
		private ValdelixConstsForSDK.SdkType sdktype;
		/** APIコード */
		private String apicode;
		/** URL */
		private String url;

		/**
		 * Stores the three values as given. The path needs its leading slash because getUrl joins
		 * it to the base URL by plain string concatenation.
		 */
		URL(ValdelixConstsForSDK.SdkType _sdktype, String _apicode, String _url) {
			sdktype = _sdktype;
			apicode = _apicode;
			url = _url;
		}

		/**
		 * SDK Type を取得します。
		 * 
		 * @return SdkType
		 */
		public ValdelixConstsForSDK.SdkType getSDKType() {
			// Tells which network an endpoint belongs to; for example, every AN-* entry returns
			// SDK_ANALYSIS.
			return sdktype;
		}

		/**
		 * APIコードを取得します。
		 * 
		 * @return APIコード
		 */
		public String getApiCode() {
			// Returns only the short code, such as "R-11", not an address.
			return apicode;
		}

		/**
		 * URL を取得します。
		 * 
		 * @return URL
		 */
		public String getUrl() {
			// Rebuilt on every call. For REWARD_R1_APP_INSTALL it returns the current
			// environment's base URL followed by "/reward/app/install/regist.php", so a result
			// kept from before an environment change points at the old server.
			return ValdelixSettings.getEnvironment().getURL() + url;
		}
	}
}
