package jp.valdelix.sdk.analysis;

import java.io.Serializable;

import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

public class AnalysisNetwork implements Serializable {
	private static final long serialVersionUID = 1L;

	// シングルトン
	private static final AnalysisNetwork instance = new AnalysisNetwork();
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
		coreInstance.postReachPointData(result_id, handler);
	}
}
