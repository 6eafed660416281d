package jp.valdelix.sdk.common;

/**
 * 音声使用の通知を追加したリスナー
 */
public interface ValdelixWebViewListener3 extends ValdelixWebViewListener2 {

	/**
	 * 音声使用開始時に呼ばれる
	 * @param container リスナコンテナ
	 */
	void onSoundUseStarted(ValdelixListenerContainer container);

	/**
	 * 音声使用終了時に呼ばれる
	 * @param container リスナコンテナ
	 */
	void onSoundUseFinished(ValdelixListenerContainer container);
}
