package jp.valdelix.sdk.common;

/**
 * ValdelixMutex の待ち条件と完了時の処理
 */
public interface ValdelixMutexCheckHandler {

	/** 待ちを終えてよい場合に true を返す */
	boolean check();

	/** 待ちの完了時に呼ばれる（false はタイムアウト） */
	void onFinish(boolean status);
}
