/*
 * Groups the SDK's fixed choices: the server base URL for each environment, the numeric ad model
 * codes sent to the server, and vertical alignment codes. The valdelix.api.url system property can
 * replace any environment's URL at run time, and getHost follows the replacement.
 */
package jp.valdelix.sdk.common;

import java.net.URI;

public class ValdelixConsts {

	/** 実行環境 */
	public enum Environment {
		// サンドボックス
		SANDBOX("https://sandbox.valdelix.jp"),
		// 本番
		RELEASE("https://api.valdelix.jp"),
		// 開発（テストサーバ）
		DEVELOP("https://dev.valdelix.jp"),
		// ステージング（テストサーバ）
		STAGING("https://stg.valdelix.jp");

		/** 接続先（scheme://host、末尾のスラッシュなし） */
		private String url;

		Environment(String _url) {
			url = _url;
		}

		/**
		 * 接続先のURLを取得します。システムプロパティ valdelix.api.url があればそちらを優先します。
		 *
		 * @return URL
		 */
		public String getURL() {
			String override = System.getProperty("valdelix.api.url");
			// An empty property counts as absent, so the built-in URL is used. A non-empty value
			// replaces the URL of every environment alike.
			return (override != null && override.length() > 0) ? override : url;
		}

		/**
		 * 接続先のホスト名を取得します。（Cookieのドメインに使用）
		 *
		 * @return ホスト名
		 */
		public String getHost() {
			return URI.create(getURL()).getHost();
		}
	}

	/** 広告モデル */
	public enum AdModel {
		// リスト
		LIST(1),
		// リワードビュー
		REWARDVIEW(2),
		// インタースティシャル
		INTERSTITIAL(5);

		private int adModel;

		AdModel(int _adModel) {
			adModel = _adModel;
		}

		public int getAdModel() {
			return adModel;
		}

		/**
		 * 広告モデルの値をStringとして取得します。（ad_modelパラメータに使用）
		 *
		 * @return 広告モデルのStringコード
		 */
		public String getAdModelString() {
			return String.valueOf(adModel);
		}
	}

	/** 垂直方向のアラインメント */
	public enum AdVerticalAlign {
		TOP(1),
		MIDDLE(2),
		BOTTOM(3);

		private int align;

		AdVerticalAlign(int _align) {
			align = _align;
		}

		public int getAlign() {
			return align;
		}
	}
}
