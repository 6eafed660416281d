/*
 * Static entry point for analysis calls. Both public methods pass their arguments unchanged to one
 * AnalysisNetworkCore, which is created when the class loads. getInstance returns an eagerly built
 * singleton, but the static methods do not go through it.
 */
package jp.valdelix.sdk.analysis;

import java.io.Serializable;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

public class AnalysisNetwork implements Serializable {
	private static final long serialVersionUID = 1L;

	// シングルトン
	private static final AnalysisNetwork instance = new AnalysisNetwork();
	/**
	 * Built at class load, so the core's constructor binds the analysis SDK preferences before any
	 * call is made.
	 */
	private static AnalysisNetworkCore coreInstance = new AnalysisNetworkCore();

	public static AnalysisNetwork getInstance() {
		return instance;
	}

	private AnalysisNetwork() {
	}

	/**
	 * 到達イベント発生時、AppliLinkのサーバーにイベント情報を送信するタイミングで呼び出します。
	 * 
	 * @param result_id
	 *            到達イベント
	 * @param handler
	 *            送信成功／失敗のコールバッククラス
	 */
	public static void postReachPointData(String result_id,
			ValdelixNetworkHandler handler) {
		// The core tags this event as REACH_POINT and first makes sure a udid exists.
		coreInstance.postReachPointData(result_id, handler);
	}

	/**
	 * 自社広告を表示した時、表示した広告の情報（インプレッション）をサーバーに送信します。
	 */
	public static void showOwnAd(SdkType sdkType, String system, int adType, String impressionId, int adModel,
			String adLocation, List<String> appliIdTo, List<String> creativeId, List<String> incentiveType,
			List<String> installFlg, ValdelixNetworkHandler handler) {
		// Unlike reach events, this goes straight to the impression post, with no udid creation
		// step.
		coreInstance.showOwnAd(sdkType, system, adType, impressionId, adModel, adLocation, appliIdTo,
				creativeId, incentiveType, installFlg, handler);
	}
}
