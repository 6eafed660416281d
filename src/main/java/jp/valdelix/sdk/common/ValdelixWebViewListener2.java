package jp.valdelix.sdk.common;

/**
 * SDKの画面表示の応答を受け取るためのリスナー
 */
public interface ValdelixWebViewListener2 {

	/**
	 * fullwebviewが開いた時に呼ばれる
	 * @param container リスナコンテナ
	 */
	void onOpened(ValdelixListenerContainer container);

	/**
	 * fullwebviewが正常に読み込まれた時に呼ばれる
	 * @param container リスナコンテナ
	 */
	void onLoaded(ValdelixListenerContainer container);

	/**
	 * fullwebviewが正常に閉じられた時に呼ばれる
	 * @param container リスナコンテナ
	 */
	void onClosed(ValdelixListenerContainer container);

	/**
	 * fullwebviewが表示中にエラーにより閉じられた時に呼ばれる
	 * @param container リスナコンテナ
	 * @param errorCode エラーコード
	 * @param description エラー説明
	 */
	void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description);

	/**
	 * fullwebviewが開けなかった時に呼ばれる
	 * @param container リスナコンテナ
	 * @param errorCode エラーコード
	 * @param description エラー説明
	 * @param e 例外
	 */
	void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, Throwable e);

	/**
	 * 表示の失敗やエラーによるクローズの際に呼ばれる
	 * @param container リスナコンテナ
	 * @param errorCode エラーコード
	 * @param description エラー説明
	 * @param e 例外
	 */
	void onFailed(ValdelixListenerContainer container, int errorCode, String description, Throwable e);
}
